/*
 * Shows one group's icons in a grid and turns taps and long presses on them into item clicks,
 * locked-icon popups or the start of a drag-and-drop. The host supplies the group, the group index
 * and a row height, then hands over the icons with setIconList, which is the only setter that
 * triggers a rebind. Binding sizes each cell from that height and the group type, and tags each
 * row with its position and each icon with a "groupIndex|position" string. The click handlers read
 * those tags, and the first item's laid-out size is reported once through the adapter listener.
 */
package com.cyvetro.digiloom.adapter;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.data.Groups;
import com.cyvetro.digiloom.data.Themes;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.utils.BandDragShadowBuilder;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.ThemeManager;

import java.util.ArrayList;

public class PatternRecyclerViewAdapter extends RecyclerView.Adapter<PatternRecyclerViewAdapter.NormalTextViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Drawable resources shown by position; iconsIDList must hold the matching icon id at the same
     * position for any group whose type is neither 0 nor 1.
     */
    private int[] iconList;
    private ArrayList<Integer> iconsIDList;
    private int groupIndex = 0;
    /**
     * Row height in pixels given by setHeight. Left at 0, every cell and every icon sized from it
     * becomes zero high.
     */
    private int viewHeight = 0;
    private PatternRecyclerViewAdapterListener patternRecyclerViewAdapterListener;

    private LayoutInflater mLayoutInflater;
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    private Groups group;
    private Context context;
    /**
     * Used for resources in scaleItemView and for the fragment manager that shows the locked-icon
     * popup.
     */
    Fragment fragment;

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int data);
    }

    public interface PatternRecyclerViewAdapterListener {
        /**
         * Receives the icon tag string "groupIndex|position", the same text that is carried by the
         * drag data.
         */
        void onItemHold(String patternFileName);
        /**
         * Reports the pixel size of the icon at position 0 once it has been laid out.
         */
        void onItemMeasured(int itemWidth, int itemHeight);
    }

    public PatternRecyclerViewAdapter(Context c, Fragment f) {
        context = c;
        fragment = f;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public NormalTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.pattern_grid_item, parent, false);
        NormalTextViewHolder holder = new NormalTextViewHolder(view);
        // One adapter instance listens on every row, so the handlers identify the row only through
        // the tags written in onBindViewHolder.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(NormalTextViewHolder holder, int position) {

        // debug colour scheme on odd items
        if (DigiloomConfig.getInstance().isDebug()) {
            if (position % 2 == 0) {
                holder.layoutItem.setBackgroundColor(Color.TRANSPARENT);
                holder.mIcon.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.layoutItem.setBackgroundColor(DigiloomConfig.getColor(context, R.color.colorAccent));
                holder.mIcon.setBackgroundColor(DigiloomConfig.getColor(context, R.color.colorPrimary));
            }
        } else {
            holder.layoutItem.setBackgroundColor(Color.TRANSPARENT);
            holder.mIcon.setBackgroundColor(Color.TRANSPARENT);
        }
        // set the image resource here
        holder.mIcon.setImageResource(iconList[position]);
        // set the icon tag, which is extracted during long press of icon to determine image during ondrag of drag and drop
        holder.mIcon.setTag(groupIndex + "|" + position);

        // onClick and onLongClick cast this tag back to an int position, so every bound row must
        // have it set.
        holder.itemView.setTag(position);
        // Lock state is checked only for group types other than 0 and 1. Here a white tint is
        // applied and locked icons are dimmed to 30% opacity.
        if (group.getGroupType() != 1 &&
                group.getGroupType() != 0) {
            holder.mIcon.setColorFilter(Color.WHITE);
            int iconResourceID =  iconsIDList.get(position);
            if (DataManager.getInstance().getIconById(iconResourceID).isLocked) {
                holder.mIcon.setAlpha(0.3f);
            } else {
                holder.mIcon.setAlpha(1f);
            }
        }

        // Runs on every bind because recycled rows may keep layout params from an earlier group or
        // height.
        scaleItemView(holder.layoutItem, holder.mIcon);
        // Only position 0 is measured. Each rebind of it registers one more one-shot layout
        // listener.
        if (position == 0) {
            measureItemSize(holder.mIcon);
        }
    }

    @Override
    public int getItemCount() {
        // Before setIconList is called the grid is empty rather than failing on a null array.
        return null == iconList ? 0 : iconList.length;
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // For group types 0 and 1 the position goes straight to the listener and lock state is
            // not checked. Without an item click listener, taps do nothing at all.
            if (group.getGroupType() == 1 ||
                    group.getGroupType() == 0) {
                mOnItemClickListener.onItemClick(v, (int)v.getTag());
            } else {
                int itemId  = (int)v.getTag();
                int iconResourceID =  iconsIDList.get(itemId);
                if (DataManager.getInstance().getIconById(iconResourceID).isLocked) {
                    // extract theme title
                    Themes theme = DataManager.getInstance().getThemeByIconId(iconResourceID);
                    // The string's "xxx" placeholder is replaced with the title of the theme that
                    // owns the locked icon.
                    String message = context.getString(R.string.popup_icon_lock_content);
                    message = message.replace("xxx", context.getString(ThemeManager.getInstance().getThemeTitleFromThemeId(theme.getThemeID())));
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                    // Each of the four callbacks is empty, so the popup only informs the user and
                    // nothing follows its dismissal.
                    PopupDialogUtil.getInstance().showCustomInfoPopup(fragment.getFragmentManager(), message, R.string.popup_ok, new PopupDialog.PopupDialogListener() {
                        @Override
                        public void popupDialogNoPress(PopupDialog dialog) {

                        }

                        @Override
                        public void popupDialogOkPress(PopupDialog dialog) {

                        }

                        @Override
                        public void popupDialogWhatIsThisPress(PopupDialog dialog) {

                        }

                        @Override
                        public void popupDialogYesPress(PopupDialog dialog) {

                        }
                    });
                } else {
                    mOnItemClickListener.onItemClick(v, (int) v.getTag());
                }
            }

        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (group.getGroupType() == 1 ||
                group.getGroupType() == 0) {
            // Returning false leaves the long press unconsumed and no drag starts for these group
            // types.
            return false;
        }
        int itemId  = (int)v.getTag();
        int iconResourceID =  iconsIDList.get(itemId);
        if (DataManager.getInstance().getIconById(iconResourceID).isLocked) {
            // extract theme title
            Themes theme = DataManager.getInstance().getThemeByIconId(iconResourceID);
            String message = context.getString(R.string.popup_icon_lock_content);
            message = message.replace("xxx", context.getString(ThemeManager.getInstance().getThemeTitleFromThemeId(theme.getThemeID())));
            SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
            PopupDialogUtil.getInstance().showCustomInfoPopup(fragment.getFragmentManager(), message, R.string.popup_ok, new PopupDialog.PopupDialogListener() {
                @Override
                public void popupDialogNoPress(PopupDialog dialog) {

                }

                @Override
                public void popupDialogOkPress(PopupDialog dialog) {

                }

                @Override
                public void popupDialogWhatIsThisPress(PopupDialog dialog) {

                }

                @Override
                public void popupDialogYesPress(PopupDialog dialog) {

                }
            });
            // A locked icon gets the same popup as a tap, and neither a hold callback nor a drag
            // is started.
            return false;
        }

        // v is the row root registered in onCreateViewHolder, so the icon is looked up inside it
        // to get its "groupIndex|position" tag.
        ImageView scaledImageView = (ImageView) v.findViewById(R.id.icon);
        if (patternRecyclerViewAdapterListener != null && scaledImageView != null && scaledImageView.getTag() != null) {
            patternRecyclerViewAdapterListener.onItemHold(scaledImageView.getTag().toString());
        }
        // the item data that is being dragged
        ClipData.Item item = new ClipData.Item(scaledImageView.getTag().toString());
        // The tag string serves as both the clip label and the single plain-text item, so a drop
        // target can recover group index and position from it.
        ClipData dragData = new ClipData(
                scaledImageView.getTag().toString(),
                new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN },
                item);
        // instantiates the drag shadow builder
        // and start the drag
        BandDragShadowBuilder shadowBuilder = new BandDragShadowBuilder(scaledImageView, 1.5f);
        shadowBuilder.setShadowDrawable(scaledImageView.getDrawable(), ContextCompat.getColor(context, R.color.tab_icon_tapped_color));
        // The local state is null and the flags are 0, so the drop side has only the clip data to
        // work with.
        scaledImageView.startDrag(dragData, shadowBuilder, null, 0);

        return true;
    }

    /**
     * Both lists are replaced together and everything is rebound. Call setGroup, setGroupIndex and
     * setHeight first so the rebind uses their new values.
     */
    public void setIconList(int[] iconList, ArrayList<Integer> iconsIDList) {
        this.iconList = iconList;
        this.iconsIDList = iconsIDList;
        notifyDataSetChanged();
    }

    /**
     * Triggers no rebind, so icon tags already bound keep the old index until they are bound
     * again.
     */
    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public void setGroup(Groups group) {
        this.group = group;
    }

    public class NormalTextViewHolder extends RecyclerView.ViewHolder {
        PercentRelativeLayout layoutItem;
        ImageView mIcon;

        NormalTextViewHolder(View itemView) {
            super(itemView);
            layoutItem = (PercentRelativeLayout)itemView.findViewById(R.id.layout_item);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    public void setHeight(int height) {
        viewHeight = height;
    }

    /**
     * Sets the cell height and the icon size. On a tablet the height is halved, so viewHeight 600
     * gives a 300-pixel cell.
     */
    private void scaleItemView(PercentRelativeLayout itemLayout, ImageView img) {

        // get device layout
        Resources resources = fragment.getResources();
        boolean isTablet = resources.getBoolean(R.bool.is_tablet);

        GridLayoutManager.LayoutParams itemParams = (GridLayoutManager.LayoutParams)itemLayout.getLayoutParams();
        if (isTablet) {
            itemParams.height = (int) (viewHeight / 2.0f);
        } else {
            itemParams.height = viewHeight;
        }
        itemLayout.setLayoutParams(itemParams);

        PercentRelativeLayout.LayoutParams imgParams = (PercentRelativeLayout.LayoutParams)img.getLayoutParams();
        int imgIntrinsicWidth = img.getDrawable().getIntrinsicWidth();
        int groupType = group.getGroupType();
        // Line groups get a square icon the size of the cell.
        if (groupType == Groups.GROUP_TYPE_VERTICAL_LINE || groupType == Groups.GROUP_TYPE_HORIZONTAL_LINE) {
            if (isTablet) {
                imgParams.width = (int)(viewHeight / 2.0f);
                imgParams.height = (int)(viewHeight / 2.0f);
            } else {
                imgParams.width = viewHeight;
                imgParams.height = viewHeight;
            }
        } else if (groupType == Groups.GROUP_TYPE_ICON_PATTERN) {
            // Wider drawables get a smaller share of the height, and the width then follows the
            // drawable's aspect ratio. For example, viewHeight 1000 and a 700×350 drawable give
            // height 180, ratio 180/350 ≈ 0.514 and width 360.
            if (img.getDrawable().getIntrinsicWidth() > 600) {
                imgParams.height = (int) (viewHeight * 0.18);
            } else {
                imgParams.height = (int) (viewHeight * 0.25);
            }
            float ratio = (float)(imgParams.height) / img.getDrawable().getIntrinsicHeight();
            imgParams.width = (int)(ratio * (float)img.getDrawable().getIntrinsicWidth());
        } else {
            // Other groups use the same aspect-ratio scaling with different fractions. On a phone,
            // viewHeight 600 and a 400×100 drawable give height 600/3 = 200, ratio 2 and width
            // 800.
            if (isTablet) {
                if (img.getDrawable().getIntrinsicWidth() > 500) {
                    imgParams.height = (int) (viewHeight / 6.0f);
                } else {
                    imgParams.height = (int) (viewHeight / 4.0f);
                }
                float ratio = (float)(imgParams.height) / img.getDrawable().getIntrinsicHeight();
                imgParams.width = (int)(ratio * (float)img.getDrawable().getIntrinsicWidth());
            } else {
                if (img.getDrawable().getIntrinsicWidth() > 500) {
                    imgParams.height = viewHeight / 5;
                } else {
                    imgParams.height = viewHeight / 3;
                }
                float ratio = (float)(imgParams.height) / img.getDrawable().getIntrinsicHeight();
                imgParams.width = (int)(ratio * (float)img.getDrawable().getIntrinsicWidth());
            }
        }
        img.setLayoutParams(imgParams);
    }

    // report the item size to the listener once the view is laid out
    private void measureItemSize(final View v) {
        ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int itemWidth = v.getWidth();
                int itemHeight = v.getHeight();

                ViewTreeObserver obs = v.getViewTreeObserver();

                // The listener removes itself on its first call, so each registration reports
                // exactly one measurement.
                obs.removeOnGlobalLayoutListener(this);
                if (patternRecyclerViewAdapterListener != null) {
                    patternRecyclerViewAdapterListener.onItemMeasured(itemWidth, itemHeight);
                }
            }
        });
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setPatternRecyclerViewAdapterListener(PatternRecyclerViewAdapterListener listener) {
        this.patternRecyclerViewAdapterListener = listener;
    }

}
