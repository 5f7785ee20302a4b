/*
 * Lists the patterns of a single theme with a title row on top. Each pattern row shows a PNG
 * thumbnail loaded from assets, a favourite toggle and a hidden delete button. Tapping a thumbnail
 * of an unlocked theme loads that pattern and replaces the content fragments with a pattern view.
 * Lock state comes from the theme, so it is the same for every row.
 */
package com.cyvetro.digiloom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.adapter.viewholder.ThemeListItemVH;
import com.cyvetro.digiloom.adapter.viewholder.ThemeListTitleVH;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.data.Themes;
import com.cyvetro.digiloom.fragment.BaseViewFragment;
import com.cyvetro.digiloom.fragment.PatternViewFragment;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.PatternManager;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.ThemeManager;

import java.io.IOException;
import java.io.InputStream;

public class ThemeListAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Only ITEM_TOP and ITEM_NORMAL are produced by getItemViewType. Any view type other than
     * ITEM_TOP is inflated as a pattern row.
     */
    private static int ITEM_TOP = 0;
    private static int ITEM_NORMAL = 1;
    private static int ITEM_DIVIDER = 2;
    private Context mContext;
    private Themes theme;
    private TextView titleTextView;
    private ImageView imageView;

    public ThemeListAdapter(Context context, Themes theme) {
        this.mContext = context;
        this.theme = theme;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Position 0 always has type ITEM_TOP and gets the title layout.
        if(viewType == ITEM_TOP){
            View v = LayoutInflater.from(mContext).inflate(R.layout.theme_listview_title, parent, false);
            return new ThemeListTitleVH(v);
        }else{
            View v = LayoutInflater.from(mContext).inflate(R.layout.theme_listview_item, parent, false);
            return new ThemeListItemVH(v);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ThemeListItemVH) {
            // ITEM DATA
            final String patternFileName = theme.getPatternFileNameList().get(position - 1);
            // Every "json" in the name becomes "png", so "a.json" opens the asset "a.png".
            String filename = patternFileName.replace("json","png");
            try {
                InputStream is = mContext.getAssets().open(filename);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                ((ThemeListItemVH)holder).imageView.setImageBitmap(bitmap);

                // open the pattern on item click
                ((ThemeListItemVH)holder).imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        // For a locked theme the tap only plays the click sound.
                        if (!theme.isLocked()) {
                            DataManager.getInstance().loadThemeByName(mContext, patternFileName);

                            // switch to pattern view
                            PatternViewFragment patternViewFragment = new PatternViewFragment();
                            patternViewFragment.setBandType(PatternViewFragment.BandType.LoadThemeKit);
                            // The prefix is the file name with ".json" removed, so "a.json"
                            // becomes "a".
                            patternViewFragment.setFileNamePrefix(patternFileName.replace(".json", "")); //pass pattern file name prefix
                            // The overlay and the current content are removed before the pattern
                            // view is put into the content container.
                            FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                            FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                            FragmentHelper.switchFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), patternViewFragment, R.id.view_id_content, false);
                        }

                    }
                });

                // The favourite icon is set on every bind so a recycled row shows this pattern's
                // bookmark state, not the previous one's.
                if (PatternManager.getInstance().checkIsBookmarkUserPatternFile(mContext,patternFileName))
                    ((ThemeListItemVH)holder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_selected);
                else
                    ((ThemeListItemVH)holder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_normal);

                // A locked theme gets no favourite listener, so its rows only display the stored
                // state.
                if (!theme.isLocked()) {
                    ((ThemeListItemVH)holder).favBtnView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The bookmark state is read again at tap time rather than captured at
                            // bind, so repeated taps alternate between removing and adding the
                            // bookmark.
                            if (PatternManager.getInstance().checkIsBookmarkUserPatternFile(mContext,patternFileName)) {
                                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                                ((ThemeListItemVH)holder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_normal);
                                PatternManager.getInstance().removeBookmarkUserPatternFile(mContext,patternFileName);
                            } else {
                                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_ALERT);
                                ((ThemeListItemVH)holder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_selected);
                                PatternManager.getInstance().bookmarkUserPatternFile(mContext,patternFileName,true);
                            }
                        }
                    });
                }

                ((ThemeListItemVH)holder).deleteBtnView.setVisibility(View.INVISIBLE);

                // Reached only when opening and decoding succeeded without an IOException.
                is.close();
            } catch (IOException e) {
                // If the thumbnail asset cannot be opened, the row is left without an image or
                // listeners, so it keeps none of the previous pattern's.
                ((ThemeListItemVH)holder).imageView.setImageBitmap(null);
                ((ThemeListItemVH)holder).imageView.setOnClickListener(null);
                ((ThemeListItemVH)holder).favBtnView.setOnClickListener(null);
            }
        } else {
            ((ThemeListTitleVH)holder).titleTextView.setText(ThemeManager.getInstance().getThemeTitleFromThemeId(theme.getThemeID()));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the title, so a theme with no patterns still shows its title.
        return theme.getPatternFileNameList().size()+1;
    }

    public int getItemViewType(int position){
        if(position == 0){
            return ITEM_TOP;
        }
        else{
            return ITEM_NORMAL;
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
