/*
 * Lists the user's saved band files under a title row, with each later row mapped to
 * jsonFiles[position - 1]. Each row shows a PNG whose name comes from the JSON file name. Tapping
 * the image loads that file's plist into DataManager and opens PatternViewFragment in
 * LoadCustomBand mode. The favourite button toggles the bookmark through PatternManager. The
 * delete button asks for confirmation, then removes both files, rebuilds the array without that
 * entry, and refreshes every row.
 */
package com.cyvetro.digiloom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.adapter.viewholder.ThemeListItemVH;
import com.cyvetro.digiloom.adapter.viewholder.ThemeListTitleVH;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.fragment.BaseViewFragment;
import com.cyvetro.digiloom.fragment.DigiloomRobotBaseFragment;
import com.cyvetro.digiloom.fragment.PatternViewFragment;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.PatternManager;
import com.cyvetro.digiloom.utils.PlistReader;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;

import java.io.File;

public class MyCollectionsAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    private static int ITEM_TOP = 0;
    private static int ITEM_NORMAL = 1;
    private static int ITEM_DIVIDER = 2;
    /**
     * Replaced with a shorter array after each confirmed delete; it must be non-null, since
     * getItemCount reads its length with no null check.
     */
    private File[] jsonFiles;
    private Context mContext;
    /**
     * Used only for its FragmentManager when showing the delete confirmation popup.
     */
    private DigiloomRobotBaseFragment fragment;

    public MyCollectionsAdapter(Context context,File[] files,DigiloomRobotBaseFragment fragment){
        this.mContext = context;
        this.jsonFiles = files;
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Position 0 alone is ITEM_TOP, which inflates the title layout; every other position gets
        // a list item layout.
        if (viewType == ITEM_TOP) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.theme_listview_title, viewGroup, false);
            return new ThemeListTitleVH(view);
        }
        return new ThemeListItemVH(LayoutInflater.from(mContext).inflate(R.layout.theme_listview_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof ThemeListItemVH) {
            // String.replace swaps every occurrence of "json", so "band1.json" becomes
            // "band1.png"; the name is captured as final for the delete handler.
            final String imageFileName = jsonFiles[position - 1].getName().replace("json", "png");
            Bitmap bitmap = DigiloomConfig.getBitmapFromFile(imageFileName);
            ((ThemeListItemVH) viewHolder).imageView.setImageBitmap(bitmap);
            ((ThemeListItemVH) viewHolder).imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                    // The plist is read from the file at tap time and stored in DataManager before
                    // the fragment is created and switched in.
                    Dict dict = PlistReader.loadPlistFromExternalStorage(jsonFiles[position - 1]);
                    DataManager.getInstance().setThemeDict(dict);
                    PatternViewFragment fragment = new PatternViewFragment();
                    fragment.setBandType(PatternViewFragment.BandType.LoadCustomBand);
                    // The prefix strips only ".json", so "band1.json" gives "band1".
                    fragment.setFileNamePrefix(jsonFiles[position - 1].getName().replace(".json",""));
                    FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                    FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                    FragmentHelper.switchFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), fragment, R.id.view_id_content, false);


                }
            });
            // The initial icon reflects the bookmark state at bind time; the click handler below
            // checks the state again, so repeated taps keep toggling correctly.
            if (PatternManager.getInstance().checkIsBookmarkUserPatternFile(mContext,jsonFiles[position - 1].getName())) {
                ((ThemeListItemVH) viewHolder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_selected);
            } else {
                ((ThemeListItemVH) viewHolder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_normal);
            }
            ((ThemeListItemVH) viewHolder).favBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon is updated before PatternManager is called, so the button changes
                    // appearance at once in both branches.
                    if (PatternManager.getInstance().checkIsBookmarkUserPatternFile(mContext,jsonFiles[position - 1].getName())) {
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        ((ThemeListItemVH) viewHolder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_normal);
                        PatternManager.getInstance().removeBookmarkUserPatternFile(mContext,jsonFiles[position - 1].getName());
                    } else {
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        ((ThemeListItemVH) viewHolder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_selected);
                        // The third argument is false here, whereas MyFavCollectionsAdapter passes
                        // the isTheme flag it read for that file.
                        PatternManager.getInstance().bookmarkUserPatternFile(mContext,jsonFiles[position - 1].getName(),false);
                    }
                }
            });
            ((ThemeListItemVH) viewHolder).deleteBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                    // The files are touched only after the user presses Yes; the Ok, No and "what
                    // is this" callbacks do nothing.
                    PopupDialogUtil.getInstance().showYesnoPopup(fragment.getFragmentManager(),R.string.popup_delete_band_content,new PopupDialog.PopupDialogListener() {
                        @Override
                        public void popupDialogYesPress(PopupDialog popupDialog) {
                            // Both the JSON file object and the derived PNG name are passed to the
                            // same delete method, so the pair is removed together.
                            PatternManager.getInstance().deleteUserPatternFile(mContext,jsonFiles[position - 1]);
                            PatternManager.getInstance().deleteUserPatternFile(mContext,imageFileName);
                            // Copies every entry except index position - 1; for example, with four
                            // files and position 2, the indices map 0→0, 2→1 and 3→2, and index 1
                            // is dropped.
                            File[] items = new File[jsonFiles.length - 1];
                            for (int i = 0; i < jsonFiles.length; i++) {
                                if (i < position - 1) {
                                    items[i] = jsonFiles[i];
                                } else if (i != position - 1) {
                                    items[i - 1] = jsonFiles[i];
                                }
                            }
                            jsonFiles = items;
                            // A full refresh rebinds every row, so each listener captures its new
                            // position and no row keeps an index into the old array.
                            notifyDataSetChanged();
                        }

                        @Override
                        public void popupDialogOkPress(PopupDialog popupDialog) {

                        }

                        @Override
                        public void popupDialogNoPress(PopupDialog popupDialog) {

                        }

                        @Override
                        public void popupDialogWhatIsThisPress(PopupDialog popupDialog) {

                        }
                    });
                }
            });

        } else {
            ((ThemeListTitleVH) viewHolder).titleTextView.setText(R.string.theme_custom);
        }
    }

    @Override
    public int getItemCount() {
        // Always includes the title row, so an empty array still shows one row.
        return jsonFiles.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_TOP : ITEM_NORMAL;
    }

    @Override
    public void onClick(View view) {

    }
}
