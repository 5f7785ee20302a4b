/*
 * A RecyclerView adapter that shows the patterns of every theme as one flat list with a single row
 * layout. The constructor adds up the pattern counts to get the row count. onBindViewHolder turns
 * each flat position back into a theme and a pattern index, shows the theme title only on a
 * theme's first row, and loads a PNG preview from assets. Tapping the preview loads that pattern
 * and puts a PatternViewFragment in the content container; the heart button toggles a bookmark
 * kept by PatternManager.
 */
package com.cyvetro.digiloom.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.adapter.viewholder.ThemeListItemVH;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.data.Themes;
import com.cyvetro.digiloom.fragment.BaseViewFragment;
import com.cyvetro.digiloom.fragment.PatternViewFragment;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.PatternManager;
import com.cyvetro.digiloom.utils.ThemeManager;

import java.io.IOException;
import java.io.InputStream;

public class AllThemeListAdapter extends RecyclerView.Adapter  implements View.OnClickListener {
	private Context mContext;
	/**
	 * Row count for the whole list, computed once in the constructor and returned by getItemCount.
	 */
	int totalThemeList = 0;
	private static int ITEM_NORMAL = 1;
	private static int ITEM_DIVIDER = 2;
	private static int ITEM_TOP = 0;
	private Themes[] theme;
	public AllThemeListAdapter(Context context , Themes[] theme) {
		this.mContext = context;
		this.theme = theme;
		// Each theme adds one row per pattern file name, so themes with 3 and 2 patterns give 5
		// rows; every array element must be non-null.
		for (int i = 0; i < theme.length; i++) {
			totalThemeList = totalThemeList + theme[i].getPatternFileNameList().size();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = null;
		view = inflater.inflate(R.layout.theme_listview_item, parent, false);
		RecyclerView.ViewHolder viewHolder = new ThemeListItemVH(view);
		return viewHolder;
	}



	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		boolean isNormalHolder = holder instanceof ThemeListItemVH;

		if(isNormalHolder) {
			// Kept only if the position is past every theme's rows; the array must hold at least
			// one theme.
			Themes t = theme[0]; //default
			int patternPosition = 0;
			int indexPosition = 0;
			// map the flat list position to a theme and the pattern index inside it
			for (int i = 0; i < theme.length; i++) {
				// Running end of each theme's rows. With sizes 3 and 2, position 4 fails 4 < 3,
				// then passes 4 < 5, giving patternPosition 4 - (5 - 2) = 1, the second pattern of
				// the second theme.
				indexPosition += theme[i].getPatternFileNameList().size();
				if (position < indexPosition) {
					patternPosition = position - (indexPosition - theme[i].getPatternFileNameList().size());
					t = theme[i];
					break;
				}
			}
			// Only a theme's first row shows the header; other rows set it GONE so a recycled
			// header row loses its title.
			if(patternPosition == 0){
				((ThemeListItemVH) holder).titleView.setVisibility(View.VISIBLE);
				((ThemeListItemVH) holder).titleView.setText(ThemeManager.getInstance().getThemeTitleFromThemeId(t.getThemeID()));
			}else{
				((ThemeListItemVH) holder).titleView.setVisibility(View.GONE);
			}
			final String patternFileName = t.getPatternFileNameList().get(patternPosition);
			Log.d("alltheme" , patternPosition+ " " +patternFileName);
			// Preview image name comes from the pattern name, so "a.json" opens the asset "a.png";
			// every "json" in the name is replaced.
			String patternPngFile = patternFileName.replace("json","png");
			AssetManager assetM = mContext.getAssets();
			InputStream istr;
			Bitmap bitmap;
			try {
				istr = assetM.open(patternPngFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes full pixels rather than only reading the image size.
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeStream(istr,null, options);
				
				
				((ThemeListItemVH) holder).imageView.setImageBitmap(bitmap);
				((ThemeListItemVH) holder).imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Loads the tapped pattern's data by file name before the fragment that
						// shows it is created.
						DataManager.getInstance().loadThemeByName(mContext, patternFileName);
						PatternViewFragment patternViewFragment = new PatternViewFragment();
						patternViewFragment.setBandType(PatternViewFragment.BandType.LoadThemeKit);
						// The name minus ".json" is passed as the fragment's file prefix.
						String filePrefix = patternFileName.replace(".json" , "");
						if(filePrefix != null){
							patternViewFragment.setFileNamePrefix(filePrefix);
						}

						// Both the overlay and content containers are cleared before the pattern
						// view goes into the content container.
						FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
						FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
						FragmentHelper.switchFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), patternViewFragment, R.id.view_id_content, false);

					}
				});
				istr.close();
			} catch (IOException e) {
				// A recycled row must not keep the previous pattern's image and tap.
				((ThemeListItemVH) holder).imageView.setImageBitmap(null);
				((ThemeListItemVH) holder).imageView.setOnClickListener(null);
			}
			// The heart is set from stored bookmark state on every bind because holders are reused
			// between rows.
			if (PatternManager.getInstance().checkIsBookmarkUserPatternFile(mContext, patternFileName)) {
				((ThemeListItemVH) holder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_selected);
			} else {
				((ThemeListItemVH) holder).favBtnView
						.setBackgroundResource(R.drawable.btn_favorite_normal);
			}
			
			((ThemeListItemVH) holder).favBtnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Bookmark state is read again at tap time, so repeated taps alternate between
					// adding and removing.
					if (PatternManager.getInstance().checkIsBookmarkUserPatternFile(mContext, patternFileName)) {
						((ThemeListItemVH) holder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_normal);
						PatternManager.getInstance().removeBookmarkUserPatternFile(mContext, patternFileName);
					} else {
						((ThemeListItemVH) holder).favBtnView.setBackgroundResource(R.drawable.btn_favorite_selected);
						PatternManager.getInstance().bookmarkUserPatternFile(mContext, patternFileName, true);
					}
				}
			});
			
			((ThemeListItemVH) holder).deleteBtnView.setVisibility(View.INVISIBLE);
		}
	}



	@Override
	public int getItemCount() {
		 return totalThemeList;
	}

	@Override
	public int getItemViewType(int position) {
		// All rows share one view type, and onCreateViewHolder always builds a ThemeListItemVH.
		return ITEM_NORMAL;
	}
}
