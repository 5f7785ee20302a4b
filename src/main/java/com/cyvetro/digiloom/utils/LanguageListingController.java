/*
 * Fills a container with one inflated row per entry in languageResIDList. Each row is labelled
 * with that string resource and tagged with its id as text. A tap parses the tag back into the id
 * and passes it to the listener. The last row's title gets a different background.
 */
package com.cyvetro.digiloom.utils;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qwerjk.better_text.MagicTextView;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.fragment.BaseViewFragment;

public class LanguageListingController implements View.OnClickListener{

	private LinearLayout mLinerlayout;
	private BaseViewFragment mFragment;
	private LanguageListingListener mListener;
	
	/**
	 * Row order follows this array. It holds four of the languages that LangUtils knows.
	 */
	int[] languageResIDList = {R.string.language_en,
			 R.string.language_fr,
			 R.string.language_es,
			 R.string.language_zh
			 };	
	
	public LanguageListingController(BaseViewFragment pFragment, LinearLayout pContainerLayout, LanguageListingListener listener) {
		mLinerlayout = pContainerLayout;
		mFragment = pFragment;
		mListener = listener;
		// The loop stops one entry short so the last row can be built below with its own
		// background. With four ids, it builds en, fr and es here, and zh after the loop.
		for(int i = 0; i < languageResIDList.length-1; i++){
			// Inflated with no parent, so the cell root's layout_ parameters are ignored and
			// addView uses the container's defaults.
			RelativeLayout relayout = (RelativeLayout)mFragment.getActivity().getLayoutInflater().inflate(R.layout.cell_selectlang, null);
			// The id is stored as a decimal string, and onClick depends on this format when it
			// parses the tag.
			relayout.setTag(""+languageResIDList[i]);
			relayout.setOnClickListener(this);
			MagicTextView titleTxtView = (MagicTextView)relayout.findViewById(R.id.cell_langTitleTxtView);
			titleTxtView.setText(languageResIDList[i]);
			mLinerlayout.addView(relayout);
		}
		RelativeLayout relayout = (RelativeLayout)mFragment.getActivity().getLayoutInflater().inflate(R.layout.cell_selectlang, null);
		relayout.setTag(""+languageResIDList[languageResIDList.length-1]);
		relayout.setOnClickListener(this);
		MagicTextView titleTxtView = (MagicTextView)relayout.findViewById(R.id.cell_langTitleTxtView);
		titleTxtView.setText(languageResIDList[languageResIDList.length-1]);
		titleTxtView.setBackgroundResource(R.drawable.setting_lang_bg2);
		mLinerlayout.addView(relayout);
	}

	@Override
	public void onClick(View clickView) {
		mListener.didSelectLanguageResID(Integer.parseInt(""+clickView.getTag()));
	}
	
	
}
