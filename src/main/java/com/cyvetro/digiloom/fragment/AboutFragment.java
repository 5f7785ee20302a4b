/*
 * Builds the About screen from two string resources that each embed a link marker: each string is
 * split on its marker, the text before it fills a plain view and the text after it becomes a
 * tappable link. The teaser link plays the first about-teaser video through VideoUtil, or shows an
 * info popup when no such video is listed. The learn-more and privacy links open web pages through
 * the shared WebsiteViewHelper. A rate button gets a listener only when Settings.appStoreType is
 * not APP_STORE.CHINA, and the rate label forwards its taps to that button.
 */
package com.cyvetro.digiloom.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qwerjk.better_text.MagicTextView;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.model.VideoTutorial;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.RateAppHelper;
import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.VideoUtil;
import com.cyvetro.digiloom.utils.WebsiteViewHelper;

import java.util.ArrayList;

public class AboutFragment extends DigiloomRobotBaseFragment {

	LinearLayout websiteTextLayoutView;
	/**
	 * Either the context given to the constructor or, when that was null, the one returned by
	 * getContext() in onCreateView; the link and rate handlers use it.
	 */
	Context context;
	
	ImageView rateBtn;
	TextView websiteTextView;
	TextView aboutContentTextView;
	TextView readPrivacyTextView;

	/**
	 * Used when the system rebuilds the fragment; onCreateView then takes the context from the
	 * attached activity.
	 */
	public AboutFragment() {
		this(null);
	}

	/**
	 * The orientation can only be requested here if some earlier fragment has already stored an
	 * activity in the static BaseViewFragment field. The layout id must be set before
	 * onCreateView, because the base class inflates from it.
	 */
	public AboutFragment(Context context) {
        if (this.getFragmentActivity() != null){
            this.getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        super.setLayoutId(R.layout.fragment_about);
        this.context = context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The superclass call must come first: the code below reads the inflated hierarchy from
        // the view field rather than from a return value.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = this.view;
        super.onViewCreated(view, savedInstanceState);
        if (context == null) {
            context = getContext();
        }

		aboutContentTextView = (TextView) view.findViewById(R.id.note_text);
		String content = view.getResources().getString(R.string.about_content);

        // Sensor landscape is requested again here because the static activity may not have
        // existed when the constructor ran.
        if (this.getFragmentActivity() != null){
            this.getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        TextView textRate = (TextView)view.findViewById(R.id.text_rate);
        // rateBtn is only assigned further down, but this handler runs on a later tap, so the
        // field is set by then. If the store type gave the button no listener, callOnClick does
        // nothing.
        textRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateBtn.callOnClick();
            }
        });


        // For example, "Meet the robot<#><tlink>Watch the teaser" gives two parts, one for each
        // view. Parts after the second are ignored. Without the marker there is one part, so
        // neither view is set and the teaser gets no click handler.
        String[] contents = content.split("<#><tlink>");
        if (contents != null && contents.length>1){
            String contentString1 = contents[0];
            String contentString2 = contents[1];
            this.aboutContentTextView.setText(contentString1);
            MagicTextView linkTextView = (MagicTextView) view.findViewById(R.id.text_link_teaser);
            linkTextView.setText(contentString2);
            // make linkTextView can be click.
            linkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("AboutFragment", "On click teaser txt view");

                    ArrayList<VideoTutorial> videoDataArray = VideoUtil.getInstance().getVideoDataArrWithType(VideoTutorial.VIDEO_TYPE_ABOUT_TEASER);

                    // Only the first matching video is played. A null or empty list falls through
                    // to the error popup.
                    if (videoDataArray != null && videoDataArray.size()>0){
                        VideoTutorial video = videoDataArray.get(0);
                        VideoUtil.playYoutubeVideo(AboutFragment.this, video);
                    }
                    else {
                        // The popup's handlers are all empty, so pressing any of its buttons
                        // starts no further action. The fragment manager comes from the static
                        // activity, not from this fragment.
                        PopupDialogUtil.getInstance().showInfoPopup(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(),
                                R.string.popup_video_error_content, new PopupDialog.PopupDialogListener() {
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
                    }
                }
            });
        }

		websiteTextView = (TextView)view.findViewById(R.id.text_learn);
		String learnMoreAboutContent = view.getResources().getString(R.string.about_learn_more);

        // split always returns at least one element, so the leading text is always set. The link
        // view is shown only when the marker was present, and is removed from layout otherwise.
        String[] learnMores = learnMoreAboutContent.split("<#><wlink>");
        if (learnMores!=null && learnMores.length>0){
            String learnMoreString1 = learnMores[0];
            this.websiteTextView.setText(learnMoreString1);
            MagicTextView linkTextView = (MagicTextView)view.findViewById(R.id.text_link_learn);
            if (learnMores.length>1){
                linkTextView.setVisibility(View.VISIBLE);
                String linkContent2 = learnMores[1];
                linkTextView.setText(linkContent2);

                linkTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //write product website url.
                        WebsiteViewHelper.shareInstance().setURL("https://toymaker.example/product");
                        // view is the local set from this.view at the start of onCreateView; the
                        // helper shows the page on it using the stored context.
                        WebsiteViewHelper.shareInstance().show(view, context);
                    }
                });
            }
            else {
                linkTextView.setVisibility(View.GONE);
            }
        }

        this.readPrivacyTextView = (TextView)view.findViewById(R.id.text_privacy);
        this.readPrivacyTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // The click sound is started before the page is requested.
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                WebsiteViewHelper.shareInstance().setURL("https://toymaker.example/information/privacy");
                WebsiteViewHelper.shareInstance().show(view, context);
			}
		});

        this.rateBtn = (ImageView) view.findViewById(R.id.btn_rate);
        if (Settings.appStoreType != Settings.APP_STORE.CHINA) {
            this.rateBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                    // The app's rating flow starts only on the Yes button; the other three
                    // handlers do nothing.
                    PopupDialogUtil.getInstance().showCustomYesnoPopup(getFragmentManager(), R.string.rate_dialog_message,
                            R.string.rate_dialog_ok_btn, R.string.rate_dialog_cancel_btn, new PopupDialog.PopupDialogListener() {
                                @Override
                                public void popupDialogYesPress(PopupDialog dialog) {
                                    new RateAppHelper(context).showRate();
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
            });
        }

		return view;
	}
}
