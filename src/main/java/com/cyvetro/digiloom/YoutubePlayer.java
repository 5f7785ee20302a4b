package com.cyvetro.digiloom;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyvetro.digiloom.utils.VideoUtil;

/**
 * Plays the YouTube video whose id VideoUtil puts in youtube_url before starting this activity, in
 * a web view on YouTube's embed page. Without an id it closes at once.
 */
public class YoutubePlayer extends Activity {

    public static String youtube_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (youtube_url == null) {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl("https://www.youtube.com/embed/" + youtube_url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The video has ended, so MainActivity.onStop may schedule the disconnect again.
        VideoUtil.isPlayYoutubeVideo = false;
    }
}
