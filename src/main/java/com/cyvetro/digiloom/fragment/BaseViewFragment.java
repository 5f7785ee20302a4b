/*
 * Base fragment that inflates a layout id set by subclasses and can rescale an inflated hierarchy
 * by Settings.scaleRatio. autoResizeViewAfterFragmentCreate measures the root, then
 * autoResizeToChildView collects its descendants into a pending list through
 * addViewToAutoResizeMachine. resizeAction then multiplies each pending view's measured size,
 * margins, padding and text size by the ratio and empties the list. Views and layout params are
 * matched by exact class, so subclasses not named in the checks get only the generic scaling. The
 * last attached activity and a game-mode flag live in static fields shared by every instance.
 */
package com.cyvetro.digiloom.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qwerjk.better_text.MagicTextView;
import com.cyvetro.digiloom.DigiloomApplication;
import com.cyvetro.digiloom.utils.DimmableButton;
import com.cyvetro.digiloom.utils.Settings;

import java.util.ArrayList;

public abstract class BaseViewFragment extends Fragment {

	private int layoutId;
	protected Rect viewRect;

	/**
	 * Static and overwritten by each fragment that creates a view, so it holds the activity of the
	 * most recently created one.
	 */
	public static FragmentActivity activity;
	public static FragmentActivity getFragmentActivity(){
		return activity;
	}

	public static boolean isGameModeEnable;
	public static void setIsGameModeEnable(boolean b){
		isGameModeEnable = b;
	}
	public static boolean isGameModeEnable(){
		return isGameModeEnable;
	}
	
	public void setLayoutId(int layoutId){
		this.layoutId = layoutId;
	}
	
	//auto resize parameter
	private ArrayList<View> pendingResizeViewList = new ArrayList<View>();
	
	/**
	 * Delay values in milliseconds, from 100 (0.1 s) to 2000 (2 s).
	 */
	protected final int DELAY_POINT_ONE_SECOND = 100;
	protected final int DELAY_POINT_TWO_SECOND = 200;
	protected final int DELAY_HALF_SECOND = 500;
	protected final int DELAY_POINT_EIGHT_SECOND = 800;
	protected final int DELAY_ONE_SECOND = 1000;
	protected final int DELAY_ONE_POINT_HALF_SECOND = 1500;
	protected final int DELAY_TWO_SECOND = 2000;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container to attach to, no view is built, and viewRect and the static activity
		// are left as they were.
		if (container==null) {
            return null;
        }
		
		this.viewRect = new Rect();
		
		if (this.getActivity()!=null){
			activity = this.getActivity();
		}
		
		// if the layoutId is set, inflate view from xml file; if not, use super onCreateView
		if(layoutId == -1){
			return super.onCreateView(inflater, container, savedInstanceState);
		}else{
			return inflater.inflate(layoutId, container, false);
		}
		
	}
	
	public void resizeAction(){
		for(View vi : this.pendingResizeViewList){
			// Exact class comparison: a Button or any other TextView subclass skips this branch
			// and is handled as a generic view below.
			if(vi.getClass().equals(TextView.class) || vi.getClass().equals(MagicTextView.class) ){
				TextView textView = (TextView)vi;
				ViewGroup.LayoutParams textParams = textView.getLayoutParams();
				// Only RelativeLayout, LinearLayout and FrameLayout params are scaled, again
				// matched by exact class. Other params are set back unchanged.
				if(textView.getLayoutParams().getClass().equals(RelativeLayout.LayoutParams.class)){
					RelativeLayout.LayoutParams sll = (RelativeLayout.LayoutParams)textView.getLayoutParams();
					// The new size comes from the measured size, not from the declared params, so
					// the parent must be measured first. For example, a measured width of 200 at
					// ratio 1.5 becomes 300, and a 5 px margin becomes 7 after truncation.
					sll.width = (int) (vi.getMeasuredWidth()*Settings.scaleRatio);
					sll.height = (int) (vi.getMeasuredHeight()*Settings.scaleRatio);
					sll.leftMargin = (int) (sll.leftMargin*Settings.scaleRatio);
					sll.rightMargin = (int) (sll.rightMargin*Settings.scaleRatio);
					sll.topMargin = (int) (sll.topMargin*Settings.scaleRatio);
					sll.bottomMargin = (int) (sll.bottomMargin*Settings.scaleRatio);
					textParams = sll;
				}
				else if(textView.getLayoutParams().getClass().equals(android.widget.LinearLayout.LayoutParams.class)){
					android.widget.LinearLayout.LayoutParams sll = (android.widget.LinearLayout.LayoutParams)textView.getLayoutParams();
					sll.width = (int) (vi.getMeasuredWidth()*Settings.scaleRatio);
					sll.height = (int) (vi.getMeasuredHeight()*Settings.scaleRatio);
					sll.leftMargin = (int) (sll.leftMargin*Settings.scaleRatio);
					sll.rightMargin = (int) (sll.rightMargin*Settings.scaleRatio);
					sll.topMargin = (int) (sll.topMargin*Settings.scaleRatio);
					sll.bottomMargin = (int) (sll.bottomMargin*Settings.scaleRatio);
					textParams = sll;
				}
				
				else if(textView.getLayoutParams().getClass().equals(android.widget.FrameLayout.LayoutParams.class)){
					android.widget.FrameLayout.LayoutParams sll = (android.widget.FrameLayout.LayoutParams)textView.getLayoutParams();
					sll.width = (int) (vi.getMeasuredWidth()*Settings.scaleRatio);
					sll.height = (int) (vi.getMeasuredHeight()*Settings.scaleRatio);
					sll.leftMargin = (int) (sll.leftMargin*Settings.scaleRatio);
					sll.rightMargin = (int) (sll.rightMargin*Settings.scaleRatio);
					sll.topMargin = (int) (sll.topMargin*Settings.scaleRatio);
					sll.bottomMargin = (int) (sll.bottomMargin*Settings.scaleRatio);
					textParams = sll;
				}
				
				
				// Padding is scaled only for exact TextView and MagicTextView here. Their text
				// size is scaled further down in the same pass.
				textView.setPadding((int)(textView.getPaddingLeft()*Settings.scaleRatio), (int)(textView.getPaddingTop()*Settings.scaleRatio), 
			    		(int)(textView.getPaddingRight()*Settings.scaleRatio), (int)(textView.getPaddingBottom()*Settings.scaleRatio));
				
				textView.setLayoutParams(textParams);
			}
			else if(vi.getClass().equals(EditText.class)){
				EditText editText = (EditText)vi;
				ViewGroup.LayoutParams editParams = editText.getLayoutParams();
				
				// getTextSize is in px, so the size is set back in px: 24 px at ratio 1.5 gives
				// 36 px, whatever the font scale.
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editText.getTextSize()*Settings.scaleRatio);
				if(editText.getLayoutParams().getClass().equals(android.widget.RelativeLayout.LayoutParams.class)){
					RelativeLayout.LayoutParams sll = (RelativeLayout.LayoutParams)editText.getLayoutParams();
					sll.width = (int) (vi.getMeasuredWidth()*Settings.scaleRatio);
					sll.height = (int) (vi.getMeasuredHeight()*Settings.scaleRatio);
					sll.leftMargin = (int) (sll.leftMargin*Settings.scaleRatio);
					sll.rightMargin = (int) (sll.rightMargin*Settings.scaleRatio);
					sll.topMargin = (int) (sll.topMargin*Settings.scaleRatio);
					sll.bottomMargin = (int) (sll.bottomMargin*Settings.scaleRatio);
					editParams = sll;
				}
				else if(editText.getLayoutParams().getClass().equals(android.widget.LinearLayout.LayoutParams.class)){
					android.widget.LinearLayout.LayoutParams sll = (android.widget.LinearLayout.LayoutParams)editText.getLayoutParams();
					sll.width = (int) (vi.getMeasuredWidth()*Settings.scaleRatio);
					sll.height = (int) (vi.getMeasuredHeight()*Settings.scaleRatio);
					sll.leftMargin = (int) (sll.leftMargin*Settings.scaleRatio);
					sll.rightMargin = (int) (sll.rightMargin*Settings.scaleRatio);
					sll.topMargin = (int) (sll.topMargin*Settings.scaleRatio);
					sll.bottomMargin = (int) (sll.bottomMargin*Settings.scaleRatio);
					editParams = sll;
				}
				
				else if(editText.getLayoutParams().getClass().equals(android.widget.FrameLayout.LayoutParams.class)){
					android.widget.FrameLayout.LayoutParams sll = (android.widget.FrameLayout.LayoutParams)editText.getLayoutParams();
					sll.width = (int) (vi.getMeasuredWidth()*Settings.scaleRatio);
					sll.height = (int) (vi.getMeasuredHeight()*Settings.scaleRatio);
					sll.leftMargin = (int) (sll.leftMargin*Settings.scaleRatio);
					sll.rightMargin = (int) (sll.rightMargin*Settings.scaleRatio);
					sll.topMargin = (int) (sll.topMargin*Settings.scaleRatio);
					sll.bottomMargin = (int) (sll.bottomMargin*Settings.scaleRatio);
					editParams = sll;
				}
				
				editText.setLayoutParams(editParams);
				
			}
			
			else{
				
				// Views whose params are of any other class keep their size here; DimmableButton
				// still gets padding and text scaling below.
				if(vi.getLayoutParams().getClass().equals(RelativeLayout.LayoutParams.class)){
					RelativeLayout.LayoutParams sll = (RelativeLayout.LayoutParams)vi.getLayoutParams();
					sll.width = (int) (vi.getMeasuredWidth()*Settings.scaleRatio);
					sll.height = (int) (vi.getMeasuredHeight()*Settings.scaleRatio);
					sll.leftMargin = (int) (sll.leftMargin*Settings.scaleRatio);
					sll.rightMargin = (int) (sll.rightMargin*Settings.scaleRatio);
					sll.topMargin = (int) (sll.topMargin*Settings.scaleRatio);
					sll.bottomMargin = (int) (sll.bottomMargin*Settings.scaleRatio);
					vi.setLayoutParams(sll);
				}
				else if(vi.getLayoutParams().getClass().equals(android.widget.LinearLayout.LayoutParams.class)){
					android.widget.LinearLayout.LayoutParams sll = (android.widget.LinearLayout.LayoutParams)vi.getLayoutParams();
					sll.width = (int) (vi.getMeasuredWidth()*Settings.scaleRatio);
					sll.height = (int) (vi.getMeasuredHeight()*Settings.scaleRatio);
					sll.leftMargin = (int) (sll.leftMargin*Settings.scaleRatio);
					sll.rightMargin = (int) (sll.rightMargin*Settings.scaleRatio);
					sll.topMargin = (int) (sll.topMargin*Settings.scaleRatio);
					sll.bottomMargin = (int) (sll.bottomMargin*Settings.scaleRatio);
					vi.setLayoutParams(sll);
				}
				
				else if(vi.getLayoutParams().getClass().equals(android.widget.FrameLayout.LayoutParams.class)){
					android.widget.FrameLayout.LayoutParams sll = (android.widget.FrameLayout.LayoutParams)vi.getLayoutParams();
					sll.width = (int) (vi.getMeasuredWidth()*Settings.scaleRatio);
					sll.height = (int) (vi.getMeasuredHeight()*Settings.scaleRatio);
					sll.leftMargin = (int) (sll.leftMargin*Settings.scaleRatio);
					sll.rightMargin = (int) (sll.rightMargin*Settings.scaleRatio);
					sll.topMargin = (int) (sll.topMargin*Settings.scaleRatio);
					sll.bottomMargin = (int) (sll.bottomMargin*Settings.scaleRatio);
					vi.setLayoutParams(sll);
				}
			}
		
			// This check runs after the layout branches, so a DimmableButton gets both the generic
			// param scaling and this padding and text scaling.
			if(vi.getClass().equals(DimmableButton.class)){
				DimmableButton button = (DimmableButton)vi;
				button.setPadding((int)(button.getPaddingLeft()*Settings.scaleRatio), (int)(button.getPaddingTop()*Settings.scaleRatio), 
			    		(int)(button.getPaddingRight()*Settings.scaleRatio), (int)(button.getPaddingBottom()*Settings.scaleRatio));
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize()*Settings.scaleRatio);
			}else if (vi.getClass().equals(TextView.class) || vi.getClass().equals(MagicTextView.class)){
				TextView magicText = (TextView)vi;
				magicText.setTextSize(TypedValue.COMPLEX_UNIT_PX, magicText.getTextSize()*Settings.scaleRatio);
			}
		
		}
		// Emptying the list ensures a second call does not scale the same views again.
		this.pendingResizeViewList.clear();
	}
	/**
	 * Only the parent's descendants are queued, not the parent itself. A child tagged
	 * "ignore_scaling" is skipped together with its whole subtree. Recursion goes only into exact
	 * LinearLayout, RelativeLayout, FrameLayout and ListView; other containers are queued but
	 * their children are not.
	 */
	public void autoResizeToChildView(ViewGroup parent){
		for(int c = 0 ; c < parent.getChildCount() ; c++){
			View vi = parent.getChildAt(c);
			if(vi.getTag() != null && vi.getTag().equals("ignore_scaling") ) continue;
			addViewToAutoResizeMachine(vi);
			if( vi.getClass().equals(android.widget.LinearLayout.class) || vi.getClass().equals(android.widget.RelativeLayout.class) 
					|| vi.getClass().equals(FrameLayout.class) || vi.getClass().equals(ListView.class)){
				autoResizeToChildView((ViewGroup)vi);
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	
		// The saved state is not passed to the Fragment superclass; null is passed instead.
		super.onCreate(null); 
	}
	public void addViewToAutoResizeMachine(View view){
		if(view == null) return;
		// At a ratio of exactly 1.0 nothing is queued, so resizeAction becomes a no-op.
		if(Settings.scaleRatio == 1.0f) return;
		this.pendingResizeViewList.add(view);
	}
	
	@SuppressWarnings("deprecation")
	public void autoResizeViewAfterFragmentCreate(ViewGroup relativeParent){
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED	 );
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );
		int specW;
		int specH;
			
		// A parent that is already laid out is measured at its current size. Before layout its
		// width or height is 0, and an AT_MOST spec bounded by the screen is used instead.
		if(relativeParent.getWidth() > 0){
			specW = View.MeasureSpec.makeMeasureSpec(relativeParent.getWidth(), View.MeasureSpec.EXACTLY);
		}else{
			specW = View.MeasureSpec.makeMeasureSpec(DigiloomApplication.SCREEN_WIDTH,  View.MeasureSpec.AT_MOST);
		}
		if(relativeParent.getHeight() > 0){
			specH = View.MeasureSpec.makeMeasureSpec( relativeParent.getHeight(), View.MeasureSpec.EXACTLY);
		}else{
			specH = View.MeasureSpec.makeMeasureSpec(DigiloomApplication.SCREEN_HEIGHT,  View.MeasureSpec.AT_MOST);
		}
		// If measuring throws a NullPointerException, wrap-content params are set on the parent
		// and the measurement is retried once. A second failure propagates to the caller.
		try {
			relativeParent.measure(specW, specH);
		} catch (NullPointerException exc) {
			relativeParent.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			relativeParent.measure(specW, specH);
		}
		
		// The measurement has to happen first: resizeAction reads the measured sizes that it
		// filled in.
		this.autoResizeToChildView(relativeParent);
		this.resizeAction();
	}

}
