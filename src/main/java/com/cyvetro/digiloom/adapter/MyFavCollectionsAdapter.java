/*
 * Shows the bookmarked patterns under a "favorites" title, with row n mapped to fileNameList[n -
 * 1]. Each name is looked up in PatternManager's user pattern map to decide its kind. Theme kits
 * load their preview image from app assets and open through DataManager.loadThemeByName in
 * LoadThemeKit mode. User files take their image from DigiloomConfig and are found by name in
 * XmlMaker's directory, then opened in LoadCustomBand mode. Removing a bookmark here also drops
 * the row from the list. Rows have no delete button.
 */
package com.cyvetro.digiloom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.adapter.viewholder.ThemeListItemVH;
import com.cyvetro.digiloom.adapter.viewholder.ThemeListTitleVH;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.fragment.BaseViewFragment;
import com.cyvetro.digiloom.fragment.PatternViewFragment;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.PatternManager;
import com.cyvetro.digiloom.utils.PlistReader;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.XmlMaker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MyFavCollectionsAdapter extends RecyclerView.Adapter  implements View.OnClickListener{
    private static int ITEM_TOP = 0;
    private static int ITEM_NORMAL = 1;
    private static int ITEM_DIVIDER = 2;
    /**
     * Holds file names rather than File objects; it is replaced with a shorter array whenever a
     * bookmark is removed from this screen.
     */
    private String[] fileNameList;
    private Context mContext;

    public MyFavCollectionsAdapter(Context context, String[] fileNameList){
        this.mContext = context;
        this.fileNameList = fileNameList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only position 0 is ITEM_TOP, so a single title row sits above all favourites.
        if (viewType == ITEM_TOP) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.theme_listview_title, viewGroup, false);
            return new ThemeListTitleVH(view);
        }
        return new ThemeListItemVH(LayoutInflater.from(mContext).inflate(R.layout.theme_listview_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof ThemeListItemVH) {
            // The map is fetched again on every bind, so a bookmark's kind is read from current
            // stored data, not cached by the adapter.
            HashMap<String,String> pattrenHashMap = PatternManager.getInstance().getUserPatternHashMap(mContext);
            // A name missing from the map gives null, which Boolean.parseBoolean turns into false,
            // so that entry is treated as a user file.
            final boolean isTheme = Boolean.parseBoolean(pattrenHashMap.get(fileNameList[position - 1]));
            if(isTheme){
                // Theme previews are asset paths built by turning "json" into "png" in the file
                // name, for example "kit.json" becomes "kit.png".
                final String themeDirName = fileNameList[position - 1].replace("json","png");
                try{
                    InputStream ins = mContext.getAssets().open(themeDirName);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // false is the decoder's default: decodeStream returns the full bitmap, not
                    // just its dimensions.
                    options.inJustDecodeBounds = false;
                    //load from assets
                    Bitmap bitmap = BitmapFactory.decodeStream(ins,null,options);
                    ((ThemeListItemVH) viewHolder).imageView.setImageBitmap(bitmap);
                    ((ThemeListItemVH) viewHolder).imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                            // DataManager loads the theme by name before the fragment is built,
                            // and the fragment then gets the LoadThemeKit type and a prefix
                            // without ".json".
                            DataManager.getInstance().loadThemeByName(mContext, fileNameList[position - 1]);
                            PatternViewFragment fragment = new PatternViewFragment();
                            fragment.setBandType(PatternViewFragment.BandType.LoadThemeKit);
                            fragment.setFileNamePrefix(fileNameList[position - 1].replace(".json",""));
                            FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                            FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                            FragmentHelper.switchFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), fragment, R.id.view_id_content, false);
                        }
                    });
                    // If opening or decoding the asset throws, the row is left without an image
                    // or a tap, and the bookmark button is still bound below.
                    ins.close();
                }catch (IOException e){
                    ((ThemeListItemVH) viewHolder).imageView.setImageBitmap(null);
                    ((ThemeListItemVH) viewHolder).imageView.setOnClickListener(null);
                }
            }else {
                // User patterns read their preview through DigiloomConfig with the same
                // json-to-png name swap used for themes.
                Bitmap bitmap = DigiloomConfig.getBitmapFromFile(fileNameList[position - 1].replace("json", "png"));
                ((ThemeListItemVH) viewHolder).imageView.setImageBitmap(bitmap);
                ((ThemeListItemVH) viewHolder).imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                        // The JSON file is located at tap time by exact name match in XmlMaker's
                        // directory, not kept from bind time.
                        String path = XmlMaker.getFileDir();
                        File dirFile = new File(path);
                        File jsonFile = null;
                        File[] files = dirFile.listFiles();
                        // listFiles returns null when the path is not a readable directory; then
                        // jsonFile stays null.
                        if(files!=null){
                            for(File file : files){
                                if(file.getName().equals(fileNameList[position-1])){
                                    jsonFile = file;
                                    break;
                                }
                            }
                        }
                        // If no file matches, the tap only plays the click sound and stays on this
                        // screen.
                        if(jsonFile!=null) {
                            Dict dict = PlistReader.loadPlistFromExternalStorage(jsonFile);
                            DataManager.getInstance().setThemeDict(dict);
                            PatternViewFragment fragment = new PatternViewFragment();
                            fragment.setBandType(PatternViewFragment.BandType.LoadCustomBand);
                            fragment.setFileNamePrefix(fileNameList[position - 1].replace(".json", ""));
                            FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                            FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                            FragmentHelper.switchFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), fragment, R.id.view_id_content, false);
                        }
                    }
                });
            }
            // The icon's initial state comes from the bookmark check; the click handler checks
            // again when tapped.
            if (PatternManager.getInstance().checkIsBookmarkUserPatternFile(mContext,fileNameList[position - 1])) {
                ((ThemeListItemVH) viewHolder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_selected);
            } else {
                ((ThemeListItemVH) viewHolder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_normal);
            }
            ((ThemeListItemVH) viewHolder).favBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unbookmarking here both updates the stored state and drops the row, since
                    // this list shows only bookmarked items.
                    if (PatternManager.getInstance().checkIsBookmarkUserPatternFile(mContext,fileNameList[position - 1])) {
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        ((ThemeListItemVH) viewHolder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_normal);
                        PatternManager.getInstance().removeBookmarkUserPatternFile(mContext,fileNameList[position - 1]);
                        // Copies all names except index position - 1; for example, with three
                        // names and position 3, entries 0 and 1 are kept.
                        String[] files = new String[fileNameList.length - 1];
                        for (int i = 0; i < fileNameList.length; i++) {
                            if (i < position - 1) {
                                files[i] = fileNameList[i];
                            } else if (i != position - 1) {
                                files[i - 1] = fileNameList[i];
                            }
                        }
                        fileNameList = files;
                        // Rebinding all rows refreshes every captured position and isTheme value
                        // against the shortened array.
                        notifyDataSetChanged();
                    } else {
                        ((ThemeListItemVH) viewHolder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_selected);
                        // This branch runs only if the stored state says the file is not
                        // bookmarked at tap time; it passes isTheme so the entry keeps its kind in
                        // the pattern map.
                        PatternManager.getInstance().bookmarkUserPatternFile(mContext,fileNameList[position - 1],isTheme);
                    }
                }
            });
            ((ThemeListItemVH) viewHolder).deleteBtnView.setVisibility(View.INVISIBLE);
        } else {
            ((ThemeListTitleVH) viewHolder).titleTextView.setText(R.string.favorite_page_title);
        }
    }

    @Override
    public int getItemCount() {
        // A null list still shows the title row alone, unlike HomeListAdapter, which shows nothing
        // for a null list.
        return fileNameList != null ? fileNameList.length + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_TOP : ITEM_NORMAL;
    }

    @Override
    public void onClick(View view) {

    }
}
