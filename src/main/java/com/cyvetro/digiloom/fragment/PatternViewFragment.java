/*
 * Lets the user lay out a woven band pattern on a zoomable strip. Icons are tapped or dragged from
 * paged group tabs onto the band at positions counted in lines of lineWidth pixels, and each
 * placed icon is a DisplayIconNode in a linked list whose head is headNode. A cursor, moved by
 * touch, drag, space and backspace in steps of three lines, marks where the next tapped icon goes.
 * Saving walks the list to write a JSON design and PNG snapshots. Making a band turns each icon
 * mask into column bytes, then sends a header and the file one completion callback at a time
 * before opening MakeDigibandFragment.
 */
package com.cyvetro.digiloom.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.qwerjk.better_text.MagicTextView;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotConstant;
import com.cyvetro.digiloom.DigiloomApplication;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.data.DisplayIconNode;
import com.cyvetro.digiloom.data.Groups;
import com.cyvetro.digiloom.data.Lines;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.utils.BandDragShadowBuilder;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.DigiloomGameStatistics;
import com.cyvetro.digiloom.utils.DigiloomPagerAdapter;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.digiloom.utils.DimmableButton;
import com.cyvetro.digiloom.utils.DrawLineView;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.HighlightableImage;
import com.cyvetro.digiloom.utils.LoadingDialog;
import com.cyvetro.digiloom.utils.MaskImage;
import com.cyvetro.digiloom.utils.MultiViewPager;
import com.cyvetro.digiloom.utils.PatternImage;
import com.cyvetro.digiloom.utils.PatternMaskCreator;
import com.cyvetro.digiloom.utils.PinchScrollView;
import com.cyvetro.digiloom.utils.PinchScrollViewListener;
import com.cyvetro.digiloom.utils.PlistReader;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.XmlMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as click, long-click and drag listener for its own views, as the
 * PatternPageFragmentListener that receives taps and holds from the icon pages, and as the
 * PinchScrollViewListener that receives pinch zoom from the band's scroll view. The device
 * completion callback near the end runs its fragment switch through runOnUiThread.
 */
public class PatternViewFragment extends DigiloomRobotBaseFragment implements View.OnClickListener, View.OnLongClickListener, View.OnDragListener, PatternPageFragment.PatternPageFragmentListener, PinchScrollViewListener {
    /**
     * Set through setBandType before the view is built. NewCustomBand picks default thread lines
     * in addGridArray and places a heart icon once the band is laid out; LoadCustomBand and
     * LoadThemeKit rebuild a saved design in preloadThemeKit.
     */
    BandType bandType;
    /**
     * Export bytes and JSON file name kept between the header send and the file send, so
     * digiloomDidReceiveBandDataCompleted can finish the sequence with the same data.
     */
    byte[] bandDataArray;
    String bandDataFileString;
    /**
     * Passed through unchanged to MakeDigibandFragment on every path that opens it.
     */
    int resumeBandStopPositon;
    /**
     * themeDict is the saved design read in preloadThemeKit; themeSubDicts holds its PatternIcon
     * entries, one per placed icon, each with IconID and PositionX.
     */
    Dict themeDict, themeSubDicts[];
    String themeFileName;
    /**
     * Moves from Ignore to Header when goToNextPage sends the header, then to Json when the first
     * completion arrives; while it is Ignore, completion callbacks do nothing.
     */
    SendBandDataStatus sendBandDataStatus = SendBandDataStatus.SendBandDataIgnore;
    private Handler handler;
    private List<String> exportIconNameList;
    /**
     * First node of the linked list of placed icons; null when the band is empty. Node methods can
     * change which node is first, so code re-reads the head through getHeadNode after inserting.
     */
    private DisplayIconNode headNode = null;
    /**
     * iconsIDList, groupIDList, imgBgIconList and imgGroupIconList are parallel, with one entry
     * per pager page, all appended together in initGridArray; a group spread over several pages
     * repeats its group ID and tab views on each of them.
     */
    private ArrayList<ArrayList<Integer>> iconsIDList = new ArrayList<>();
    private ArrayList<Integer> groupIDList = new ArrayList<>();
    private TextView tvDragPosition;
    private DimmableButton btnMakeDigiband;
    private HighlightableImage btnBackspace;
    private HighlightableImage btnSpace;
    /**
     * iconList[page][column] holds the drawable resource ID shown at that pager position: the icon
     * image for icon groups, the thumbnail for line groups.
     */
    private int[][] iconList;
    private ArrayList<ImageView> imgBgIconList = new ArrayList<>();
    private ArrayList<ImageView> imgGroupIconList = new ArrayList<>();
    private RelativeLayout layoutBandTextbox;
    /**
     * Page index at which the group with groupType 1 starts; the first page shown and the
     * horizontal shutter both jump here.
     */
    private int horizontalShutterTabIndex;
    /**
     * layoutBandHeight is the pixel height given to every PatternImage; spaceWidth is three lines
     * in pixels; deadZone is the left dead-zone width in pixels, also used as the text box's left
     * and right padding.
     */
    private int layoutBandHeight = 0;
    private int spaceWidth = 0;
    private int deadZone = 0;
    /**
     * groupIndex is the page index now selected and previousIndex the one before the last switch;
     * both index the parallel per-page lists.
     */
    private int groupIndex = 0;
    private int previousIndex = 0;
    /**
     * Pixel width of the rope band, known only after its first layout; insertPattern refuses any
     * icon whose right edge would reach it.
     */
    private int bandWidth = 0;
    /**
     * Pixels per band line, PATTERN_PX_WIDTH × scale, so 8 at scale 1; set in
     * calculateIconLineWidth. Node positions are kept in lines and turned into pixels by
     * multiplying by this.
     */
    private float lineWidth;
    /**
     * Pixel length advanced only by addSpace and read by refreshCursorPosition(); placing nodes
     * does not change it.
     */
    private int patternsLength = 0;
    /**
     * Mask drawable of the chosen horizontal thread line, handed to PatternMaskCreator to redraw
     * icon images.
     */
    private int mImageSource = R.drawable.baseband2;
    private boolean isInitGroup = false;
    /**
     * True until the first onResume, which shows the loading dialog that the delayed setup
     * runnable later hides.
     */
    private boolean isCreatingView = true;
    private int[] bandListVertical;
    private int[] bandListHorizontal;
    private int[] previewListVertical;
    private int[] previewListHorizontal;
    private DigiloomPagerAdapter digiloomPagerAdapter;
    private SeekBar zoomBar;
    private MultiViewPager vpPattern;
    /**
     * Cursor position in band lines; converting it to pixels multiplies by lineWidth.
     */
    private int cursorLineNumber;
    private View spaceLeftView, spaceRightView;
    private ImageView clipLeftImage, clipRightImage, cursorImage;
    private RelativeLayout scrollRelativeLayout;
    private View deadZoneLeft, deadZoneRight;
    private MaskImage ropeBand;
    private PinchScrollView scrollView;
    private ImageView fakeBand;
    /**
     * bandHeight is the rope band's height from scaleByRatio; scale multiplies pixel sizes
     * throughout; PATTERN_PX_WIDTH is the pixel width of one line before scaling.
     */
    int bandHeight, scale = 1, PATTERN_PX_WIDTH = 8;
    /**
     * Line indices computed by exportData and passed on to MakeDigibandFragment: the line just
     * after the first icon's bytes, and one past the last byte written for the last icon.
     */
    int affterFirstIconLineIndex;
    int endIconLineIndex;
    /**
     * Set by exportData when an icon starts before the right dead zone but runs into it and is
     * cut; the make button then asks before going on.
     */
    boolean isExceedDeadZone;
    /**
     * Pixel x where the right dead zone starts, on the same scale as node x values, which include
     * the left dead zone.
     */
    float deadZoneRightX;
    /**
     * -1 means no line chosen; both mask setters skip their work for -1.
     */
    private int horizontalLineId = -1, verticalLineId = -1;
    private int zoomProgress = 50;
    /**
     * Index 0 is the horizontal shutter and index 1 the vertical one in all four shutter arrays.
     */
    private int[] layoutShutterImgViewIdList = new int[]{R.id.makedigiloom_horizontal_shutterImgView, R.id.makedigiloom_vertical_shutterImgView};
    private int[] layoutShutterTxtViewIdList = new int[]{R.id.makedigiloom_horizontal_shutterTextView, R.id.makedigiloom_vertical_shutterTextView};
    private ImageView[] layoutShutterImgView = new ImageView[2];
    private MagicTextView[] layoutShutterTxtView = new MagicTextView[2];
    /**
     * Only SAMPLING_SCREEN_HEIGHT is read, as the reference height in the bandScaling formula.
     */
    private final float SAMPLING_SCREEN_WIDTH = 2560F;
    private final float SAMPLING_SCREEN_HEIGHT = 1600F;
    /**
     * Scale applied to the scrolling band content, 3 × screen height / 1600 × zoom ratio; snapshot
     * code multiplies or divides by it to convert between layout pixels and drawn pixels.
     */
    private float bandScaling;
    public final String VIEW_TAG_SPACE = "space";
    private RelativeLayout fakeScrollViewWidthLayout;
    /**
     * Zoom from pinching, kept between 0.7 and 1.0; snapshots are taken at 1.0 and this value is
     * applied again afterwards.
     */
    private float currentBandScrollViewScalingRatio = 1.0F;
    private boolean isResumeToMakePage;
    private String fileNamePrefix;
    /**
     * draggingIconView is the view last long-pressed. dragNode is the node being dragged, either
     * taken off the band by onItemDrag or built unattached by onItemHold; the drop and drag-end
     * handlers set it back to null.
     */
    private View draggingIconView;
    private DisplayIconNode dragNode;
    /**
     * Stops changeAddedPatterns from queuing a second refresh while one is still pending.
     */
    private boolean isUpdatingPattern;

    public PatternViewFragment() {
        setLayoutId(R.layout.fragment_pattern_view);
    }

    /**
     * Returns null without a container. Most setup runs only when FragmentHelper.fragments holds
     * exactly one entry, and its order matters: initGridArray must fill iconList before
     * getFragments builds pages, initBandView sets bandHeight before calculateIconLineWidth sizes
     * the cursor, and icons can only be placed after the layout callback has read bandWidth.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;

        view = super.onCreateView(inflater, container, savedInstanceState);

        // Handler for the delayed setup runnable; onPause and onResume cancel and re-post on this
        // same handler.
        handler = new Handler();

        tvDragPosition = (TextView) view.findViewById(R.id.tv_drag_position);
        zoomBar = (SeekBar) view.findViewById(R.id.zoom_bar);

        btnMakeDigiband = (DimmableButton) view.findViewById(R.id.btn_make_digiband);
        btnBackspace = (HighlightableImage) view.findViewById(R.id.btn_backspace);
        btnSpace = (HighlightableImage) view.findViewById(R.id.btn_space);

        // 處理 topbar.
        btnSave.setVisibility(View.VISIBLE);
        scrollView = (PinchScrollView) view.findViewById(R.id.scroll_band);
        ropeBand      = view.findViewById(R.id.rope_band);
        fakeBand = view.findViewById(R.id.fake_band);
        layoutBandTextbox = (RelativeLayout) view.findViewById(R.id.layout_band_textbox);
        vpPattern = (MultiViewPager) view.findViewById(R.id.vpPattern);
        cursorImage = (ImageView) view.findViewById(R.id.cursor_image);

        clipLeftImage = (ImageView) view.findViewById(R.id.clip_left_image);
        clipRightImage = (ImageView) view.findViewById(R.id.clip_right_image);
        deadZoneLeft = (View) view.findViewById(R.id.dead_zone_left);
        deadZoneRight = (View) view.findViewById(R.id.dead_zone_right);
        spaceLeftView = view.findViewById(R.id.space_left_view);
        spaceRightView = view.findViewById(R.id.space_right_view);


        // Two shutters, horizontal then vertical; only the images get click listeners, the text
        // views just show the line name.
        for (int i = 0; i < 2; i++) {
            layoutShutterImgView[i] = ((ImageView) view.findViewById(layoutShutterImgViewIdList[i]));
            layoutShutterTxtView[i] = ((MagicTextView) view.findViewById(layoutShutterTxtViewIdList[i]));
            layoutShutterImgView[i].setOnClickListener(this);
        }

        fakeScrollViewWidthLayout = (RelativeLayout) view.findViewById(R.id.pattern_fakeScrollViewWidthLayout);
        scrollRelativeLayout = (RelativeLayout) view.findViewById(R.id.scroll_RelativeLayout);

        btnMakeDigiband.setOnClickListener(this);
        btnBackspace.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnSpace.setOnClickListener(this);

        // Only the rope band receives drag events, so drops are measured in its coordinates.
        ropeBand.setOnDragListener(this);

        exportIconNameList = new ArrayList<>();

        layoutBandTextbox.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    int x = (int) (event.getX() - 3 * lineWidth);
                    int x1 = (int) (event.getX() / lineWidth);
                    int lineNumber = x1 / 3 * 3;

                    if (headNode != null) {
                        lineNumber = headNode.getNearestCursorLineNumber(x1);
                    }
                    Log.d("PatternViewFragment", "Touch position x : " + x);
                    refreshCursorLineNumber(lineNumber);
                }
                return false;
            }
        });

        // Mask and thumbnail resource lists per line direction; onItemClick accepts a line tap
        // only when its position is inside both lists for that direction.
        bandListVertical = DataManager.getInstance().getVerticalMaskResIDList(getFragmentActivity());
        bandListHorizontal = DataManager.getInstance().getHorizontalMaskResIDList(getFragmentActivity());

        previewListVertical = DataManager.getInstance().getVerticalLineThumbnailResIDList(getFragmentActivity());
        previewListHorizontal = DataManager.getInstance().getHorizontalLineThumbnailResIDList(getFragmentActivity());

        // Pinch gestures on the scroll view arrive in didScalingTheView.
        scrollView.listener = this;

        btnSave.setOnClickListener(this);

        // fileNamePrefix comes from setFileNamePrefix before the view is built; themeFileName
        // keeps that first value for theme-kit statistics even if saving later picks a new prefix.
        themeFileName = fileNamePrefix;

        if (getFragmentActivity() != null && FragmentHelper.fragments.size() == 1) {
            setTopBarBackImage(true);
            getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            initGridArray(view);

            // Sizes the band views and scroll area; calculateIconLineWidth below depends on the
            // bandHeight set here.
            initBandView();
            List<PatternPageFragment> fragments = getFragments();
            digiloomPagerAdapter = new DigiloomPagerAdapter(getChildFragmentManager(), fragments);
            vpPattern.setAdapter(digiloomPagerAdapter);
            // A swipe selects the group for the new page, and a sound plays when a drag starts;
            // mScrollState records the last state.
            vpPattern.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                private int mScrollState;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {

                    }
                }


                @Override
                public void onPageSelected(int position) {
                    selectGroup(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING)
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_SWIPE);
                    mScrollState = state;

                }
            });

            // Opens on the horizontal thread line page. If this selection reaches selectGroup, it
            // runs before onViewCreated sets isInitGroup, so the previous tab gets no backward
            // animation.
            vpPattern.setCurrentItem(horizontalShutterTabIndex);


            // bandWidth is only valid after the rope band's first layout. The listener removes
            // itself so this runs once, prepares the mask creator at the band's full pixel width
            // with the current horizontal mask, then places the starting icon.
            ropeBand.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bandWidth = ropeBand.getWidth();
                    ropeBand.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    PatternMaskCreator.getInstance().initCreator(getFragmentActivity(), DigiloomConfig.BAND_ORI_IMAGE_WIDTH_LINE * scale * DigiloomConfig.PATTERN_PX_WIDTH);
                    PatternMaskCreator.getInstance().updateBandImage(mImageSource);

                    initAfterLoadedBandWidth();
                }
            });

            // The cursor pulses continuously to show where the next icon goes.
            final Animation animation = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.pulse);
            cursorImage.startAnimation(animation);
            // set shutter image and text
            setVerticalMaskLineImg();
            setHorizontalMaskLineImg();

            // Runs once after 1 s. It resets the zoom, loads a saved band or theme, closes the
            // loading dialog and rebuilds the top bar. onPause cancels it if it is still pending,
            // and onResume posts it again.
            hideAndShowTopBarRunnable = new Runnable() {
                public void run() {
                    // Zoom is reset to 1.0 before preloadThemeKit, so a resumed design is saved
                    // and snapshotted at unzoomed size.
                    scalingTheViewWithRatio(1.0F);
                    preloadThemeKit();
                    LoadingDialog.getInstance(getFragmentActivity()).hide();

                    // The top bar is rebuilt from topbar_layout_standalone; the save listener and
                    // button state are applied again once the new bar is initialised.
                    topBarLayout.removeAllViews();
                    if(getResources() == null)
                    {
                        Log.e("PatternViewFragment", "<----------------------------------------------");
                        Log.e("PatternViewFragment", "Get resources is null!!!!!");
                        Log.e("PatternViewFragment", "---------------------------------------------->");
                    }
                    View toolbarView = LayoutInflater.from(getContext()).inflate(R.layout.topbar_layout_standalone, (ViewGroup) view, false);
                    initTopBarItem(toolbarView);
                    topBarLayout = (RelativeLayout) view.findViewById(R.id.topbar);
                    topBarLayout.addView(toolbarView);
                    setTopBarBackImage(true);
                    enableTopBarSaveBtn(true);
                    btnSave.setOnClickListener(PatternViewFragment.this);
                    // Cleared so onResume no longer re-posts it once it has run.
                    hideAndShowTopBarRunnable = null;
                }
            };

            // Until this runs, every top-bar child is hidden by the loop below and the loading
            // dialog stays up.
            handler.postDelayed(hideAndShowTopBarRunnable, 1000);
            // Sets lineWidth and deadZone, which every later placement, export and touch
            // conversion reads.
            calculateIconLineWidth();
            for (int i = 0; i < topBarLayout.getChildCount(); i++) {
                topBarLayout.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume shows the loading dialog that the delayed runnable hides; later resumes
        // re-post the runnable only if a pause cancelled it before it ran.
        if (isCreatingView) {
            LoadingDialog.getInstance(getFragmentActivity()).show();
            isCreatingView = false;
        } else if (hideAndShowTopBarRunnable != null) {
            // A pause cancelled the delayed setup before it ran, so it is posted again, once.
            handler.removeCallbacks(hideAndShowTopBarRunnable);
            handler.postDelayed(hideAndShowTopBarRunnable, 1000);
        }
    }

    @Override
    public void onPause() {
        // Cancels the pending setup so it cannot run while paused; hideAndShowTopBarRunnable stays
        // set so onResume can post it again.
        super.onPause();
        if (hideAndShowTopBarRunnable != null) {
            handler.removeCallbacks(hideAndShowTopBarRunnable);
        }
    }

    /**
     * Starts a new band with the heart icon. getImageDataById finds its page and column in
     * iconList; it is inserted at line patternsLength, which is 0 unless addSpace has run. Runs
     * after bandWidth is known, since insertPattern needs it.
     */
    private void initAfterLoadedBandWidth() {
        if (bandType == BandType.NewCustomBand) {
            int autoHeart = R.drawable.icon_heart_1;
            int[] imageData = getImageDataById(autoHeart);
            int iconID = iconsIDList.get(imageData[0]).get(imageData[1]);
            int rawBandResID = iconList[imageData[0]][imageData[1]];
            insertPattern(iconID, patternsLength, rawBandResID, imageData[0]);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isInitGroup = true;
    }

    /**
     * After the base handling, asks before quitting; Yes removes this fragment and opens
     * HomeFragment, the other buttons leave the design as it is.
     */
    public void btnBackAction() {
        super.btnBackAction();

        PopupDialogUtil.getInstance().showYesnoPopup(getFragmentManager(),
                R.string.popup_quit_createpage_content
                , new PopupDialog.PopupDialogListener() {
                    @Override
                    public void popupDialogYesPress(PopupDialog dialog) {
                        FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                        FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), new HomeFragment(), R.id.view_id_content, false);
                    }

                    @Override
                    public void popupDialogNoPress(PopupDialog dialog) {

                    }

                    @Override
                    public void popupDialogOkPress(PopupDialog dialog) {

                    }

                    @Override
                    public void popupDialogWhatIsThisPress(PopupDialog dialog) {

                    }
                });
    }

    @Override
    public void onClick(final View v) {
        getFragmentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int index = 0; index < imgBgIconList.size(); index++) {
                    final ImageView iv = imgBgIconList.get(index);
                    if (v == iv) {
                        if (groupIDList.get(index).intValue() != groupIDList.get(groupIndex).intValue()) {
                            SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                            selectGroup(index);
                        }
                        return;
                    }
                }


                switch (v.getId()) {
                    // The horizontal shutter opens the horizontal line group's first page, the
                    // vertical shutter opens page 0.
                    case R.id.makedigiloom_horizontal_shutterImgView:
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        selectGroup(horizontalShutterTabIndex);
                        break;
                    case R.id.makedigiloom_vertical_shutterImgView:
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        selectGroup(0);
                        break;
                    case R.id.btn_make_digiband:
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        // With no device connected an info popup is shown, and outside debug mode
                        // nothing else happens; the popup's what-is-this button opens
                        // AboutFragment in the overlay.
                        if (DigiloomPlayer.getInstance().getPlayerDigiloom() == null) {
                            PopupDialogUtil.getInstance().showInfoPopup(getFragmentManager(), R.string.popup_no_digiloom_connected_content, R.string.where_can_i_buy_digiloom, new PopupDialog.PopupDialogListener() {
                                @Override
                                public void popupDialogYesPress(final PopupDialog dialog) {

                                }

                                @Override
                                public void popupDialogNoPress(PopupDialog dialog) {
                                }

                                @Override
                                public void popupDialogOkPress(PopupDialog dialog) {
                                }

                                @Override
                                public void popupDialogWhatIsThisPress(final PopupDialog dialog) {
                                    getFragmentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                                            FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), new AboutFragment(PatternViewFragment.this.getActivity()), R.id.view_id_overlay, true);
                                            PopupDialogUtil.getInstance().dismissDialog();
                                        }
                                    });
                                }
                            });
                            if (!DigiloomConfig.getInstance().isDebug())
                                return;
                        }
                        // Export comes before the dead-zone check because exportData sets
                        // isExceedDeadZone.
                        final byte[] dataArr = exportData();
                        if (isExceedDeadZone) {
                            PopupDialogUtil.getInstance().showYesnoPopup(PatternViewFragment.this.getFragmentManager(), R.string.design_too_long_content, new PopupDialog.PopupDialogListener() {
                                @Override
                                public void popupDialogYesPress(PopupDialog dialog) {
                                    // Snapshots are taken at zoom 1.0 so saved images do not
                                    // depend on the pinch zoom, then the user's zoom is put back.
                                    // The JSON name returned by savePatternToThemeList is the file
                                    // later sent to the device.
                                    scalingTheViewWithRatio(1.0F);
                                    final String bandDataFileName = savePatternToThemeList();
                                    savePatternToMakePage();
                                    scalingTheViewWithRatio(currentBandScrollViewScalingRatio);
                                    goToNextPage(dataArr, bandDataFileName);
                                }

                                @Override
                                public void popupDialogNoPress(PopupDialog dialog) {
                                }

                                @Override
                                public void popupDialogOkPress(PopupDialog dialog) {
                                }

                                @Override
                                public void popupDialogWhatIsThisPress(PopupDialog dialog) {
                                }
                            });
                            return;
                        } else {
                            scalingTheViewWithRatio(1.0F);
                            final String bandDataFileName = savePatternToThemeList();
                            savePatternToMakePage();
                            scalingTheViewWithRatio(currentBandScrollViewScalingRatio);
                            goToNextPage(dataArr, bandDataFileName);
                        }
                        break;
                    case R.id.btn_save:
                        // Saves the JSON and PNG at zoom 1.0, restores the zoom, then confirms
                        // with an info popup whose buttons do nothing further.
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CONFIRM);
                        scalingTheViewWithRatio(1.0F);
                        savePatternToThemeList();
                        scalingTheViewWithRatio(currentBandScrollViewScalingRatio);

                        PopupDialogUtil.getInstance().showInfoPopup(getFragmentManager(), R.string.popup_save_finish_content, new PopupDialog.PopupDialogListener() {
                            @Override
                            public void popupDialogYesPress(PopupDialog dialog) {
                            }

                            @Override
                            public void popupDialogNoPress(PopupDialog dialog) {
                            }

                            @Override
                            public void popupDialogOkPress(PopupDialog dialog) {
                            }

                            @Override
                            public void popupDialogWhatIsThisPress(PopupDialog dialog) {
                            }
                        });
                        break;
                    case R.id.btn_space:
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        // Space: the cursor moves three lines right, the node getNearestNextNode
                        // returns for the new cursor is shifted three lines with
                        // updateNodeListLineNumber, and updatePatternPosition moves its view.
                        cursorLineNumber += 3;

                        if (headNode != null) {
                            DisplayIconNode findNode = headNode.getNearestNextNode(cursorLineNumber);
                            if (findNode != null) {
                                findNode.updateNodeListLineNumber(3);
                                findNode.updatePatternPosition();
                            }
                        }

                        refreshCursorLineNumber(cursorLineNumber);
                        break;
                    case R.id.btn_backspace:
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        cursorLineNumber = Math.max(0, cursorLineNumber - 3);

                        if (headNode != null && cursorLineNumber > 0) {
                            DisplayIconNode displayIconNode = headNode.getPreviousNearestNodeWithLineNumber(cursorLineNumber);
                            if (displayIconNode != null) {
                                cursorLineNumber = displayIconNode.getLineNumber();
                                displayIconNode.onDragRemoveNodeFromParent();

                                // The view is detached first; then a non-head node is unlinked
                                // through the head, a lone head empties the list, and a head with
                                // followers hands the head role to the next node.
                                if (headNode != displayIconNode) {
                                    headNode.removeNodeFromList(displayIconNode);
                                } else if (headNode.isTail()) {
                                    headNode.removeNodeFromList(displayIconNode);
                                    headNode = null;
                                } else {
                                    DisplayIconNode tmp = headNode.getNextNode();
                                    headNode.removeNodeFromList(displayIconNode);
                                    // the removed node was the head, so the next node becomes the new head
                                    headNode = tmp;
                                }
                            }
                            if (headNode != null) {
                                DisplayIconNode findNode = headNode.getNearestNextNode(cursorLineNumber);
                                if (findNode != null) {
                                    findNode.updateNodeListLineNumber(-3);
                                    findNode.updatePatternPosition();
                                }
                                // Snaps the cursor to a line that getNearestCursorLineNumber
                                // allows after the shift.
                                cursorLineNumber = headNode.getNearestCursorLineNumber(cursorLineNumber);
                            }
                        }
                        refreshCursorLineNumber(cursorLineNumber);
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Does nothing for null or empty data. In debug mode it switches straight to
     * MakeDigibandFragment, yet the statistics and, with a device connected, the send below still
     * run. The send is a two-step exchange finished in digiloomDidReceiveBandDataCompleted, which
     * reads bandDataArray and bandDataFileString stored here.
     */
    private void goToNextPage(final byte[] dataArray, final String bandDataFileName) {
        if (dataArray != null && dataArray.length > 0) {
            if (DigiloomConfig.getInstance().isDebug()) {
                getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MakeDigibandFragment makeDigibandFragment = new MakeDigibandFragment();
                        makeDigibandFragment.initMakeDigibandFragmentValues(dataArray, new int[]{verticalLineId, horizontalLineId}, lineWidth, spaceLeftView.getLayoutParams().width,
                                affterFirstIconLineIndex, resumeBandStopPositon, endIconLineIndex, fileNamePrefix + ".json", 3 * DigiloomApplication.SCREEN_HEIGHT / SAMPLING_SCREEN_HEIGHT, spaceRightView.getWidth());

                        FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                        FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), makeDigibandFragment, R.id.view_id_content, false);
                    }
                });
            }
            // Both line IDs must name known lines, as their file names are read for statistics
            // without the @3x.png suffix.
            Lines verticalLine = DataManager.getInstance().getLineByItemID(verticalLineId);
            Lines horizontalLine = DataManager.getInstance().getLineByItemID(horizontalLineId);
            String verticalAttributeName = verticalLine.getFilename().replace("@3x.png", "");
            String horizontalAttributeName = horizontalLine.getFilename().replace("@3x.png", "");
            HashMap<String, String> lineValuesMap = new HashMap<String, String>();
            lineValuesMap.put("horizontal line", "" + horizontalAttributeName);
            lineValuesMap.put("vertical line", "" + verticalAttributeName);
            // isThemePattern is YES only for LoadThemeKit, and only then is the theme name added
            // when it is known.
            if (bandType == BandType.LoadThemeKit) {
                lineValuesMap.put("isThemePattern", bandType == BandType.LoadThemeKit ? "YES" : "NO");
                if (themeFileName != null)
                    lineValuesMap.put("theme name", themeFileName);
            } else {
                lineValuesMap.put("isThemePattern", bandType == BandType.LoadThemeKit ? "YES" : "NO");
            }
            DigiloomGameStatistics.getInstance().logGameStat("Make Digiband", lineValuesMap);

            // send icon data to statistics
            for (int sendIconIndex = 0; sendIconIndex < exportIconNameList.size(); sendIconIndex++) {
                // One statistics event per exported icon, in band order, from the names exportData
                // collected.
                HashMap<String, String> iconValuesMap = new HashMap<String, String>();
                iconValuesMap.put("icon", "" + exportIconNameList.get(sendIconIndex).replace("@3x.png", ""));
                DigiloomGameStatistics.getInstance().logGameStat("Make Digiband Icon", iconValuesMap);
            }

            if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
                LoadingDialog.getInstance(getFragmentActivity()).show();
                // Status and data are stored before the header goes out, so the completion
                // callback finds them in place.
                sendBandDataStatus = SendBandDataStatus.SendBandDataHeader;
                this.bandDataArray = dataArray;
                this.bandDataFileString = bandDataFileName;
                getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DigiloomPlayer.getInstance().getPlayerDigiloom().sendBandDataHeader(DigiloomRobotConstant.kDigiloomBandDataType.kDigiloomBandDataTypeBand, dataArray);
                    }
                });
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        draggingIconView = v;
        onItemDrag((DisplayIconNode) v.getTag());
        ClipData.Item item = new ClipData.Item(v.getTag().toString());

        String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData dragData = new ClipData(v.getTag().toString(), clipDescription, item);

        BandDragShadowBuilder myShadow = new BandDragShadowBuilder(v, bandScaling);
        // set the shadow drawable
        int imageSource = ((PatternImage) v).getMaskSource();
        Drawable myDrawable = ContextCompat.getDrawable(getFragmentActivity(), imageSource);
        if (myDrawable != null)
            myShadow.setShadowDrawable(myDrawable, ContextCompat.getColor(getFragmentActivity(), R.color.tab_icon_tapped_color));

        v.startDrag(dragData, myShadow, null, 0);

        return true;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {

        int x = (int) (event.getX() / lineWidth);
        Log.d("DisplayIconNode", "-------------------------------------");
        Log.d("DisplayIconNode", "Drag to line : " + x);
        int lineNumber = x / 3 * 3;
        if (headNode != null)
            lineNumber = headNode.getNearestCursorLineNumber(x);
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (tvDragPosition != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorImage.getLayoutParams();
                    tvDragPosition.setText("cursor : " + layoutParams.getMarginStart()
                            + " " + String.format("(%.2f,%.2f)", event.getX(), event.getY()));
                }
                // While dragging, the cursor follows the pointer so the user sees the drop line;
                // the debug text shows the cursor margin and raw position.
                refreshCursorLineNumber(lineNumber);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                Log.d("onDrag", "Drop line num : " + x);
                // The node gets its drop line and its view back before insertPattern links it and
                // moves the cursor past it; the head is re-read because the drop may land before
                // the old head. dragNode is cleared so the drag-end handler keeps the view.
                dragNode.setLineNumber(lineNumber);
                dragNode.onDragDropNodeToParent();
                insertPattern(dragNode);
                headNode = headNode.getHeadNode();
                headNode.printList(0);
                dragNode = null;

                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // the drag was not dropped on the band, so discard the dragged icon
                if (dragNode != null) {
                    // The dragged view is removed from the text box; for a node from onItemHold
                    // the view was never added there.
                    layoutBandTextbox.removeView(dragNode.getPatternImage());
                    dragNode = null;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Taps on a pager item; the current page's group decides the result. The vertical line group
     * sets the band mask, the horizontal line group sets the icon mask source and re-renders
     * placed icons, any other group inserts the icon at the cursor. Line taps past the end of
     * either resource list are ignored.
     */
    public void onItemClick(int position) {
        Groups groups = DataManager.getInstance().getGroupsByGroupId(groupIDList.get(groupIndex));
        switch (groups.getGroupType()) {
            case Groups.GROUP_TYPE_VERTICAL_LINE:
                if (bandListVertical.length > position && previewListVertical.length > position) {
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                    verticalLineId = iconsIDList.get(groupIndex).get(position);
                    setVerticalMaskLineImg();
                }
                break;
            case Groups.GROUP_TYPE_HORIZONTAL_LINE:
                if (bandListHorizontal.length > position && previewListHorizontal.length > position) {
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                    horizontalLineId = iconsIDList.get(groupIndex).get(position);
                    setHorizontalMaskLineImg();
                    changeAddedPatterns();
                }
                break;
            default:
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                if (tvDragPosition != null) {
                    tvDragPosition.setText("(" + patternsLength + ")");
                }
                // position is the column within the current page, so iconList and iconsIDList are
                // both read at [groupIndex][position].
                int iconResID = iconList[groupIndex][position];
                int iconID = iconsIDList.get(groupIndex).get(position);
                insertPattern(iconID, cursorLineNumber, iconResID, groupIndex);
                break;
        }
    }

    /**
     * Called from onLongClick before the drag starts, and needs a non-null headNode. The node's
     * view is detached and the node unlinked so the remaining icons move into place through
     * updatePatternPosition while it is dragged.
     */
    public void onItemDrag(DisplayIconNode node) {
        dragNode = node;
        headNode.printList(0);
        if (headNode != dragNode) {
            // remove the view from its parent before taking the node out of the list
            dragNode.onDragRemoveNodeFromParent();
            // The dragged node is not the head here, so the head stays and removes it.
            headNode.removeNodeFromList(dragNode);
            headNode.printList(0);
            headNode.updatePatternPosition();
        } else if (headNode == dragNode) {
            if (headNode.isTail()) {
                headNode.onDragRemoveNodeFromParent();
                headNode = null;
            } else {
                dragNode.onDragRemoveNodeFromParent();
                DisplayIconNode tmp = headNode.getNextNode();
                headNode.removeNodeFromList(dragNode);
                // the dragged node was the head, so the next node becomes the new head
                headNode = tmp;

                headNode.updatePatternPosition();
                headNode.printList(0);
            }
        }

    }

    public void onItemHold(String position) {
        String positions[] = position.split("\\|");
        int row = Integer.valueOf(positions[0]);
        int col = Integer.valueOf(positions[1]);
        int iconResID = iconList[row][col];
        int iconID = iconsIDList.get(row).get(col);
        int width = DigiloomConfig.getPatternWidth(getResources(), iconResID, layoutBandHeight);


        // Lines the icon spans, truncated: 96 px at lineWidth 8 gives 12, and so does 100 px.
        int adjustedLineNumber = (int) (width / lineWidth);
        PatternImage img = new PatternImage(getFragmentActivity(), iconResID, 0, deadZone, lineWidth, adjustedLineNumber);
        img.setOnLongClickListener(this);
        RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(width, layoutBandHeight);
        img.setLayoutParams(imgLayoutParams);
        DisplayIconNode displayIconNodeNew = new DisplayIconNode(iconID, 0, img, adjustedLineNumber, lineWidth, layoutBandTextbox);

        img.setTag(displayIconNodeNew);
        Groups groups = DataManager.getInstance().getGroupsByGroupId(groupIDList.get(row));

        displayIconNodeNew.setIconGroupType(groups.getGroupType());
        dragNode = displayIconNodeNew;
    }

    public void setBandType(BandType bandType) {
        this.bandType = bandType;
    }

    /**
     * Splits each non-empty group into pages of spanCount × rows items, with 2 rows on tablets and
     * 1 otherwise. Example: 10 icons, span count 4, tablet: pages of 8 and 2 sharing one group ID
     * and tab views. Tab views are found by id img_bg_icon_N and img_group_icon_N, where N is the
     * group's index in getGroups, so the layout needs one such pair per non-empty group.
     */
    private void initGridArray(View v) {
        Groups[] groups = DataManager.getInstance().getGroups();
        int groupLine = getResources().getBoolean(R.bool.is_tablet) ? 2 : 1;
        ArrayList<Integer> pageIconIds = new ArrayList<>();
        for (int index = 0; index < groups.length; index++) {
            final Groups group = groups[index];
            List<Integer> groupIconIds = group.getIconList();
            if (groupIconIds.size() == 0)
                continue;

            String imgBgIconIdStr = "img_bg_icon_" + index;
            String imgGroupIconIdStr = "img_group_icon_" + index;
            int imgBgIconID = getResources().getIdentifier(imgBgIconIdStr, "id", getContext().getPackageName());
            int imgGroupIconID = getResources().getIdentifier(imgGroupIconIdStr, "id", getContext().getPackageName());
            final ImageView imgBgIcon = (ImageView) v.findViewById(imgBgIconID);
            ImageView imgGroupIcon = (ImageView) v.findViewById(imgGroupIconID);
            imgBgIcon.setOnClickListener(this);
            // icon groups start with the normal tab color; line groups keep their own images
            if (group.getGroupType() != Groups.GROUP_TYPE_VERTICAL_LINE && group.getGroupType() != Groups.GROUP_TYPE_HORIZONTAL_LINE) {
                int backColor = DigiloomConfig.getColor(getFragmentActivity(), R.color.tab_icon_normal_color);
                imgGroupIcon.setColorFilter(backColor);

            }
            // Read before this group's pages are appended, so it is the index its first page will
            // get.
            if(group.groupType == 1)
                horizontalShutterTabIndex = groupIDList.size();
            pageIconIds = new ArrayList<>();
            int eachPageItemCount = DataManager.getInstance().getSpanCount(group) * groupLine;
            for (int index2 = 0; index2 < groupIconIds.size(); index2++) {
                // A new page starts every eachPageItemCount items, and each new page appends one
                // entry to all four parallel lists.
                if (index2 % eachPageItemCount == 0) {
                    pageIconIds = new ArrayList<>();
                    iconsIDList.add(pageIconIds);
                    groupIDList.add(group.getGroupID());
                    imgBgIconList.add(imgBgIcon);
                    imgGroupIconList.add(imgGroupIcon);
                }

                pageIconIds.add(groupIconIds.get(index2));
            }

        }

        // One iconList row per page, filled with resource IDs by addGridArray.
        iconList = new int[iconsIDList.size()][];

        for (int i = 0; i < iconsIDList.size(); i++) {
            int groupID = groupIDList.get(i);
            addGridArray(iconsIDList.get(i), groupID, i);
        }
    }

    /**
     * Turns one page of item IDs into drawable resource IDs: icon file names for icon groups, line
     * thumbnail names for line groups. For a NewCustomBand the line pages also choose the default
     * lines, those whose masks are mask_horizontal_mix_rainbow and mask_vertical_flat_white, so
     * bandType must be set before the view is built.
     */
    private void addGridArray(ArrayList<Integer> iconIDList, int groupID, int row) {
        int[] rowResIds = new int[iconIDList.size()];
        int indexCount = 0;
        Groups groups = DataManager.getInstance().getGroupsByGroupId(groupID);
        for (Integer id : iconIDList) {
            if (groups.getGroupType() != Groups.GROUP_TYPE_HORIZONTAL_LINE && groups.getGroupType() != Groups.GROUP_TYPE_VERTICAL_LINE) {
                String fileName = DataManager.getInstance().getIconById(id).getAndroidFilename();
                rowResIds[indexCount++] = DigiloomConfig.getInstance().getResourceIdFromName(getFragmentActivity(), fileName, "drawable");
            } else {
                Lines line = DataManager.getInstance().getLineByItemID(id);
                String fileName = line.getAndroidThumbnailFilename();
                rowResIds[indexCount++] = DigiloomConfig.getInstance().getResourceIdFromName(getFragmentActivity(), fileName, "drawable");
                if (bandType == BandType.NewCustomBand) {
                    if (line.getResId() == R.drawable.mask_horizontal_mix_rainbow)
                        horizontalLineId = line.getItemID();
                    else if (line.getResId() == R.drawable.mask_vertical_flat_white)
                        verticalLineId = line.getItemID();
                }

            }
        }
        iconList[row] = rowResIds;
    }

    /**
     * Sizes band views from the band's pixel width, BAND_ACTUAL_WIDTH_LINE × PATTERN_PX_WIDTH ×
     * scale, given to scaleByRatio as a percentage of screen width; heights follow as ratios of
     * that width. deadZoneLeft gets deadZone, which is still 0 here; calculateIconLineWidth sets
     * its width later.
     */
    private void initBandView() {
        scaleByRatio(ropeBand, (float) (DigiloomConfig.BAND_ACTUAL_WIDTH_LINE * PATTERN_PX_WIDTH * scale) / DigiloomApplication.SCREEN_WIDTH * 100.0F,
                80.0F / (DigiloomConfig.BAND_ACTUAL_WIDTH_LINE * PATTERN_PX_WIDTH));
        scaleByRatio(fakeBand, (float) (DigiloomConfig.BAND_ACTUAL_WIDTH_LINE * PATTERN_PX_WIDTH * scale) / DigiloomApplication.SCREEN_WIDTH * 100.0F, 0.025F);
        scaleByRatio(layoutBandTextbox, (float) (DigiloomConfig.BAND_ACTUAL_WIDTH_LINE * PATTERN_PX_WIDTH * scale) / DigiloomApplication.SCREEN_WIDTH * 100.0F,
                64.0F / (DigiloomConfig.BAND_ORI_IMAGE_WIDTH_LINE * PATTERN_PX_WIDTH));
        scaleBandView(clipLeftImage, (int) (scale * 101.0F), (int) (scale * 98.0F));
        scaleBandView(clipRightImage, (int) (scale * 101.0F), (int) (scale * 98.0F));
        scaleBandView(spaceLeftView, (int) (scale * 67.0F), (int) (scale * 98.0F));
        scaleBandView(spaceRightView, (int) (scale * 54.0F), (int) (scale * 98.0F));
        // Dead zone widths are their line counts times the scaled line width; the left one is
        // replaced by deadZone inside scaleBandView.
        scaleBandView(deadZoneLeft, PATTERN_PX_WIDTH * scale * DigiloomConfig.DEAD_ZONE_FRONT_LINE_1, (int) (scale * 130.0F));
        scaleBandView(deadZoneRight, PATTERN_PX_WIDTH * scale * DigiloomConfig.DEAD_ZONE_BACK_LINE_1, (int) (scale * 130.0F));
        calculatingHScrollViewValueAndScaling();
        scalingTheViewWithRatio(1.0F);
    }

    private void calculatingHScrollViewValueAndScaling() {
        // Band area height is the larger of 130 × scale and 5/18 of the screen height, e.g. 300 px
        // on a screen 1080 px high.
        int scaledBandHeight = Math.max(scale * 130, DigiloomApplication.SCREEN_HEIGHT * 5 / 18);
        scrollView.getLayoutParams().height = scaledBandHeight;
        scrollView.getLayoutParams().width = DigiloomApplication.SCREEN_WIDTH;
    }

    /**
     * A widthRatio of 0 or less keeps the current width. The height is width × heightRatio and is
     * recorded as bandHeight for the rope band; the text box instead derives its height from the
     * original-image band width, BAND_ORI_IMAGE_WIDTH_LINE lines, and stores it as
     * layoutBandHeight for icons.
     */
    private void scaleByRatio(View v, float widthRatio, float heightRatio) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        if (widthRatio > 0) {
            params.width = DigiloomConfig.getWidthByPercentage(widthRatio);
        }
        params.height = (int) (params.width * heightRatio);
        v.setLayoutParams(params);
        if (v == ropeBand)
            bandHeight = params.height;
        else if (v == fakeBand)
            fakeBand.setTranslationY(-50);
        else if (v == layoutBandTextbox) {
            // params is the object already set on the view, so this later height change is the one
            // the next layout uses.
            params.height = (int) (DigiloomConfig.getWidthByPercentage((float) (DigiloomConfig.BAND_ORI_IMAGE_WIDTH_LINE * scale * PATTERN_PX_WIDTH) / DigiloomApplication.SCREEN_WIDTH * 100) * heightRatio);
            layoutBandHeight = params.height;

        }

    }

    /**
     * A width or height of 0 or less keeps the current value; when a positive width is given to
     * deadZoneLeft, deadZone is used instead.
     */
    private void scaleBandView(View v, int width, int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        if (width > 0) {
            if (v == deadZoneLeft)
                params.width = deadZone;
            else
                params.width = width;
        }
        if (height > 0)
            params.height = height;
        v.setLayoutParams(params);
    }

    /**
     * In debug mode shows the position text and fake band and colors non-icon children of the band
     * in alternating colors, otherwise hides them; then the current page refreshes.
     */
    private void updateDebugLayout() {
        if (DigiloomConfig.getInstance().isDebug()) {
            btnHeart.setBackgroundColor(DigiloomConfig.getColor(getFragmentActivity(), R.color.colorPrimary));
            tvDragPosition.setVisibility(View.VISIBLE);
            tvDragPosition.setText("Drag Position");

            fakeBand.setVisibility(View.VISIBLE);
        } else {
            btnHeart.setBackgroundColor(Color.TRANSPARENT);
            tvDragPosition.setVisibility(View.INVISIBLE);
            fakeBand.setVisibility(View.GONE);
        }

        if (layoutBandTextbox != null && layoutBandTextbox.getChildCount() > 0)
            for (int index = 0; index < layoutBandTextbox.getChildCount(); index++) {
                View v = layoutBandTextbox.getChildAt(index);
                if (!(v instanceof PatternImage))
                    v.setBackgroundColor(DigiloomConfig.getInstance().isDebug() ? DigiloomConfig.getColor(getFragmentActivity(), index % 2 == 0 ? R.color.colorAccent : R.color.colorPrimary) : Color.TRANSPARENT);
            }

        if(digiloomPagerAdapter != null)
        {
            PatternPageFragment fragment = (PatternPageFragment) digiloomPagerAdapter.getItem(groupIndex);
            fragment.refresh();
        }
    }

    private void insertPattern(DisplayIconNode node) {
        if (headNode == null) {
            headNode = node;
        } else {
            headNode.insertNodeToList(node);
        }
        node.updatePatternPosition();
        headNode = headNode.getHeadNode();
        headNode.printList(0);
        cursorLineNumber = node.getLineNumber() + node.getIconTotalLines() + node.spaceBetweenThisNode();
        refreshCursorLineNumber(cursorLineNumber);
    }

    private void insertPattern(int iconID, int lineNumber, int iconResID, int row) {
        int x = (int) (lineNumber * lineWidth);
        int width = DigiloomConfig.getPatternWidth(getResources(), iconResID, layoutBandHeight);

        int adjustedLineNumber = (int) (width / lineWidth);
        PatternImage img = new PatternImage(getFragmentActivity(), iconResID, x, deadZone, lineWidth, adjustedLineNumber);
        img.setOnLongClickListener(this);
        if (x + width < bandWidth) {
            img.setLayoutParams(new RelativeLayout.LayoutParams(width, layoutBandHeight));
            layoutBandTextbox.addView(img);
            DisplayIconNode displayIconNodeNew = new DisplayIconNode(iconID, lineNumber, img, adjustedLineNumber, lineWidth, layoutBandTextbox);

            img.setTag(displayIconNodeNew);
            Groups groups = DataManager.getInstance().getGroupsByGroupId(groupIDList.get(row));

            displayIconNodeNew.setIconGroupType(groups.getGroupType());
            insertPattern(displayIconNodeNew);
        }
    }


    /**
     * Places the cursor at patternsLength pixels, unlike refreshCursorLineNumber, which works in
     * lines.
     */
    private void refreshCursorPosition() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorImage.getLayoutParams();
        layoutParams.setMarginStart(patternsLength);
        cursorImage.setLayoutParams(layoutParams);
    }

    private void refreshCursorLineNumber(int lineNumber) {
        cursorLineNumber = lineNumber;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorImage.getLayoutParams();
        layoutParams.setMarginStart((int) (lineNumber * lineWidth));
        cursorImage.setLayoutParams(layoutParams);
    }


    private void refreshCursorPosition(int length) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorImage.getLayoutParams();
        layoutParams.setMarginStart(length);
        cursorImage.setLayoutParams(layoutParams);
    }


    /**
     * Walks the band's children summing their widths, counting each non-icon child as spaceWidth,
     * and moves every PatternImage from child index - 1 on to the running x. For index 0 or less
     * nothing moves.
     */
    private void redrawIcon(int index) {
        int iconsPosition = 0;
        for (int n = 0; n < layoutBandTextbox.getChildCount(); n++) {
            View v = layoutBandTextbox.getChildAt(n);
            if (v instanceof PatternImage) {
                if (index > 0 && n >= index - 1)
                    ((PatternImage) v).setLeftX(iconsPosition);
                iconsPosition += v.getWidth();
            } else
                iconsPosition += spaceWidth;
        }
    }

    /**
     * Switches the pager and tab visuals. Paging inside one group returns after setCurrentItem.
     * Line tabs swap on and off images, icon tabs swap tints; the new tab scales and slides up,
     * and once isInitGroup is set the old one scales and slides down. setCurrentItem may call back
     * here through onPageSelected, and the equality guard at the top ends that nested call.
     */
    private void selectGroup(int groupTab) {
        if (groupIndex == groupTab)
            return;
        previousIndex = groupIndex;
        groupIndex = groupTab;
        vpPattern.setCurrentItem(groupIndex);

        int groupIDBeforeSwitch = groupIDList.get(previousIndex);
        int groupIDAfterSwicth = groupIDList.get(groupIndex);
        if (groupIDBeforeSwitch == groupIDAfterSwicth) {
            return;
        }

        ImageView imgBgIconBeforeTransition = imgBgIconList.get(previousIndex);
        ImageView imgGroupIconBeforeSwitch = imgGroupIconList.get(previousIndex);

        Groups groupsBeforeSwitch = DataManager.getInstance().getGroupsByGroupId(groupIDBeforeSwitch);
        if (groupsBeforeSwitch.getGroupType() == Groups.GROUP_TYPE_VERTICAL_LINE)
            imgGroupIconBeforeSwitch.setImageResource(R.drawable.icon_shuttlethreadcolor_off);
        else if (groupsBeforeSwitch.getGroupType() == Groups.GROUP_TYPE_HORIZONTAL_LINE)
            imgGroupIconBeforeSwitch.setImageResource(R.drawable.icon_bandthreadcolor_off);
        else {
            int backColorBeforeSwitch = DigiloomConfig.getColor(getFragmentActivity(), R.color.tab_icon_normal_color);
            imgGroupIconBeforeSwitch.setColorFilter(backColorBeforeSwitch);
        }


        ImageView imgBgIconAfterSwitch = imgBgIconList.get(groupIndex);
        ImageView imgGroupIconAfterSwitch = imgGroupIconList.get(groupIndex);

        Groups groupsAfterSwitch = DataManager.getInstance().getGroupsByGroupId(groupIDAfterSwicth);
        if (groupsAfterSwitch.getGroupType() == Groups.GROUP_TYPE_VERTICAL_LINE)
            imgGroupIconAfterSwitch.setImageResource(R.drawable.icon_shuttlethreadcolor_on);
        else if (groupsAfterSwitch.getGroupType() == Groups.GROUP_TYPE_HORIZONTAL_LINE)
            imgGroupIconAfterSwitch.setImageResource(R.drawable.icon_bandthreadcolor_on);
        else {
            int backColorAfterSwitch = DigiloomConfig.getColor(getFragmentActivity(), R.color.tab_icon_tapped_color);
            imgGroupIconAfterSwitch.setColorFilter(backColorAfterSwitch);
        }

        // animate the newly selected tab
        Animation animAfterSwitch = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.scale_up);
        imgBgIconAfterSwitch.startAnimation(animAfterSwitch);
        animAfterSwitch = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.translate_up);
        imgGroupIconAfterSwitch.startAnimation(animAfterSwitch);

        //add backward animation to imgGroupIconBeforeSwitch imageView
        if (!isInitGroup)
            return;

        Animation animBeforeSwitch = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.scale_down);
        imgBgIconBeforeTransition.startAnimation(animBeforeSwitch);
        animBeforeSwitch = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.translate_down);
        imgGroupIconBeforeSwitch.startAnimation(animBeforeSwitch);
    }

    /**
     * Re-renders every placed icon after the horizontal line changes. The mask creator takes the
     * new source at once; the per-icon refresh is posted to the current thread's looper, and
     * isUpdatingPattern drops further calls until that refresh has run.
     */
    private void changeAddedPatterns() {
        if (!isUpdatingPattern) {
            Log.d("PatternViewFragment", "is being update pattern image ");
            isUpdatingPattern = true;
            PatternMaskCreator.getInstance().updateBandImage(mImageSource);
            final Handler handler = new Handler();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (layoutBandTextbox != null && layoutBandTextbox.getChildCount() > 0)
                        for (int index = 0; index < layoutBandTextbox.getChildCount(); index++) {
                            View v = layoutBandTextbox.getChildAt(index);
                            if (v instanceof PatternImage) {
                                PatternImage pi = (PatternImage) v;
                                pi.refreshPatternImage();
                            }
                        }
                    isUpdatingPattern = false;
                }
            });
        }
    }

    /**
     * Builds one page fragment per iconList row with its resource IDs, item IDs, group ID and page
     * index; each reports taps and holds back here.
     */
    private List<PatternPageFragment> getFragments() {
        List<PatternPageFragment> fragmentList = new ArrayList<PatternPageFragment>();

        for (int i = 0; i < iconList.length; i++) {
            PatternPageFragment pageFragment = PatternPageFragment.newInstance(iconList[i], iconsIDList.get(i), groupIDList.get(i), i);
            pageFragment.setPatternPageFragmentListener(this);
            fragmentList.add(pageFragment);
        }
        return fragmentList;
    }

    private enum SendBandDataStatus {
        SendBandDataIgnore,
        SendBandDataHeader,
        SendBandDataJson;

        /**
         * Returns the declaration index: Ignore 0, Header 1, Json 2.
         */
        public int getValue() {
            return this.ordinal();
        }
    }

    /**
     * For a loaded design, restores both line choices, pushes the horizontal mask to the creator
     * and re-inserts every PatternIcon entry. An icon ID with no file name shows a popup and
     * stops, keeping icons already placed; its OK button returns home. Afterwards, a resume
     * request continues straight to making the band.
     */
    private void preloadThemeKit() {
        if (bandType == BandType.LoadCustomBand || bandType == BandType.LoadThemeKit) {
            themeDict = DataManager.getInstance().getThemeDict();
            horizontalLineId = themeDict.getConfigurationInteger("HorizontalID").getValue();
            verticalLineId = themeDict.getConfigurationInteger("VerticalID").getValue();
            setVerticalMaskLineImg();
            setHorizontalMaskLineImg();

            PatternMaskCreator.getInstance().updateBandImage(mImageSource);

            themeSubDicts = PlistReader.getSubRoot(themeDict, "PatternIcon");


            if (themeSubDicts != null)
                for (Dict root : themeSubDicts) {
                    int iconId = root.getConfigurationInteger("IconID").getValue();
                    int iconOffsetLine = root.getConfigurationInteger("PositionX").getValue();
                    String iconFileName = DataManager.getInstance().getIconNameById(iconId);
                    if (iconFileName == null) {
                        PopupDialogUtil.getInstance().showInfoPopup(getFragmentManager(), R.string.popup_new_icon_missing, new PopupDialog.PopupDialogListener() {
                            @Override
                            public void popupDialogOkPress(PopupDialog dialog) {
                                FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                                FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), new HomeFragment(), R.id.view_id_content, false);
                            }

                            @Override
                            public void popupDialogNoPress(PopupDialog dialog) {
                            }

                            @Override
                            public void popupDialogWhatIsThisPress(PopupDialog dialog) {

                            }

                            @Override
                            public void popupDialogYesPress(PopupDialog dialog) {

                            }
                        });
                        return;
                    }
                    // Saved icons are matched by resource: the file name without @3x.png,
                    // lower-cased, gives a drawable ID, and getImageDataById finds its page and
                    // column.
                    String iconName = iconFileName.replace("@3x.png", "").toLowerCase();
                    int iconResId = DigiloomConfig.getInstance().getResourceIdFromName(getFragmentActivity(), iconName, "drawable");
                    int[] imageData = getImageDataById(iconResId);
                    int iconID = iconsIDList.get(imageData[0]).get(imageData[1]);
                    int rawBandResID = iconList[imageData[0]][imageData[1]];
                    int lineNumber = (int) ((iconOffsetLine - DigiloomConfig.PATTERN_START_X_OFFSET - deadZone) / lineWidth);
                    insertPattern(iconID, lineNumber, rawBandResID, imageData[0]);
                }
        }
        // Resuming straight into making: save both files, export, and with a device connected open
        // MakeDigibandFragment in resume mode; this path sends no header.
        if (this.isResumeToMakePage) {
            bandDataFileString = this.savePatternToThemeList();
            this.savePatternToMakePage();

            bandDataArray = exportData();
            if (bandDataArray != null && bandDataArray.length > 0) {
                if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
                    MakeDigibandFragment makeDigibandFragment = new MakeDigibandFragment();
                    makeDigibandFragment.initMakeDigibandFragmentValues(bandDataArray, new int[]{verticalLineId, horizontalLineId}, lineWidth, spaceLeftView.getLayoutParams().width,
                            affterFirstIconLineIndex, resumeBandStopPositon, endIconLineIndex, fileNamePrefix + ".json", 3 * DigiloomApplication.SCREEN_HEIGHT / SAMPLING_SCREEN_HEIGHT, spaceRightView.getWidth());
                    makeDigibandFragment.setResumeBand(true);
                    FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                    FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), makeDigibandFragment, R.id.view_id_content, false);
                }
            }
        }
    }

    /**
     * Linear search of iconList for a resource ID, returning {page, column} of the first match.
     * With no match the result stays {0, 0}, the first item of the first page.
     */
    private int[] getImageDataById(int id) {
        int row = 0, col = 0;
        int[] imageData = new int[2];

        for (int[] group : iconList) {
            col = 0;
            for (int image : group) {
                if (image == id) {
                    imageData[0] = row;
                    imageData[1] = col;
                    return imageData;
                }
                col++;
            }
            row++;
        }
        return imageData;
    }

    /**
     * Draws a view into a new ARGB bitmap of the given width and the view's current height, or
     * returns null when that height is 0. The view is measured and laid out at the bitmap size,
     * which changes its own layout, so callers lay it out again afterwards.
     */
    public static Bitmap drawToBitmap(View v, int width) {
        if (v.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(width, v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            v.setDrawingCacheEnabled(true);
            v.measure(View.MeasureSpec.makeMeasureSpec(c.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(c.getHeight(), View.MeasureSpec.EXACTLY));
            v.layout(0, 0, width, v.getMeasuredHeight());
            v.draw(c);
            return b;
        }
        return null;
    }

    /**
     * As above with an explicit height; returns null when height is 0 or less.
     */
    public static Bitmap drawToBitmap(View v, int width, int height) {
        if (height > 0) {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            v.setDrawingCacheEnabled(true);
            v.measure(View.MeasureSpec.makeMeasureSpec(c.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(c.getHeight(), View.MeasureSpec.EXACTLY));
            v.layout(0, 0, width, height);
            v.draw(c);
            return b;
        }
        return null;
    }

    /**
     * As above, but the view is laid out from offset down to height before drawing; the bitmap is
     * still width × height.
     */
    public static Bitmap drawToBitmap(View v, int width, int height, int offset) {
        if (height > 0) {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            v.setDrawingCacheEnabled(true);
            v.measure(View.MeasureSpec.makeMeasureSpec(c.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(c.getHeight(), View.MeasureSpec.EXACTLY));
            v.layout(0, offset, width, height);
            v.draw(c);
            return b;
        }
        return null;
    }

    /**
     * Turns an icon mask into one byte per column of cells, each PATTERN_PX_WIDTH × 3 = 24 px
     * square. Each cell's centre pixel is read bottom row first, opaque as 1 and transparent as 0,
     * and the string is parsed as binary, so the bottom row is the highest bit. Example: a 240 ×
     * 192 bitmap gives 10 columns of 8 cells; a column with only its bottom cell opaque yields
     * "10000000", byte 0x80.
     */
    private byte[] genMaskImageToCode(int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);

        int gridSize = PATTERN_PX_WIDTH * 3;

        byte columnBytes[] = new byte[bitmap.getWidth() / gridSize];

        for (int col = 0; col < bitmap.getWidth() / gridSize; col++) {
            String code = "";
            for (int row = bitmap.getHeight() / gridSize - 1; row >= 0; row--) {
                int alpha = Color.alpha(bitmap.getPixel(col * gridSize + gridSize / 2, row * gridSize + gridSize / 2));
                code += alpha == 0 ? "0" : "1";
            }
            // Only the low 8 bits are kept, so with more than 8 rows only the last 8 characters,
            // the top rows, count.
            columnBytes[col] = (byte) (Integer.parseInt(code, 2) & 0xFF);
        }
        return columnBytes;
    }

    /**
     * Builds the band data, BAND_ACTUAL_WIDTH_LINE bytes, one per line, by walking the icons in
     * list order. Before each icon, offsetZone zero bytes fill the gap, then its column bytes
     * follow. It also refills exportIconNameList for statistics, sets isExceedDeadZone, and
     * records affterFirstIconLineIndex and endIconLineIndex.
     */
    private byte[] exportData() {
        exportIconNameList.clear();
        List<Integer> mIDList = new ArrayList<>();
        List<Integer> xList = new ArrayList<>();

        exportOutputData(mIDList, xList);

        byte[] outputByte = new byte[DigiloomConfig.BAND_ACTUAL_WIDTH_LINE];
        int outputIndex = 0;

        isExceedDeadZone = false;
        for (int index = 0; index < mIDList.size(); index++) {
            int iconResID = DataManager.getInstance().getResIDFromIconID(getContext(), mIDList.get(index));
            byte[] gridByteList = genMaskImageToCode(iconResID);
            int width = DigiloomConfig.getPatternWidth(getResources(), iconResID, layoutBandHeight);
            exportIconNameList.add(DataManager.getInstance().getIconNameById(mIDList.get(index)));
            int offsetZone = 0;
            byte[] overflow = null;

            // icons past the right dead zone are dropped, an icon crossing it is cut off at the dead zone
            if (index == 0) {

                if (xList.get(index) > deadZoneRightX) {
                    offsetZone = (int) (deadZoneRightX / lineWidth);
                    gridByteList = null;
                } else if (xList.get(index) + width > deadZoneRightX) {
                    offsetZone = (int) (xList.get(index) / lineWidth);
                    int realLength = (int) ((deadZoneRightX - xList.get(index)) / lineWidth);
                    overflow = new byte[realLength];
                    System.arraycopy(gridByteList, 0, overflow, 0, realLength);
                    isExceedDeadZone = true;
                    gridByteList = null;
                } else {
                    offsetZone = (int) (xList.get(index) / lineWidth);
                }
                // Line just past the first icon's bytes; endIconLineIndex starts one beyond and is
                // recomputed by the last icon when there are more.
                affterFirstIconLineIndex = (gridByteList == null ? 0 : gridByteList.length) + offsetZone + (overflow == null ? 0 : overflow.length);
                endIconLineIndex = affterFirstIconLineIndex + 1;

            } else {

                // Width in pixels of the previous icon, used to measure the gap from its right
                // edge.
                int preMIDIconWidth = DigiloomConfig.getPatternWidth(getResources(), DataManager.getInstance().getResIDFromIconID(getContext(), mIDList.get(index - 1)), layoutBandHeight);
                if (xList.get(index) > deadZoneRightX) {
                    // Here the padding runs from the last written line, past the previous icon's
                    // columns, up to the dead zone.
                    offsetZone = (int) (deadZoneRightX / lineWidth) - outputIndex;
                    gridByteList = null;
                } else if (xList.get(index) + width > deadZoneRightX) {
                    // Gap in lines from the previous icon's right edge: previous at x 40 and 96 px
                    // wide, this one at x 160, gives (160 - 40 - 96) / 8 = 3 zero bytes.
                    offsetZone = (int) ((xList.get(index) - xList.get(index - 1) - preMIDIconWidth) / lineWidth);
                    int realLength = (int) ((deadZoneRightX - xList.get(index)) / lineWidth);
                    overflow = new byte[realLength];
                    System.arraycopy(gridByteList, 0, overflow, 0, realLength);
                    isExceedDeadZone = true;
                    gridByteList = null;
                } else {
                    offsetZone = (int) ((xList.get(index) - xList.get(index - 1) - preMIDIconWidth) / lineWidth);

                }
                // For the last icon, endIconLineIndex is one past its final written byte.
                if (index == mIDList.size() - 1)
                    endIconLineIndex = outputIndex + offsetZone + (gridByteList == null ? 0 : gridByteList.length) + (overflow == null ? 0 : overflow.length) + 1;
            }
            for (int gap = 0; gap < offsetZone; gap++) {
                outputByte[outputIndex + gap] = 0;
            }

            outputIndex += offsetZone;
            // The full columns, or the cut-off overflow, follow the gap; only one of the two is
            // non-null for an icon.
            if (gridByteList != null) {
                System.arraycopy(gridByteList, 0, outputByte, outputIndex, gridByteList.length);
                outputIndex += gridByteList.length;
            }

            if (overflow != null) {
                System.arraycopy(overflow, 0, outputByte, outputIndex, overflow.length);
                outputIndex += overflow.length;
            }
        }
        // Bytes after the last icon keep the array's zero default.
        return outputByte;
    }

    /**
     * At scale 1: lineWidth 8, spaceWidth 24, deadZone 8 × DEAD_ZONE_FRONT_LINE_1. The text box is
     * padded by deadZone on both sides, which is why node x values add deadZone. The cursor is two
     * thirds of the band height and starts at patternsLength.
     */
    private void calculateIconLineWidth() {
        lineWidth = PATTERN_PX_WIDTH * scale;
        spaceWidth = (int) (lineWidth * 3);

        deadZoneLeft.getLayoutParams().width = (int) (lineWidth * DigiloomConfig.DEAD_ZONE_FRONT_LINE_1);
        deadZone = deadZoneLeft.getLayoutParams().width;
        layoutBandTextbox.setPadding(deadZone, 0, deadZone, 0);
        RelativeLayout.LayoutParams cursorLayoutParams = (RelativeLayout.LayoutParams) cursorImage.getLayoutParams();
        cursorLayoutParams.height = bandHeight * 2 / 3;
        deadZoneRightX = PATTERN_PX_WIDTH * scale * (DigiloomConfig.BAND_ACTUAL_WIDTH_LINE - DigiloomConfig.DEAD_ZONE_BACK_LINE_1);
        refreshCursorPosition();
    }

    /**
     * Debug overlay: one guide line per band line over the rope band, every tenth green, starting
     * after the left spacer.
     */
    private void addGridLine() {
        RelativeLayout line = (RelativeLayout) view.findViewById(R.id.test_grid_view);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ropeBand.getLayoutParams().width, bandHeight);
        line.setLayoutParams(params);
        line.setX(spaceLeftView.getLayoutParams().width);
        for (int index = 0; index < DigiloomConfig.BAND_ACTUAL_WIDTH_LINE; index++) {
            DrawLineView viewLine = new DrawLineView(getContext());
            if (index % 10 == 0)
                viewLine.setColor(Color.GREEN);
            viewLine.setLineXY((int) lineWidth * index, 0, (int) lineWidth * index, bandHeight);
            line.addView(viewLine);
        }
    }

    /**
     * Appends a three-line spacer view tagged space and advances patternsLength and the cursor by
     * spaceWidth pixels.
     */
    private void addSpace() {
        View v = new View(getFragmentActivity());
        v.setTag(VIEW_TAG_SPACE);
        v.setLayoutParams(new LinearLayout.LayoutParams(spaceWidth, layoutBandHeight));
        layoutBandTextbox.addView(v);

        patternsLength += spaceWidth;
        refreshCursorPosition();
    }

    private void exportOutputData(List<Integer> mIDList, List<Integer> xList) {
        if (headNode != null) {
            DisplayIconNode findNode = headNode.getHeadNode();
            do {
                mIDList.add(findNode.getIconID());
                xList.add((int) (findNode.getLineNumber() * lineWidth + deadZone));
                findNode = findNode.getNextNode();
            } while (findNode != null);
        }
    }

    /**
     * Writes the design and its PNG and returns the JSON file name. A missing prefix, or a theme
     * kit whose prefix does not start with ud, gets a new ud_ name from the current time; later
     * saves then reuse that prefix. Stored x values add PATTERN_START_X_OFFSET to the exported
     * ones.
     */
    private String savePatternToThemeList() {
        if (fileNamePrefix == null) {
            fileNamePrefix = "ud_" + System.currentTimeMillis();
        } else if (bandType == BandType.LoadThemeKit && !fileNamePrefix.startsWith("ud")) {
            fileNamePrefix = "ud_" + System.currentTimeMillis();
        }
        final String fileName = fileNamePrefix + ".json";
        ArrayList<Integer> mIDList = new ArrayList<>();
        List<Integer> xList = new ArrayList<>();

        exportOutputData(mIDList, xList);

        List<Integer> xRealList = new ArrayList<>();
        for(Integer i : xList)
        {
            xRealList.add(i + DigiloomConfig.PATTERN_START_X_OFFSET);
        }
        XmlMaker.makeFile(fileName, mIDList, xRealList, horizontalLineId, verticalLineId);
        // Dead zones, right clip and cursor are hidden so they stay out of the snapshot, and shown
        // again at the end.
        deadZoneLeft.setVisibility(View.INVISIBLE);
        deadZoneRight.setVisibility(View.INVISIBLE);

        final String fileNamePng = fileNamePrefix + ".png";

        clipRightImage.setVisibility(View.INVISIBLE);
        cursorImage.setVisibility(View.INVISIBLE);
        cursorImage.setAlpha(0);
        scrollView.setHorizontalScrollBarEnabled(false);
        RelativeLayout previewRelativeLayout = new RelativeLayout(getFragmentActivity());
        int[] oldScrollViewSize = new int[]{(int) scrollView.getX(), (int) scrollView.getY(), scrollView.getLayoutParams().width, scrollView.getLayoutParams().height};
        // Captures the scroll view at zoom scale up to the right dead zone plus the right clip,
        // less three lines, then crops a strip as tall as the right clip from the vertical middle.
        // The crop is shown at layout size inside a preview three lines wider, with a new right
        // clip at its right end, and that preview is saved.
        Bitmap bitmap = drawToBitmap(scrollView, (int)((deadZoneRight.getX() + clipRightImage.getMeasuredWidth() - (int) lineWidth * 3) * bandScaling), (int) (deadZoneLeft.getLayoutParams().height * bandScaling));
        if (bitmap != null) {
            bitmap = Bitmap.createBitmap(bitmap, 0, (int) (bitmap.getHeight() - clipRightImage.getHeight() * bandScaling) / 2, bitmap.getWidth(), (int) (clipRightImage.getHeight() * bandScaling));
            ImageView imageViewBitmap = new ImageView(getFragmentActivity());
            imageViewBitmap.setLayoutParams(new RelativeLayout.LayoutParams((int) (bitmap.getWidth() / bandScaling), (int) (bitmap.getHeight() / bandScaling)));
            imageViewBitmap.setImageBitmap(bitmap);
            previewRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(imageViewBitmap.getLayoutParams().width + (int) lineWidth * 3, (int) (bitmap.getHeight() / bandScaling)));
            previewRelativeLayout.addView(imageViewBitmap);
        }
        ImageView clipRightImg = new ImageView(getFragmentActivity());
        clipRightImg.setLayoutParams(new RelativeLayout.LayoutParams(clipRightImage.getWidth(), clipRightImage.getHeight()));
        clipRightImg.setX(previewRelativeLayout.getLayoutParams().width - clipRightImage.getWidth());
        clipRightImg.setImageResource(R.drawable.ui_clip_right);
        previewRelativeLayout.addView(clipRightImg);
        final Bitmap bitmapSave = drawToBitmap(previewRelativeLayout, previewRelativeLayout.getLayoutParams().width, previewRelativeLayout.getLayoutParams().height);

        if (bitmapSave != null) {
            DigiloomConfig.saveBitmapToFile(bitmapSave, fileNamePng);
        }
        clipRightImage.setVisibility(View.VISIBLE);

        // drawToBitmap relaid the scroll view at snapshot size, so its saved position and size are
        // applied again.
        scrollView.layout(oldScrollViewSize[0], oldScrollViewSize[1], oldScrollViewSize[2], oldScrollViewSize[1] + oldScrollViewSize[3]);


        deadZoneLeft.setVisibility(View.VISIBLE);
        deadZoneRight.setVisibility(View.VISIBLE);
        cursorImage.setVisibility(View.VISIBLE);
        cursorImage.setAlpha(1);
        scrollView.setHorizontalScrollBarEnabled(true);
        return fileName;
    }

    /**
     * Snapshots the whole scrollable width at zoom scale, scales it back down by bandScaling to
     * layout size and saves it as preview.png, then relays the scroll view as it was.
     */
    private void savePatternToMakePage() {
        int[] oldScrollViewSize = new int[]{(int) scrollView.getX(), (int) scrollView.getY(), scrollView.getLayoutParams().width, scrollView.getLayoutParams().height};

        deadZoneLeft.setVisibility(View.INVISIBLE);
        deadZoneRight.setVisibility(View.INVISIBLE);
        cursorImage.setVisibility(View.INVISIBLE);
        cursorImage.setAlpha(0);
        scrollView.setHorizontalScrollBarEnabled(false);
        Bitmap bitmap = drawToBitmap(scrollView, fakeScrollViewWidthLayout.getLayoutParams().width, (int) (deadZoneLeft.getLayoutParams().height * bandScaling));
        if (bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (fakeScrollViewWidthLayout.getLayoutParams().width / bandScaling), deadZoneLeft.getLayoutParams().height, false);
            if (bitmap != null) {
                DigiloomConfig.saveBitmapToFile(bitmap, "preview.png");
            }
        }

        scrollView.layout(oldScrollViewSize[0], oldScrollViewSize[1], oldScrollViewSize[2], oldScrollViewSize[1] + oldScrollViewSize[3]);
    }

    /**
     * Applies the chosen vertical line as the rope band's mask and shows its thumbnail and name on
     * shutter 1.
     */
    private void setVerticalMaskLineImg() {
        if (verticalLineId != -1) {
            Lines line = DataManager.getInstance().getLineByItemID(verticalLineId);
            ropeBand.setMaskImage(line.getResId());
            layoutShutterImgView[1].setBackgroundResource(line.getThumbnailResId());
            layoutShutterTxtView[1].setText(line.getLineName(getFragmentActivity()));
        }
    }

    /**
     * Records the horizontal line's mask as mImageSource and updates shutter 0; icons change only
     * when mImageSource reaches PatternMaskCreator, as in changeAddedPatterns and preloadThemeKit.
     */
    private void setHorizontalMaskLineImg() {
        if (horizontalLineId != -1) {
            Lines line = DataManager.getInstance().getLineByItemID(horizontalLineId);
            mImageSource = line.getResId();
            layoutShutterImgView[0].setBackgroundResource(line.getThumbnailResId());
            layoutShutterTxtView[0].setText(line.getLineName(getFragmentActivity()));
        }
    }

    /**
     * Read by preloadThemeKit, so it must be set before the delayed setup runs.
     */
    public void setResumeToMakePage(boolean resumeToMakePage) {
        isResumeToMakePage = resumeToMakePage;
    }

    public void setResumeBandStopPositon(int resumeBandStopPositon) {
        this.resumeBandStopPositon = resumeBandStopPositon;
    }

    /**
     * Base for both saved file names; also copied into themeFileName when the view is built.
     */
    public void setFileNamePrefix(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }

    @Override
    public void digiloomDidReceiveBandDataCompleted(DigiloomRobot digiloomRobot) {
        switch (sendBandDataStatus) {
            case SendBandDataHeader:
                sendBandDataStatus = SendBandDataStatus.SendBandDataJson;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendFileToDigiloom(bandDataFileString);
                break;
            case SendBandDataJson:
                getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MakeDigibandFragment makeDigibandFragment = new MakeDigibandFragment();

                        makeDigibandFragment.initMakeDigibandFragmentValues(bandDataArray, new int[]{verticalLineId, horizontalLineId}, lineWidth, spaceLeftView.getLayoutParams().width,
                                affterFirstIconLineIndex, resumeBandStopPositon, endIconLineIndex, fileNamePrefix + ".json", 3 * DigiloomApplication.SCREEN_HEIGHT / SAMPLING_SCREEN_HEIGHT, spaceRightView.getWidth());

                        FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                        FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), makeDigibandFragment, R.id.view_id_content, false);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * The one-second setup task built in onCreateView; null once it has run.
     */
    Runnable hideAndShowTopBarRunnable = null;

    @Override
    public void didScalingTheView(float distance) {
        currentBandScrollViewScalingRatio += (distance - 1.0F) * 50.0F / 50.0F;
        currentBandScrollViewScalingRatio = (float) Math.min(1.0, Math.max(0.7, currentBandScrollViewScalingRatio));
        Log.d("PatternViewFragment", "Scale : " + distance);
        scalingTheViewWithRatio(currentBandScrollViewScalingRatio);
    }

    /**
     * Zooms the band with scale transforms on scrollRelativeLayout, pivoting at the left edge.
     * Transforms do not change layout size, so fakeScrollViewWidthLayout is removed, resized to
     * the scaled width of spacers plus band, and added back to give the scroll view the matching
     * range. Example: screen height 1600 and ratio 0.8 give bandScaling 2.4; a band height of 300
     * moves the content down (300 - 240) / 2 = 30 px to keep it centred.
     */
    private void scalingTheViewWithRatio(float ratio) {
        scrollRelativeLayout.removeView(fakeScrollViewWidthLayout);
        int scaledBandHeight = Math.max(scale * 130, DigiloomApplication.SCREEN_HEIGHT * 5 / 18);
        bandScaling = 3 * DigiloomApplication.SCREEN_HEIGHT / SAMPLING_SCREEN_HEIGHT * ratio;
        scrollRelativeLayout.setPivotX(0.0f);

        int fakeScrollViewWidthValue = (int) ((spaceLeftView.getLayoutParams().width + spaceRightView.getLayoutParams().width + (int) (DigiloomConfig.BAND_ACTUAL_WIDTH_LINE * scale * DigiloomConfig.PATTERN_PX_WIDTH)) * bandScaling);
        fakeScrollViewWidthLayout.getLayoutParams().width = fakeScrollViewWidthValue;

        scrollRelativeLayout.setScaleX(bandScaling);
        scrollRelativeLayout.setScaleY(bandScaling);
        scrollRelativeLayout.setY((scaledBandHeight - scaledBandHeight * ratio) / 2.0F);
        scrollRelativeLayout.addView(fakeScrollViewWidthLayout);
        scrollRelativeLayout.invalidate();
    }

    /**
     * How the design was opened: a fresh band, a saved custom band, or a theme kit.
     */
    public enum BandType {NewCustomBand, LoadCustomBand, LoadThemeKit,}
}
