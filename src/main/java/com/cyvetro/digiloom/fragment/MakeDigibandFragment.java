/*
 * Drives the weaving screen for one band. It shows a preview bitmap of the band twice: large
 * inside a pinch scroll view and small as a thumbnail. Each copy has a guide pin over the current
 * stop position, and the large one is shaded to the right of the pin.
 * initMakeDigibandFragmentValues must supply the pattern bytes, geometry and stop positions before
 * the view is built, because onCreateView, onViewCreated, loadPreview and setupCoach all read
 * them. Robot callbacks report button presses, motor jams and stop positions; stops move the pins,
 * update the shading and feed CoachMarkController, which picks tips from persisted counters. A
 * change of orientation replaces this fragment with a fresh instance carrying the same state.
 */
package com.cyvetro.digiloom.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.qwerjk.better_text.MagicTextView;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotConstant;
import com.cyvetro.digiloom.DigiloomApplication;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.data.Lines;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.model.VideoTutorial;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.DigiloomGameStatistics;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.digiloom.utils.DimmableButton;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.LangUtils;
import com.cyvetro.digiloom.utils.PinchScrollView;
import com.cyvetro.digiloom.utils.PlistReader;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.VideoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Extends DigiloomRobotBaseFragment, which supplies the robot callbacks overridden below, the
 * layout chosen through setLayoutId and the view field that loadPreview reads.
 */
public class MakeDigibandFragment extends DigiloomRobotBaseFragment implements View.OnClickListener {

    // FOR COACHMARK VIDEO
    private enum CoachMarkType {
        /**
         * Some constants share a case in updateCoachMarkView: ArmsUp with ArmsDown, and
         * StringsNotWellAlign with TipsBestResult. PressBackButton, SpeedUpLine and CoachMarkCount
         * have no case, so passing them shows nothing.
         */
        CoachMarkHowToSetup, // Coach Mark 1
        CoachMarkArmsUp, // Arms Up
        CoachMarkArmsDown, // Arms Down
        CoachMarkStringsNotWellAlign, // not well align
        CoachMarkTipsBestResult, //Coach Mark 5,6
        CoachMarkPressBackButton, // to pattern view
        CoachMarkSpeedUpLine, // speed up
        CoachMarkHowToFinish,
        CoachMarkRewardAfterNDigibands, //reward after create complete n digibands
        CoachMarkBasicWeave, //basic weaving guide
        CoachMarkCount;


        /**
         * Returns the ordinal, from 0 for CoachMarkHowToSetup up to 10 for CoachMarkCount.
         * updateCoachMarkView turns it back with values()[type], so any int outside 0..10 throws
         * ArrayIndexOutOfBoundsException there.
         */
        public int getValue() {
            return ordinal();
        }
    }

    // java General
    private Handler handler;
    LayoutInflater inflater;
    ViewGroup container;
    /**
     * Orientation read from the resources in onCreateView. onViewCreated rotates the previews when
     * it is portrait, and onConfigurationChanged rebuilds the fragment only when the new
     * orientation differs from it.
     */
    int orientation;
    /**
     * Set through setResumeBand. The resume popup in onCreateView needs both this and
     * isShownResumeBandPopup to be true, and pressing OK clears only the second.
     */
    boolean isResumeBand = false;
    boolean isShownResumeBandPopup = false;
    // UI Element
    private RelativeLayout popupLayout;
    private DimmableButton popupYesBtn;
    private DimmableButton popupNoBtn;
    private ViewGroup icons;
    private int[][] iconList = new int[13][];
    // Board Config
    public float clipOffset = 20.0f;
    /**
     * Right margin in unscaled preview pixels, kept out of the width of the shaded area.
     */
    public int clipOffsetRight;
    /**
     * Width of one line step in unscaled pixels. Each stop position moves the pin by this amount
     * times the scale, e.g. 6.3 at scale 1.5 gives 9.45 pixels.
     */
    public float lineWidth = 6.3f;
    /**
     * Item IDs of the two shutter lines: index 0 feeds the vertical views and 1 the horizontal
     * views in the id arrays below. initShutterInfo turns -1 into 0 in place.
     */
    public int[] selectedShutterIconIdx = new int[2];
    /**
     * Position that moveGuidePrevPosition must equal for the strings-alignment or best-result tip
     * to appear.
     */
    public int afterFirstIconIndex;
    /**
     * Pattern bytes sent to the robot with the band header in setupCoach. The arms coach check
     * reads the byte at moveGuidePrevPosition and reacts only to 255 and 0.
     */
    public byte[] patternDataArr;
    /**
     * Stop position of the guide pin. 0 means weaving has not started, and the start popup then
     * switches it to 3 and enters install mode. It is changed by the next and back buttons, the
     * popup and moveGuideTrack.
     */
    private int currentStopPosition;
    /**
     * Stop position that triggers the repeat popup in didReceiveButtonCallback. The finish and
     * reward coach marks compare moveGuidePrevPosition with one less than this value.
     */
    private int endDataIndex;
    /**
     * Pattern source used by backPatternViewFragment. A name starting with "ud" is read as a plist
     * from external storage, any other as a theme; null makes that method do nothing.
     */
    private String jsonFileName;
    private DimmableButton btnInstallMode;


    /**
     * The four id arrays are indexed like selectedShutterIconIdx, so slot 0 holds the vertical
     * views and slot 1 the horizontal ones. The popup and the main layout each show both shutters.
     */
    private int[] popupShutterImgViewIdList = {
            R.id.makedigiloom_popup_vertical_shutterImgView,
            R.id.makedigiloom_popup_horizontal_shutterImgView};
    private int[] popupShutterTxtViewIdList = {
            R.id.makedigiloom_popup_vertical_shutteTextView,
            R.id.makedigiloom_popup_horizontal_shutteTextView};
    private int[] layoutShutterImgViewIdList = {
            R.id.makedigiloom_vertical_shutterImgView,
            R.id.makedigiloom_horizontal_shutterImgView};
    private int[] layoutShutterTxtViewIdList = {
            R.id.makedigiloom_vertical_shutterTextView,
            R.id.makedigiloom_horizontal_shutterTextView};
    /**
     * Two-slot view arrays filled by initShutterInfo from the id arrays above.
     */
    private ImageView[] popupShutterImgView = new ImageView[2];
    private MagicTextView[] popupShutterTxtView = new MagicTextView[2];
    private ImageView[] layoutShutterImgView = new ImageView[2];
    private MagicTextView[] layoutShutterTxtView = new MagicTextView[2];

    // Preview
    private PinchScrollView bandScrollView;
    private RelativeLayout layoutBand;
    private ImageView largeImgPreview;
    private ImageView smallImgPreview;
    private RelativeLayout smallPreviewLayout;
    private RelativeLayout blackAlphaLayout;
    /**
     * Created in loadPreview: the large one moves over layoutBand and the small one over
     * smallPreviewLayout. Both must exist before any moveToPin or updateBlackAlphaLayout call.
     */
    private PinController largePinController, smallPinController;
    /**
     * Size of preview.png in unscaled pixels, set in loadPreview and reused when the shading width
     * is recomputed.
     */
    private int bandWidth = 0, bandHeight = 0;
    /**
     * Replaced by the _pmWidth argument of initMakeDigibandFragmentValues, and SMALL_PREVIEW_SCALE
     * then becomes a third of it, e.g. 1.5 and 0.5.
     */
    private float LARGE_PREVIEW_SCALE = 1.5f;
    private float SMALL_PREVIEW_SCALE = 0.5f;
    private String bandPlist;

    // Client Move guide
    private int moveGuidePrevPosition = 0;

    private boolean isInstallationPrinterFinish = false;

    // Coach mark
    private CoachMarkController mCoachMarkController;

    /**
     * Receives the Lines found for each shutter during initShutterInfo. An ID without a Lines adds
     * nothing, so each call adds zero to two entries.
     */
    private ArrayList<Lines> lineObjcet = new ArrayList<>();
    /**
     * Becomes true once the install-mode motor-stopped callback reports position 127; after that,
     * a left press at 127 ends installation.
     */
    private boolean isLastInstallPin;
    /**
     * One-way latch, read and set only through the synchronized getAndSetIsBackToPattern.
     */
    private boolean isBackToPatternview = false;
    /**
     * False hides the start popup. It turns false when Yes is pressed or setNotShowPopup is
     * called, and onConfigurationChanged passes it on to the next instance.
     */
    private boolean isShowPopup =true;

    /**
     * Called by onConfigurationChanged with the new orientation to request the matching sensor
     * orientation. The request is made only if getFragmentActivity is non-null at construction;
     * the layout is set either way.
     */
    public MakeDigibandFragment(int orientation) {


        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(getFragmentActivity()!=null) {
                getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            }
        }else {
            if(getFragmentActivity()!=null) {
                getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        setLayoutId(R.layout.fragment_make_digiloom);

    }

    /**
     * Default constructor; the caller must still call initMakeDigibandFragmentValues before the
     * view is created.
     */
    public MakeDigibandFragment() {
        setLayoutId(R.layout.fragment_make_digiloom);
    }

    /**
     * Stores the arguments without checks. The two arrays are kept by reference, so
     * initShutterInfo's replacement of -1 writes into the caller's array too. _pmWidth becomes the
     * large preview scale and a third of it the small scale, e.g. 1.8 gives 0.6.
     */
    public void initMakeDigibandFragmentValues(byte[] _patternDataArr, int[] _selectedShutterIconIdx, float _lineWidth, float _clipOffset, int _afterFirstIconIndex, int _currentStopPosition, int _endDataIndex, String _jsonFileName, float _pmWidth, int _clipOffsetRight) {
        this.patternDataArr = _patternDataArr;
        this.selectedShutterIconIdx = _selectedShutterIconIdx;
        this.lineWidth = _lineWidth;
        this.clipOffset = _clipOffset;
        this.clipOffsetRight = _clipOffsetRight;
        this.afterFirstIconIndex = _afterFirstIconIndex;
        this.jsonFileName = _jsonFileName;
        this.currentStopPosition = _currentStopPosition;
        this.endDataIndex = _endDataIndex;
        this.LARGE_PREVIEW_SCALE = _pmWidth;
        this.SMALL_PREVIEW_SCALE = _pmWidth / 3;
        Log.d("MakeDigiBandFragment", "init : "  + currentStopPosition);
    }

    /**
     * Returns null without a container, so none of the fields below get set. Otherwise it binds
     * views, wires the buttons and creates CoachMarkController, which onViewCreated needs for
     * setupCoach right after this returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        icons = (ViewGroup) view.findViewById(R.id.icons);
        bandScrollView = (PinchScrollView) view.findViewById(R.id.scroll_band);
        layoutBand = (RelativeLayout) view.findViewById(R.id.layout_band);
        largeImgPreview = (ImageView) view.findViewById(R.id.large_imgPreview);
        smallImgPreview = (ImageView) view.findViewById(R.id.img_preview);
        smallPreviewLayout = (RelativeLayout) view.findViewById(R.id.smallPreview_Layout);

        Button nextBtn = (Button) view.findViewById(R.id.makedigiloom_next);
        Button backBtn = (Button) view.findViewById(R.id.makedigiloom_back);
        // Moves the stop position by one, and both pins and the shading follow. The robot is not
        // sent the new position.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentStopPosition +=1;
                largePinController.moveToPin(currentStopPosition);
                smallPinController.moveToPin(currentStopPosition);
                updateBlackAlphaLayout();
            }
        });
        // Mirror of the next button, one step back. moveToPin accepts 0 or negative values, which
        // place the pin left of the first line.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentStopPosition -=1;
                largePinController.moveToPin(currentStopPosition);
                smallPinController.moveToPin(currentStopPosition);
                updateBlackAlphaLayout();
            }
        });
        this.inflater = inflater;
        this.container = container;
        orientation = getActivity().getResources().getConfiguration().orientation;
        // Created here on the main thread; setupCoach uses it for the one-second delayed send.
        handler = new Handler();

        btnInstallMode = (DimmableButton) view.findViewById(R.id.btn_install_mode);
        btnInstallMode.setOnClickListener(this);

        popupLayout = (RelativeLayout) view.findViewById(R.id.makedigiloom_popupLayout);
        // When a previous instance already answered the popup, the rebuilt view starts without it.
        if (!isShowPopup) {
            popupLayout.setVisibility(View.GONE);
        }
        popupYesBtn = (DimmableButton) view.findViewById(R.id.makedigiloom_yesBtn);
        // Yes starts or resumes weaving; with no robot player it only hides the popup. At stop 0
        // the position becomes 3: it is sent as the start, the pins move to 3 and the robot enters
        // install mode. Any other stop is sent as is. setupCoach then runs with the updated
        // position, so after a fresh start it takes its resume branch.
        popupYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CONFIRM);
                        // Cleared here so that a rebuild after rotation skips the popup.
                        isShowPopup =false;
                        if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
                            Log.d("MakeDigiBandFragment", "popupYesBtn : "
                                    + currentStopPosition);
                            // if macro program stop (robot install movement)
                            if (currentStopPosition == 0) {
                                // Example: a fresh band at 0 jumps to 3, so the pin sits three
                                // line widths right of its start position.
                                currentStopPosition = 3;
                                DigiloomPlayer.getInstance().getPlayerDigiloom().sendBandDataStartPosition(currentStopPosition);
                                largePinController.moveToPin(currentStopPosition);
                                smallPinController.moveToPin(currentStopPosition);
                                updateBlackAlphaLayout();

                                DigiloomPlayer.getInstance().getPlayerDigiloom().digiloomGotoInstallMode();
                                isInstallationPrinterFinish = false;
                            }
                            //  if machine stop half way
                            else {
                                DigiloomPlayer.getInstance().getPlayerDigiloom().sendBandDataStartPosition(currentStopPosition);
                                largePinController.moveToPin(currentStopPosition);
                                smallPinController.moveToPin(currentStopPosition);
                                updateBlackAlphaLayout();
                                isInstallationPrinterFinish = true;
                            }
                            popupLayout.setVisibility(View.GONE);
                            setupCoach();

                        } else {
                            popupLayout.setVisibility(View.GONE);
                        }
                    }
                });

            }
        });

        popupNoBtn = (DimmableButton) view.findViewById(R.id.makedigiloom_noBtn);
        // No leaves weaving and returns to the pattern view after the click sound.
        popupNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backPatternViewFragment();
                    }
                });
            }
        });
        initShutterInfo(view);

        mCoachMarkController = new CoachMarkController(view);

        setTopBarBackImage(true);
        // Shown only after setResumeBand and until OK is pressed. OK clears
        // isShownResumeBandPopup, which onConfigurationChanged copies to the next instance.
        if ((isResumeBand) && (isShownResumeBandPopup)) {
            PopupDialogUtil.getInstance().showInfoPopup(getFragmentManager(), R.string.popup_resume_content,
                    new PopupDialog.PopupDialogListener() {
                        @Override
                        public void popupDialogOkPress(PopupDialog popup) {
                            isShownResumeBandPopup = false;
                        }

                        @Override
                        public void popupDialogYesPress(PopupDialog popup) {

                        }

                        @Override
                        public void popupDialogNoPress(PopupDialog popup) {
                        }

                        @Override
                        public void popupDialogWhatIsThisPress(PopupDialog popup) {
                        }
                    });
        }


        return view;
    }

    /**
     * Order matters: setupCoach only talks to the robot and the coach view, loadPreview then
     * creates the pin controllers, and only after that may moveToPin and updateBlackAlphaLayout
     * run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupCoach();
        loadPreview();
        Log.d("MakeDigibandFragment", "currentStopPosition=" + currentStopPosition);
        // A position above 0 means the band is resumed, so the start popup is skipped and the
        // robot and pins are set to that position directly.
        if (currentStopPosition>0) {
            popupLayout.setVisibility(View.GONE);
            // Without a robot player only the on-screen pins and shading move.
            if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null)
                DigiloomPlayer.getInstance().getPlayerDigiloom().sendBandDataStartPosition(currentStopPosition);
            largePinController.moveToPin(currentStopPosition);
            smallPinController.moveToPin(currentStopPosition);
            updateBlackAlphaLayout();
            isInstallationPrinterFinish = true;
        }


        // In portrait the scroll view is rotated -90 degrees around its bottom-left corner so the
        // band runs upward. The custom width is the screen height minus size.x*100/550 in integer
        // math, e.g. 1080 by 1920 gives 1920 - 196 = 1724.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Display display =  getFragmentActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            bandScrollView.setPivotX(0);
            bandScrollView.setPivotY(bandScrollView.getLayoutParams().height);
            bandScrollView.setRotation(-90f);
            bandScrollView.setEnableCustomWidth(true);
            bandScrollView.setScrollViewWidth(size.y - (size.x*100/550));
            bandScrollView.requestLayout();

            // The thumbnail is placed so its right edge sits at half of SCREEN_HEIGHT, then
            // rotated -90 degrees about its bottom-right corner.
            smallPreviewLayout.setX(DigiloomApplication.SCREEN_HEIGHT /2 - smallPreviewLayout.getLayoutParams().width);
            smallPreviewLayout.setPivotX(smallPreviewLayout.getLayoutParams().width);
            smallPreviewLayout.setPivotY(smallPreviewLayout.getLayoutParams().height);
            smallPreviewLayout.setRotation(-90);


        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * When FragmentHelper holds a single fragment, the orientation lock is released.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (FragmentHelper.fragments.size() == 1) {
            if(getFragmentActivity() != null) {
                getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * After the base action, the screen is locked to sensor landscape.
     */
    @Override
    public void topBarAction() {
        super.topBarAction();
        if(getFragmentActivity() != null) {
            getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Also arms the resume popup, so isShownResumeBandPopup becomes true even when false is
     * passed.
     */
    public void setResumeBand(boolean _isResumeBand) {
        isResumeBand = _isResumeBand;
        isShownResumeBandPopup = true;
    }

    /**
     * Lets onConfigurationChanged carry the popup state into the rebuilt fragment.
     */
    public void setShownResumeBandPopup(boolean _isShownResumeBandPopup) {
        isShownResumeBandPopup = _isShownResumeBandPopup;
    }

    /**
     * Synchronized latch: true sets the flag for good and false only reads it.
     * backPatternViewFragment sets it, and onConfigurationChanged reads it so a rotation while
     * leaving does not create another instance of this fragment.
     */
    public synchronized boolean getAndSetIsBackToPattern(boolean bSet) {
        if (bSet)
            isBackToPatternview = true;

        return isBackToPatternview;
    }

    /**
     * Does nothing when jsonFileName is null. Otherwise it loads the theme data into DataManager
     * and builds a PatternViewFragment with the band type and the name without ".json", e.g.
     * "ud3.json" gives prefix "ud3". It then clears overlay and content, shows the pattern view
     * and locks landscape.
     */
    private void backPatternViewFragment() {
        if (jsonFileName != null) {
            getAndSetIsBackToPattern(true);
            PatternViewFragment patternViewFragment = new PatternViewFragment();
            // Names starting with "ud" are custom bands read from external storage; the rest are
            // theme kits loaded by name.
            if (jsonFileName.startsWith("ud")) {
                Dict info = PlistReader.loadPlistFromExternalStorage(jsonFileName);
                DataManager.getInstance().setThemeDict(info);
                patternViewFragment.setBandType(PatternViewFragment.BandType.LoadCustomBand);
                patternViewFragment.setFileNamePrefix(jsonFileName.replace(".json", ""));
            } else {
                DataManager.getInstance().loadThemeByName(getContext(), jsonFileName);
                patternViewFragment.setBandType(PatternViewFragment.BandType.LoadThemeKit);
                patternViewFragment.setFileNamePrefix(jsonFileName.replace(".json", ""));
            }

            FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
            FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
            FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), patternViewFragment, R.id.view_id_content, false);
            getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * For each of the two shutters, looks up the Lines by item ID and shows its thumbnail and name
     * in both the popup and the main layout. A missing Lines leaves the flat black icon and an
     * empty name, and -1 is treated as ID 0.
     */
    public void initShutterInfo(View view) {
        for (int i = 0; i < 2; i++) {
            if (this.selectedShutterIconIdx[i] == -1) {
                this.selectedShutterIconIdx[i] = 0;
            }

            int resId = R.drawable.icon_color_flat_black;
            String name = "";

            Lines lines = DataManager.getInstance().getLineByItemID(selectedShutterIconIdx[i]);
            if (lines != null) {
                lineObjcet.add(lines);

                resId = lines.getThumbnailResId();
                name = lines.getLineName(getActivity());
            }
            this.popupShutterImgView[i] = (ImageView) view.findViewById(popupShutterImgViewIdList[i]);
            this.popupShutterImgView[i].setImageResource(resId);
            this.popupShutterTxtView[i] = (MagicTextView) view.findViewById(popupShutterTxtViewIdList[i]);
            this.popupShutterTxtView[i].setText(name);
            this.layoutShutterImgView[i] = (ImageView) view.findViewById(layoutShutterImgViewIdList[i]);
            this.layoutShutterImgView[i].setImageResource(resId);
            this.layoutShutterTxtView[i] = (MagicTextView) view.findViewById(layoutShutterTxtViewIdList[i]);
            this.layoutShutterTxtView[i].setText(name);
        }
    }

    /**
     * Reads preview.png and sizes everything from its pixel size: e.g. 600 by 200 at scales 1.5
     * and 0.5 gives a 900 by 300 band layout and scroll height, and a 300 by 100 thumbnail. It
     * then creates both PinControllers with the scaled margin and line width and places the
     * shading.
     */
    private void loadPreview() {
        Bitmap bitmap_preview = DigiloomConfig.getBitmapFromFile("preview.png");

        this.bandWidth = bitmap_preview.getWidth();
        this.bandHeight = bitmap_preview.getHeight();

        // Scale the bitmap to the correction scale
        smallImgPreview.setLayoutParams(new RelativeLayout.LayoutParams((int) (bitmap_preview.getWidth() * SMALL_PREVIEW_SCALE),
                (int) (bitmap_preview.getHeight() * SMALL_PREVIEW_SCALE)));
        smallImgPreview.setImageBitmap(bitmap_preview);

        largeImgPreview.setLayoutParams(new RelativeLayout.LayoutParams(
                (int) (bitmap_preview.getWidth() * LARGE_PREVIEW_SCALE), (int) (bitmap_preview.getHeight() * LARGE_PREVIEW_SCALE)));

        largeImgPreview.setImageBitmap(bitmap_preview);

        // The cast requires layoutBand to carry FrameLayout params, as set by its parent in the
        // layout.
        FrameLayout.LayoutParams bandLp = (FrameLayout.LayoutParams) this.layoutBand.getLayoutParams();
        bandLp.width = (int) (this.bandWidth * LARGE_PREVIEW_SCALE);
        bandLp.height = (int) (this.bandHeight * LARGE_PREVIEW_SCALE);

        this.layoutBand.setLayoutParams(bandLp);
        this.bandScrollView.getLayoutParams().height = bandLp.height;

        this.smallPreviewLayout.getLayoutParams().width = (int) (this.bandWidth * SMALL_PREVIEW_SCALE);
        this.smallPreviewLayout.getLayoutParams().height = (int) (this.bandHeight * SMALL_PREVIEW_SCALE);


        largePinController = new PinController(this.layoutBand, (int) (bitmap_preview.getHeight() * LARGE_PREVIEW_SCALE), clipOffset
                * LARGE_PREVIEW_SCALE, lineWidth * LARGE_PREVIEW_SCALE);

        smallPinController = new PinController(this.smallPreviewLayout, (int) (bitmap_preview.getHeight() * SMALL_PREVIEW_SCALE),
                clipOffset * SMALL_PREVIEW_SCALE, lineWidth * SMALL_PREVIEW_SCALE);

        blackAlphaLayout = (RelativeLayout) view.findViewById(R.id.band_black_alpha_layout);
        // The shading starts right after the pin and spans 64% of the band height, centered
        // vertically: at height 300 it is 192 tall at y 54. Later updates through
        // updateBlackAlphaLayout change only its width and x.
        RelativeLayout.LayoutParams blackWnd_lp = (RelativeLayout.LayoutParams) blackAlphaLayout.getLayoutParams();
        blackWnd_lp.width = (int) (this.bandWidth * LARGE_PREVIEW_SCALE - largePinController.getPinPositionX() + largePinController.getCalPinWidth() - clipOffsetRight
                * LARGE_PREVIEW_SCALE - clipOffset * LARGE_PREVIEW_SCALE);
        blackWnd_lp.height = (int) ((bitmap_preview.getHeight() * LARGE_PREVIEW_SCALE) * 0.64) ;
        blackAlphaLayout.setX((int) largePinController.getPinPositionX() + largePinController.getCalPinWidth());
        blackAlphaLayout.setY(((int) (bitmap_preview.getHeight() * LARGE_PREVIEW_SCALE) - blackWnd_lp.height)/ 2);
        blackAlphaLayout.setLayoutParams(blackWnd_lp);
    }

    private void scalePreview() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams bandLp = (FrameLayout.LayoutParams) layoutBand.getLayoutParams();
                bandLp.width = (int) (MakeDigibandFragment.this.bandWidth * LARGE_PREVIEW_SCALE);
                bandLp.height = (int) (MakeDigibandFragment.this.bandHeight * LARGE_PREVIEW_SCALE);
                layoutBand.setLayoutParams(bandLp);
                bandScrollView.getLayoutParams().height = bandLp.height;
                smallPreviewLayout.getLayoutParams().width = (int) (MakeDigibandFragment.this.bandWidth * SMALL_PREVIEW_SCALE);
                smallPreviewLayout.getLayoutParams().height = (int) (MakeDigibandFragment.this.bandHeight * SMALL_PREVIEW_SCALE);
            }
        });
    }

    // FOR ICON LIB
    private void preloadThemeKit(Dict themeDict, ViewGroup icons) {
        Dict[] patternIcons = PlistReader.getSubRoot(themeDict, "PatternIcon");
        if (patternIcons != null) {
            for (Dict patternIcon : patternIcons) {
                int iconId = patternIcon.getConfigurationInteger("IconID").getValue();
                int posX = patternIcon.getConfigurationInteger("PositionX").getValue();

                String iconName = DataManager.getInstance().getIconNameById(iconId).replace("@3x.png", "").toLowerCase();
                if (iconName != null) {
                    int imageResourceId = DigiloomConfig.getInstance().getResourceIdFromName(getActivity(), iconName, "drawable");
                    ImageView icon = new ImageView(getActivity());
                    icon.setImageResource(imageResourceId);
                    icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    icons.addView(icon);
                }
            }
        }
    }

    private int[] getImageDataById(int id) {
        int[] position = new int[2];
        int groupPosition = 0;
        for (int[] iconGroup : iconList) {
            int childPosition = 0;
            for (int _id : iconGroup) {
                if (_id == id) {
                    position[0] = groupPosition;
                    position[1] = childPosition;
                    return position;
                }
                childPosition += 1;
            }
            groupPosition += 1;
        }
        return position;
    }
    // END FOR ICON LIB

    private void insertPattern(int groupPosition, int childPosition, int x) {
        Log.i("insertPattern", "groupIndex =" + groupPosition + "position =" + childPosition + "dropX =" +
                x);
    }

    /**
     * Nothing happens without a robot player. At stop 0 it sends start position 0 and the band
     * header with patternDataArr, schedules sendDataToDigiloom after 1000 ms and shows the setup
     * tip. Otherwise it shows the basic-weave tip only at stop 1, then calls toast and
     * setGuideTrack.
     */
    private void setupCoach(){
        if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
            // if weaving starts from the beginning
            if (this.currentStopPosition == 0) {
                DigiloomPlayer.getInstance().getPlayerDigiloom().sendBandDataStartPosition(0);
                DigiloomPlayer.getInstance().getPlayerDigiloom().sendBandDataHeader(DigiloomRobotConstant.kDigiloomBandDataType.kDigiloomBandDataTypeBand, this.patternDataArr);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendDataToDigiloom();
                    }
                }, 1000);

                mCoachMarkController.updateCoachMarkView(CoachMarkType.CoachMarkHowToSetup.getValue());

            }
            // if weaving start from half way
            else {
                if (this.currentStopPosition == 1){
                    mCoachMarkController.updateCoachMarkView(CoachMarkType.CoachMarkBasicWeave.getValue());
                }
                Log.d("", String.format("last stop position %d", this.currentStopPosition));
                toast(getResources().getString(R.string.popup_resume_title));
                setGuideTrack();
            }
        }

    }

    private void sendDataToDigiloom(){
        DigiloomPlayer.getInstance().getPlayerDigiloom();
    }

    /**
     * Runs on the UI thread, so currentStopPosition changes only when the runnable executes. It
     * moves only the large pin, runs the arms and alignment coach checks (which read
     * moveGuidePrevPosition) and refreshes the shading; isNext is only logged.
     */
    private void moveGuideTrack(final boolean isNext, final int position) {
        getFragmentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentStopPosition = position;
                largePinController.moveToPin(position);

                mCoachMarkController.updateCoachMarkView(CoachMarkType.CoachMarkArmsUp.getValue());
                mCoachMarkController.updateCoachMarkView(CoachMarkType.CoachMarkStringsNotWellAlign.getValue());
                updateBlackAlphaLayout();
            }
        });
        Log.d("", "moveGuideTrack isNext:" + isNext + " position:" + position);
    }

    /**
     * Needs no runOnUiThread of its own because PinController.updatePin posts the view change.
     */
    private void moveThumbnailTrack(int position) {

        smallPinController.moveToPin(position);
        Log.d("", "moveThumbnailTrack position:" + position);
    }

    /**
     * Left and right presses only record their position in moveGuidePrevPosition, and a motor jam
     * shows the jam popup. Any other type is handled as a stop at position: positions of 1 or more
     * move both pins, and reaching endDataIndex shows the repeat popup.
     */
    @Override
    public void didReceiveButtonCallback(final DigiloomRobot robot, int pressedType, int position) {
        Log.d("MakeDigibandFragment", "didReceiveButtonCallback pressedType:" + pressedType + " position:" + position);
        if (pressedType == DigiloomCommandValues.kDigiloomButtonPressed.kDigiloomButtonLeftPressed.getValue()) {

            moveGuidePrevPosition = position;

        } else if (pressedType == DigiloomCommandValues.kDigiloomButtonPressed.kDigiloomButtonRightPressed.getValue()) {
            moveGuidePrevPosition = position;
        } else if(pressedType == DigiloomCommandValues.kDigiloomButtonPressed.kDigiloomMotorJam.getValue()){
            PopupDialogUtil.getInstance().showInfoPopup(getFragmentManager(), R.string.popup_motor_jam_content,
                    new PopupDialog.PopupDialogListener() {
                        @Override
                        public void popupDialogOkPress(PopupDialog popup) {
                        }

                        @Override
                        public void popupDialogYesPress(PopupDialog popup) {

                        }

                        @Override
                        public void popupDialogNoPress(PopupDialog popup) {
                        }

                        @Override
                        public void popupDialogWhatIsThisPress(PopupDialog popup) {
                        }
                    });
            toast(getResources().getString(R.string.popup_motor_jam_title));
        }  else {
            Log.d("", String.format("stop position %d", position));
            // Both branches do the same work; only the isNext flag passed for logging differs.
            if (position >= 1) {
                if (position > moveGuidePrevPosition) {
                    moveGuideTrack(true, position);
                    moveThumbnailTrack(position);
                } else {
                    moveGuideTrack(false, position);
                    moveThumbnailTrack(position);
                }


                // Example: with endDataIndex 40 and the last button press at 39, a stop at 40
                // shows this popup, and OK shows the finish tip since 39 equals endDataIndex - 1.
                // If the last press was elsewhere, OK shows nothing.
                if (position == endDataIndex) {
                    PopupDialogUtil.getInstance().showInfoPopup(getFragmentManager(), R.string.popup_repeat_line_content,
                            new PopupDialog.PopupDialogListener() {
                                @Override
                                public void popupDialogOkPress(PopupDialog popup) {

                                    mCoachMarkController.updateCoachMarkView(CoachMarkType.CoachMarkHowToFinish.getValue());
                                }

                                @Override
                                public void popupDialogYesPress(PopupDialog popup) {
                                    isInstallationPrinterFinish = true;
                                }

                                @Override
                                public void popupDialogNoPress(PopupDialog popup) {
                                }

                                @Override
                                public void popupDialogWhatIsThisPress(PopupDialog popup) {
                                }
                            });
                    toast(getResources().getString(R.string.popup_repeat_line_title));
                }
            }
        }
    }

    /**
     * Install-mode callbacks. A stop at 127 sets isLastInstallPin. A later left press at 127 shows
     * the basic-weave tip and the install-finished popup, whose OK sends start position 3 and
     * moves both pins to 3. Right presses only log, and a jam shows the jam popup.
     */
    @Override
    public void didReceiveInstallModeButtonCallback(DigiloomRobot robot, int pressedType, final int position) {
        if (pressedType == DigiloomCommandValues.kDigiloomButtonPressed.kDigiloomButtonLeftPressed.getValue()) {
            // Both conditions are needed, so a left press at 127 before any stop there is ignored.
            if (isLastInstallPin && position == 127) {
                getFragmentActivity().runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        mCoachMarkController.updateCoachMarkView(CoachMarkType.CoachMarkBasicWeave.getValue());
                        PopupDialogUtil.getInstance().showInfoPopup(MakeDigibandFragment.this.getFragmentManager(), R.string.install_mode_finish,
                                new PopupDialog.PopupDialogListener() {
                                    @Override
                                    public void popupDialogOkPress(PopupDialog popup) {
                                        getFragmentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DigiloomPlayer.getInstance().getPlayerDigiloom().sendBandDataStartPosition(3);
                                                largePinController.moveToPin(3);
                                                smallPinController.moveToPin(3);
                                                updateBlackAlphaLayout();
                                            }
                                        });
                                    }

                                    @Override
                                    public void popupDialogYesPress(PopupDialog popup) {
                                        isInstallationPrinterFinish = true;
                                    }

                                    @Override
                                    public void popupDialogNoPress(PopupDialog popup) {
                                    }

                                    @Override
                                    public void popupDialogWhatIsThisPress(PopupDialog popup) {
                                    }
                                });

                    }
                });
                Log.d("", "kDigiloomButtonLeftPressed isLastInstallPin:" + isLastInstallPin + " position is 127");
            }
            Log.d("", "kDigiloomButtonLeftPressed isLastInstallPin:" + isLastInstallPin + " position:" + position);
        } else if (pressedType == DigiloomCommandValues.kDigiloomButtonPressed.kDigiloomButtonRightPressed.getValue()) {
            Log.d("", "kDigiloomButtonRightPressed isLastInstallPin:" + isLastInstallPin + " position:" + position);
        } else if(pressedType == DigiloomCommandValues.kDigiloomButtonPressed.kDigiloomMotorJam.getValue()){
            PopupDialogUtil.getInstance().showInfoPopup(getFragmentManager(), R.string.popup_motor_jam_content,
                    new PopupDialog.PopupDialogListener() {
                        @Override
                        public void popupDialogOkPress(PopupDialog popup) {
                        }

                        @Override
                        public void popupDialogYesPress(PopupDialog popup) {

                        }

                        @Override
                        public void popupDialogNoPress(PopupDialog popup) {
                        }

                        @Override
                        public void popupDialogWhatIsThisPress(PopupDialog popup) {
                        }
                    });
            Log.d("", "kDigiloomMotorJam isLastInstallPin:" + isLastInstallPin + " position:" + position);
        } else {
            if (position == 127) {
                isLastInstallPin = true;
            }
            Log.d("", "kDigiloomMotorStopped isLastInstallPin:" + isLastInstallPin + " position:" + position);
        }

    }

    // FOR TOP BAR
    @Override
    public void btnBackAction() {
        PopupDialogUtil.getInstance().showYesnoPopup(getFragmentManager(), R.string.popup_quit_createpage_content,
                new PopupDialog.PopupDialogListener() {

                    @Override
                    public void popupDialogYesPress(PopupDialog popup) {
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        getFragmentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                backPatternViewFragment();
                            }
                        });


                    }

                    @Override
                    public void popupDialogOkPress(PopupDialog popup) {
                    }

                    @Override
                    public void popupDialogNoPress(PopupDialog popup) {
                    }

                    @Override
                    public void popupDialogWhatIsThisPress(PopupDialog popup) {
                    }
                });
    }
    // END FOR TOP BAR

    // FOR BLE ROBOT
    // Regenerate mask image code
    private byte[] genMaskImageToCode(int groupInx, int childInx) {
        int resId = iconList[groupInx][childInx];
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);

        List<String> strList = new ArrayList<String>();
        byte[] byDat = new byte[8];
        String byteChar = "";

        for (int x = 0; x < bitmap.getWidth(); x++) {

            for (int y = 0; y < bitmap.getHeight(); y++) {

                int alpha = Color.alpha(bitmap.getPixel(x, y));

                // transparent pixel adds 0, otherwise 1
                if (alpha == 0)
                    strList.add("0");
                else
                    strList.add("1");

                if (alpha == 0)
                    byteChar = byteChar + "0";
                else
                    byteChar = byteChar + "1";

            }
            byte byteData = (byte) (Integer.parseInt(byteChar, 2) & 0xFF);
            byDat[x] = byteData;

        }
        return byDat;
    }
    // END FOR BLE ROBOT

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LangUtils.ApplyLangChanged(getContext());

        if (orientation != newConfig.orientation) {
            boolean bBackToPattern = getAndSetIsBackToPattern(false);
            if (!bBackToPattern) {

                MakeDigibandFragment makeDigibandFragment = new MakeDigibandFragment(newConfig.orientation);
                // LARGE_PREVIEW_SCALE goes in as _pmWidth, so the new instance derives the same
                // small scale.
                makeDigibandFragment.initMakeDigibandFragmentValues(this.patternDataArr, this.selectedShutterIconIdx,
                        this.lineWidth, this.clipOffset, this.afterFirstIconIndex, this.currentStopPosition,
                        this.endDataIndex, this.jsonFileName, this.LARGE_PREVIEW_SCALE, this.clipOffsetRight);
                if (!isShowPopup) {

                    makeDigibandFragment.setNotShowPopup();
                }
                makeDigibandFragment.setShownResumeBandPopup(isShownResumeBandPopup);
                FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), makeDigibandFragment, R.id.view_id_content, false);
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Called on the new instance by onConfigurationChanged when this one had already dismissed the
     * start popup.
     */
    public void setNotShowPopup(){
        isShowPopup = false;
    }

    /**
     * Keeps one guide-pin ImageView inside a parent layout and places it horizontally by line
     * index; positions are in the parent's scaled pixels.
     */
    class PinController {
        private RelativeLayout parentLayout;
        private ImageView pin;
        private float pinStartPosition;
        private float pinPositionX = 0.0f;
        private float mclipOffset;
        private float mLineWidth;
        private int calPinWidth;

        public PinController(RelativeLayout parentLayout, int pinHeight, float _clipOffset, float _LineWidth) {
            this.parentLayout = parentLayout;
            pin = new ImageView(getFragmentActivity());
            mclipOffset = _clipOffset;
            mLineWidth = _LineWidth;
            Bitmap origPinImage = BitmapFactory.decodeResource(getResources(), R.drawable.ui_icon_coach_guide);
            pin.setImageResource(R.drawable.ui_icon_coach_guide);
            calPinWidth = origPinImage.getWidth() * pinHeight / origPinImage.getHeight();
            pin.setLayoutParams(new RelativeLayout.LayoutParams(calPinWidth, pinHeight));
            this.parentLayout.addView(pin);
            // Example at scale 1.5 with clipOffset 20, lineWidth 6.3 and pin width 60: 30 + 4.725
            // - 30 - 9.45 = -4.725.
            pinStartPosition = _clipOffset + (mLineWidth / 2) - (calPinWidth / 2) - mLineWidth;
            pinPositionX = pinStartPosition;
            updatePin();
        }

        public void moveForward() {
            pinPositionX += mLineWidth;
            updatePin();
        }

        public void moveBackward() {
            if (pinPositionX > pinStartPosition) {
                pinPositionX -= mLineWidth;
                updatePin();
            }
        }

        /**
         * Absolute placement, not a step: pinStartPosition + pin * mLineWidth, e.g. -4.725 + 3 *
         * 9.45 = 23.625 for pin 3. The index is not clamped.
         */
        public void moveToPin(int pin) {
            pinPositionX = pinStartPosition + pin * mLineWidth;
            updatePin();
        }

        /**
         * Posts to the UI thread so robot callbacks can call it. The runnable reads pinPositionX
         * when it runs, so the latest value is applied.
         */
        private void updatePin() {
            getFragmentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pin.setX(pinPositionX);
                    Log.d("MakeDigibandFragment", "Move forward : " + pinPositionX);
                    parentLayout.invalidate();
                }
            });

        }

        /**
         * Read by the shading code, which starts the dark area right after the pin.
         */
        public float getPinPositionX() {
            return pinPositionX;
        }

        public int getCalPinWidth() {
            return calPinWidth;
        }
    }

    // --------------------------------------------------
    // --       FOR COACH MARK CALLBACK CONTROLLER		 --
    // --------------------------------------------------
    class CoachMarkController implements View.OnClickListener {
        private DimmableButton coachVideoBtn;
        private MagicTextView coachContentTextView;
        private MagicTextView coachContentLongTextView;
        private RelativeLayout msgBoxLayout;
        private DimmableButton showHideCoachBtn;
        /**
         * Video chosen by the latest tip; null means the tip has no video, and the video button
         * then does nothing.
         */
        String videoType = VideoTutorial.VIDEO_TYPE_HOW_TO_LOOM;

        /**
         * The message box is made visible only when the coachMark setting is true; otherwise it
         * keeps its layout visibility until the toggle button is used.
         */
        public CoachMarkController(View view) {
            coachVideoBtn = (DimmableButton) view.findViewById(R.id.coach_video_btn);
            coachVideoBtn.setOnClickListener(this);

            coachContentTextView = (MagicTextView) view.findViewById(R.id.coach_content);
            coachContentLongTextView = (MagicTextView) view.findViewById(R.id.coach_content_longtxt);
            msgBoxLayout = (RelativeLayout) view.findViewById(R.id.makedigiloom_tutMsgBox);
            if (Settings.getBoolean(MakeDigibandFragment.this.getContext(), "coachMark")) {
                msgBoxLayout.setVisibility(View.VISIBLE);
            }

            showHideCoachBtn = (DimmableButton) view.findViewById(R.id.btn_coach_btn);
            showHideCoachBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                            // Only GONE counts as hidden; VISIBLE or INVISIBLE both become GONE.
                            if (msgBoxLayout.getVisibility() == View.GONE) {
                                msgBoxLayout.setVisibility(View.VISIBLE);
                            } else {
                                msgBoxLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });

        }

        /**
         * Each case checks persisted counters or positions before showing a tip, and a tip that is
         * shown sets videoType. Types without a case do nothing.
         */
        public void updateCoachMarkView(int type) {
            final CoachMarkType coachType = CoachMarkType.values()[type];
            switch (coachType) {
                case CoachMarkHowToSetup: {
                    // The setup tip appears while its counter is below 10, so on the first ten
                    // calls. The basic-weave tip below follows the same rule with its own key.
                    int value = Settings.getInteger(getFragmentActivity(), "CoachMarkHowToSetupCount1");
                    if (value < 10) {
                        updateCoachMarkMsgBox(true, getString(R.string.coach_mark_1));
                        videoType = VideoTutorial.VIDEO_TYPE_COACH_HOW_TO_SETUP;
                        Settings.setInteger(getFragmentActivity(), "CoachMarkHowToSetupCount1", value + 1);
                    }
                    Log.d("", String.format("checkCoachMark %s type:%d", "CoachMarkHowToSetup", type));
                    break;
                }

                case CoachMarkBasicWeave:{
                    int value = Settings.getInteger(getFragmentActivity(), "CoachMarkBasicWeave1");
                    if (value < 10) {
                        updateCoachMarkMsgBox(true, getString(R.string.coach_mark_4));
                        videoType = VideoTutorial.VIDEO_TYPE_COACH_HOW_TO_WEAVE;
                        Settings.setInteger(getActivity(), "CoachMarkBasicWeave1", value + 1);
                    }
                    Log.d("", String.format("checkCoachMark %s type:%d", "CoachMarkBasicWeave", type));
                    break;
                }



                case CoachMarkArmsUp:
                case CoachMarkArmsDown: {
                    // The byte at the last button position decides: 255 counts an arms-up event, 0
                    // an arms-down event, and other values nothing. A tip shows when its counter
                    // reaches 4, and its boolean then stops further counting, so each tip appears
                    // once.
                    if (patternDataArr.length > moveGuidePrevPosition) {
                        int data = patternDataArr[moveGuidePrevPosition] & 0xFF;
                        if (data == 255) {
                            if (!Settings.getBoolean(getActivity(), "CoachMarkArmsUp", false)) {
                                int value = Settings.getInteger(getActivity(), "CoachMarkArmsUpCount") + 1;
                                Settings.setInteger(getActivity(), "CoachMarkArmsUpCount", value);
                                if (value >= 4) {
                                    updateCoachMarkMsgBox(false, getString(R.string.coach_mark_2));
                                    videoType = null;
                                    Settings.setBoolean(getActivity(), "CoachMarkArmsUp", true);
                                }

                            }
                        } else if (data == 0) {
                            if (!Settings.getBoolean(getActivity(), "CoachMarkArmsDown", false)) {
                                int value = Settings.getInteger(getActivity(), "CoachMarkArmsDownCount") + 1;
                                Settings.setInteger(getActivity(), "CoachMarkArmsDownCount", value);
                                if (value >= 4) {
                                    updateCoachMarkMsgBox(false, getString(R.string.coach_mark_3));
                                    videoType = null;
                                    Settings.setBoolean(getActivity(), "CoachMarkArmsDown", true);
                                }
                            }
                        }
                    }
                    Log.d("", String.format("checkCoachMark %s type:%d", "CoachMarkArmsUp", type));
                    break;
                }

                case CoachMarkStringsNotWellAlign:
                case CoachMarkTipsBestResult: {
                    // Only at afterFirstIconIndex. nextInt() can be negative, so the remainder
                    // ranges over -99..99 and the first branch is taken about three times in four.
                    if(moveGuidePrevPosition == afterFirstIconIndex){
                        Random r = new Random();
                        if (r.nextInt()%100 < 50) {
                            updateCoachMarkMsgBox(true,getString(R.string.coach_mark_6));
                            videoType = VideoTutorial.VIDEO_TYPE_COACH_TIPS_BEST_RESULT;
                        }else{
                            updateCoachMarkMsgBox(true,getString(R.string.coach_mark_5));
                            videoType = VideoTutorial.VIDEO_TYPE_COACH_DO_DONT;
                        }
                    }
                    Log.d("", String.format("checkCoachMark %s type:%d", "CoachMarkStringsNotWellAlign", type));
                    break;
                }

                // Fires when the last button press was one before endDataIndex; it plays the
                // congratulations sound and logs the finish statistic.
                case CoachMarkHowToFinish: {
                    if (moveGuidePrevPosition  == endDataIndex-1) {
                        SimpleAudioPlayer.getInstance().playAudio(R.raw.mobile_app_congratulations);
                        updateCoachMarkMsgBox(true,getString(R.string.coach_mark_9));
                        videoType = VideoTutorial.VIDEO_TYPE_COACH_FINISHUP;

                        DigiloomGameStatistics.getInstance().logGameStat("Finish Digiband", null);

                    }
                    Log.d("", String.format("checkCoachMark %s type:%d", "CoachMarkHowToFinish", type));
                    break;
                }
                // Counts finished bands in settings. The third gets a long text without video and
                // the sixth the reuse video. Any other count shows the channel tip about three
                // times in four, by the same remainder rule as above.
                case CoachMarkRewardAfterNDigibands: {
                    if (moveGuidePrevPosition  == endDataIndex-1) {
                        int value = Settings.getInteger(getActivity(), "CoachMarkRewardAfterNDigibandsCount") + 1;
                        Settings.setInteger(getActivity(), "CoachMarkRewardAfterNDigibandsCount", value);

                        if (value == 3) {
                            updateCoachMarkMsgBox(false,getString(R.string.coach_mark_10));
                            videoType = null;
                        } else if (value == 6) {
                            updateCoachMarkMsgBox(true, getString(R.string.coach_mark_11));
                            videoType = VideoTutorial.VIDEO_TYPE_COACH_REUSE_DIGIBAND;
                        } else {
                            Random r = new Random();
                            if (r.nextInt()%100 < 50) {
                                updateCoachMarkMsgBox(true, getString(R.string.coach_mark_12));
                                videoType = VideoTutorial.VIDEO_TYPE_COACH_YOUTUBE_CHANNEL;
                            }
                        }
                    }
                    Log.d("", String.format("checkCoachMark %s type:%d", "CoachMarkRewardAfterNDigibands", type));
                    break;
                }
            }
        }

        /**
         * Short messages show the video button and the short text view; long ones hide both and
         * show the long view. setText runs on the caller's thread, while visibility changes are
         * posted to the UI thread.
         */
        public void updateCoachMarkMsgBox(final boolean isShort, final String msg) {
            if (isShort) {
                coachContentTextView.setText(msg);
                getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        coachVideoBtn.setVisibility(View.VISIBLE);
                        coachContentTextView.setVisibility(View.VISIBLE);
                        coachContentLongTextView.setVisibility(View.GONE);
                    }
                });
            } else {
                coachContentLongTextView.setText(msg);
                getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        coachVideoBtn.setVisibility(View.GONE);
                        coachContentTextView.setVisibility(View.GONE);
                        coachContentLongTextView.setVisibility(View.VISIBLE);

                    }
                });
            }
        }

        /**
         * Plays the click, then goes on only when VideoUtil.synchronizedLoadingStatus(false)
         * returns true and a video type is set. It plays the first video of that type, or asks
         * VideoUtil to reload its JSON when none is listed.
         */
        @Override
        public void onClick(View view) {
            SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
            if (VideoUtil.getInstance().synchronizedLoadingStatus(false)) {
                if (videoType != null) {
                    ArrayList<VideoTutorial> list = VideoUtil.getInstance().getVideoDataArrWithType(videoType);
                    if (list != null && list.size() > 0) {
                        VideoUtil.playYoutubeVideo(MakeDigibandFragment.this, list.get(0));
                    } else {
                        VideoUtil.getInstance().reloadJsonFile();
                    }
                }
            }
        }
    }

    /**
     * Recomputes only the shading's width and x from the current pin: scaled band width minus pin
     * x, pin width and the scaled right margin. Example: 900 - 23.625 - 60 - 15 = 801.375, cast to
     * 801, with x = 23 + 60 = 83. Needs loadPreview to have run.
     */
    private void updateBlackAlphaLayout() {
        getFragmentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams blackWnd_lp = (RelativeLayout.LayoutParams) blackAlphaLayout.getLayoutParams();
                blackWnd_lp.width = (int) (MakeDigibandFragment.this.bandWidth
                        * LARGE_PREVIEW_SCALE - largePinController.getPinPositionX() - largePinController.getCalPinWidth() - clipOffsetRight
                        * LARGE_PREVIEW_SCALE);
                blackAlphaLayout.setX((int) largePinController.getPinPositionX() + largePinController.getCalPinWidth());
                blackAlphaLayout.setLayoutParams(blackWnd_lp);
                blackAlphaLayout.invalidate();
            }
        });
    }

    private void toast(final String str) {
    }

    private void setGuideTrack(){

    }

}
