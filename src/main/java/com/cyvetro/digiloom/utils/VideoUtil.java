/*
 * Loads the list of video tutorials and plays one when asked. The list comes either from a
 * downloaded JSON file or, for the Chinese locale, from a bundled asset. Entries are grouped into
 * a map by their type string; getVideoDataArrWithType reads that map. Downloads run off the UI
 * thread, and the finished map is swapped in under the object's lock. changeLocale switches
 * between the two sources by replacing or clearing the map. playYoutubeVideo picks one of three
 * ways to play a video: the YouTube player activity, an embedded YouTube page, or the tutorial's
 * own link in a WebViewFragment.
 */
package com.cyvetro.digiloom.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.gson.Gson;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.YoutubePlayer;
import com.cyvetro.digiloom.data.VideoJson;
import com.cyvetro.digiloom.fragment.SettingFragment;
import com.cyvetro.digiloom.fragment.WebViewFragment;
import com.cyvetro.digiloom.model.VideoTutorial;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoUtil {

    public interface VideoUtilListener {
        void loadJsonFinish();
        void loadJsonFailed();
    }

    /**
     * Maps a tutorial type string to the tutorials of that type, in source order. It is replaced
     * whole by a download and by the switch to the Chinese locale.
     */
    private HashMap<String, ArrayList<VideoTutorial>> videoHashMap = new HashMap<>();
    private static VideoUtil instance;
    private String url = "https://media.example/tutorial_video.json";
    private VideoUtilListener listener = null;
    /**
     * Becomes true once either source has filled the map. It is set back to false only inside
     * changeLocale.
     */
    private boolean isLoadCompleted = false;
    /**
     * Set by the two-argument playYoutubeVideo before it delegates; nothing in this class resets
     * it.
     */
    public static boolean isPlayYoutubeVideo = false;

    private class NetworkOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected String doInBackground(String... param) {
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Must be called after the map it should refresh is in place, because it captures that map's
     * identity at the start. Failures of any kind end in loadJsonFailed, and the map is left as it
     * was.
     */
    public void downloadInformation(){
        // A locale switch or another download that replaces the map meanwhile makes this download's
        // list outdated, so it is dropped.
        final HashMap<String, ArrayList<VideoTutorial>> startHashMap = videoHashMap;
        // This is AsyncTask's static execute(Runnable), so the block runs on AsyncTask's
        // background executor. The inner class's own callbacks are not used.
        NetworkOperation.execute(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // The system property "digiloom.video.url" overrides the URL field when set.
                // Otherwise the field's address is used.
                Request request = new Request.Builder()
                        .url(System.getProperty("digiloom.video.url", url))
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    if (response != null) {
                        if(response.isSuccessful()){
                            Gson gson=new Gson();
                            // Any parse error here is caught below and reported as a failed load.
                            VideoTutorial[] videoDataArr = gson.fromJson(response.body().string(), VideoTutorial[].class);
                            // Filled here and then put in place whole, so the entries replace the
                            // old list instead of adding to it.
                            HashMap<String, ArrayList<VideoTutorial>> hashMap = new HashMap<>();
                            for (VideoTutorial videoData : videoDataArr) {
                                String key = videoData.getType();
                                // Entries with a null type are dropped, so they can never be
                                // looked up.
                                if (key != null) {
                                    ArrayList<VideoTutorial> arr = hashMap.get(key);
                                    if (arr == null) {
                                        arr = new ArrayList<>();
                                        hashMap.put(key, arr);
                                    }
                                    arr.add(videoData);
                                }
                            }
                            // The comparison is by identity. Only replacing the map, as the switch
                            // to Chinese does, marks this download as outdated; clearing the same
                            // map does not. An outdated result returns without setting the status
                            // or calling the listener.
                            synchronized (VideoUtil.this) {
                                if (videoHashMap != startHashMap) {
                                    return;
                                }
                                videoHashMap = hashMap;
                            }

                            // Sets the flag through the synchronized setter, so readers on other
                            // threads see it.
                            synchronizedLoadingStatus(true);
                            if(listener != null){
                                listener.loadJsonFinish();
                            }
                        } else {
                            // Closes the response before throwing; the throw then lands in the
                            // same catch as network and parse errors.
                            response.close();
                            throw new IOException("HTTP " + response.code());
                        }
                    }
                } catch (Exception e) {
                    Log.d("JsonLoader", "Error Execute");
                    if (listener != null) {
                        listener.loadJsonFailed();
                    }
                }
            }
        });
    }

    public void setListener(VideoUtilListener listener){
        this.listener = listener;
    }

    /**
     * Passing true sets the flag and returns true. Passing false only reads the current value and
     * never clears it.
     */
    public synchronized boolean synchronizedLoadingStatus(boolean _isLoadCompleted){
        if(_isLoadCompleted){
            this.isLoadCompleted = _isLoadCompleted;
        }

        return this.isLoadCompleted;
    }

    /**
     * Stores other than China refresh from the network. The China store gets no download here.
     */
    public void reloadJsonFile(){
        if (Settings.appStoreType != Settings.APP_STORE.CHINA) {
            this.downloadInformation();
        }
    }

    /**
     * Returns null for an unknown type, and also before any load has finished.
     */
    public ArrayList<VideoTutorial> getVideoDataArrWithType(String type){
        return videoHashMap.get(type);
    }

    /**
     * The listener-less form; it also sets isPlayYoutubeVideo before playing.
     */
    public static void playYoutubeVideo(Fragment fragment, VideoTutorial videoTutorial){
        isPlayYoutubeVideo = true;
        playYoutubeVideo(fragment, videoTutorial, null);
    }

    public static void playYoutubeVideo(Fragment fragment, VideoTutorial videoTutorial, WebViewFragment.WebViewFragmentListener webViewFragmentListener) {
        boolean isPlayYouTubeActivity = false;
        // China store or Chinese locale opens the tutorial's own link in a web view. Amazon
        // devices use the YouTube player only when the YouTube API service reports SUCCESS, and
        // otherwise use the embed page. All other devices use the YouTube player.
        boolean isPlayWebActivity = false;

        // Check if Device support YouTube Data API or not...
        if (Settings.appStoreType == Settings.APP_STORE.CHINA || Settings.getLocale(SettingFragment.getFragmentActivity()).equals(LangUtils.getLanguageNameWithResID(R.string.language_zh))) {
            isPlayYouTubeActivity = false;
            isPlayWebActivity = true;
        } else if (Settings.isAmazonDevice()) {
            YouTubeInitializationResult state = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(fragment.getContext());
            if (state == YouTubeInitializationResult.SUCCESS) {
                isPlayYouTubeActivity = true;
                isPlayWebActivity = false;
            } else {
                isPlayYouTubeActivity = false;
                isPlayWebActivity = false;
            }
        } else {
            isPlayYouTubeActivity = true;
            isPlayWebActivity = false;
        }

        // A tutorial event with the video type is logged for every call, whichever way the video
        // is then played.
        HashMap<String,String> hashmap = new HashMap<String,String>();
        hashmap.put("video type", videoTutorial.getType());
        DigiloomGameStatistics.getInstance().logGameStat(DigiloomGameStatistics.kFlurryTutorialEventName, hashmap);

        // The video ID is chosen per locale, and it is also the suffix of the embed URL below.
        String webUrl = videoTutorial.getVideoId(Settings.getLocale(fragment.getActivity()));

        if (isPlayYouTubeActivity) {
            Intent intent = new Intent(fragment.getActivity(), YoutubePlayer.class);
			// The player reads the URL from this static field, so it must be set before the
			// activity starts.
			YoutubePlayer.youtube_url = webUrl;
            fragment.startActivity(intent);
        } else{
            // A dialog fragment is dismissed first so that the web view in the overlay container
            // is not hidden behind it.
            if (fragment instanceof DialogFragment) {
                DialogFragment dialogFragment = (DialogFragment) fragment;
                // Auto Dismiss the DialogFragment first, then pop up the web view...
                dialogFragment.dismiss();
            }

            String playUrl = "https://www.youtube.com/embed/" + webUrl;
            if (isPlayWebActivity) {
                playUrl = videoTutorial.getLink();
            }
            WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.setWebUrl(playUrl);

            if (webViewFragmentListener != null) {
                webViewFragment.webViewFragmentListener = webViewFragmentListener;
            }

            // Whatever is in the overlay container is removed before the new web fragment is put
            // there.
            FragmentActivity activity = fragment.getActivity();
            FragmentHelper.removeFragment(activity.getSupportFragmentManager(), R.id.view_id_sub_overlay);
            FragmentHelper.switchFragment(activity.getSupportFragmentManager(), webViewFragment, R.id.view_id_sub_overlay, true);
        }
    }

    /**
     * Creating the instance starts a download at once, except in the China store, where the map
     * stays empty until loadLocalJsonFile or changeLocale fills it.
     */
    public VideoUtil(){
        if (Settings.appStoreType != Settings.APP_STORE.CHINA) {
            this.downloadInformation();
        }
    }

    public static VideoUtil getInstance(){
        if(instance == null){
            instance = new VideoUtil();
        }

        return instance;
    }

    /**
     * Precondition: the context must be an Activity, because it is cast to one. Entries are
     * appended to the current map without clearing it, so calling this twice in a row lists each
     * video twice.
     */
    public void loadLocalJsonFile(Context c) {
        VideoJson[] videoJsonArr = GSonUtils.loadVideoJsonFromAsset((Activity) c, "digiloom_video_zh.json");
        for (VideoJson json : videoJsonArr) {
            VideoTutorial videoData = new VideoTutorial(json.title, json.link, json.thumbnail, json.videoId, json.type);
            videoData.setLanguageTitle(json.title_en, json.title_fr, json.title_es, json.title_sc);
            ArrayList<VideoTutorial> arr = videoHashMap.get(json.type);
            if (arr == null) {
                arr = new ArrayList<>();
                videoHashMap.put(json.type, arr);
            }
            arr.add(videoData);
        }
        synchronizedLoadingStatus(true);
    }

    /**
     * Only a switch into or out of Chinese does anything; for example, English to French leaves
     * the map and the status untouched.
     */
    public synchronized void changeLocale(Context c, String oldLocale, String newLocale) {
        if (newLocale.equals(LangUtils.getLanguageNameWithResID(R.string.language_zh))) {
            // A new map, not a cleared one, so any download still in flight sees a different
            // identity and drops its result.
            videoHashMap = new HashMap<>();
            isLoadCompleted = false;
            loadLocalJsonFile(c);
        } else {
            if (oldLocale.equals(LangUtils.getLanguageNameWithResID(R.string.language_zh))) {
                // Clears the bundled entries in place before the network download starts.
                videoHashMap.clear();
                isLoadCompleted = false;
                this.downloadInformation();
            }
        }
    }
}
