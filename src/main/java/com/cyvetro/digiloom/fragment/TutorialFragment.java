/*
 * Shows the tutorial videos in a grid. If the shared VideoUtil singleton already holds a non-empty
 * tutorial list, the adapter is built at once. Otherwise the fragment registers itself as
 * VideoUtil's listener and asks for the JSON to be reloaded, then builds the adapter in
 * loadJsonFinish or shows an error popup in loadJsonFailed. Each cell loads its thumbnail with
 * Picasso and shows a title in the current locale. Releasing a cell's play button plays a click
 * sound and opens the video through VideoUtil.
 */
package com.cyvetro.digiloom.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.adapter.viewholder.VideoItemVH;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.model.VideoTutorial;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.VideoUtil;

import java.util.ArrayList;

public class TutorialFragment extends DigiloomRobotBaseFragment  implements VideoUtil.VideoUtilListener {

    private RecyclerView videoGridView;

    String url = "https://media-host.example/digiloom_video.json";

    VideoUtil videoUtil;

    /**
     * Orientation is set here only if getFragmentActivity() already returns an activity, so a
     * fragment built before one exists keeps the current orientation.
     */
    public TutorialFragment() {
        if (getFragmentActivity()!=null)
            getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.setLayoutId(R.layout.fragment_tutorial);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoGridView = (RecyclerView) view.findViewById(R.id.video_grid);
        // Declares that adapter changes do not change the RecyclerView's own size, so it can skip
        // a full relayout when items change.
        videoGridView.setHasFixedSize(true);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        videoGridView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        videoGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_grid_number)));

        // Cached data is used only when synchronizedLoadingStatus(false) returns true and the
        // tutorial list is non-null and non-empty. Every other outcome falls through to a reload,
        // whose result arrives in loadJsonFinish or loadJsonFailed.
        if (VideoUtil.getInstance().synchronizedLoadingStatus(false)) {
            ArrayList<VideoTutorial> videoTutorialArrayList = VideoUtil.getInstance().getVideoDataArrWithType(VideoTutorial.VIDEO_TYPE_TUTORIAL);
            if (videoTutorialArrayList!=null&&videoTutorialArrayList.size()>0)
                videoGridView.setAdapter(new videoGridAdapter(videoTutorialArrayList));
            else {
                // Registers as listener so the reloaded list reaches this fragment.
                VideoUtil.getInstance().setListener(this);
                VideoUtil.getInstance().reloadJsonFile();
            }
        }
        else{
            VideoUtil.getInstance().setListener(this);
            VideoUtil.getInstance().reloadJsonFile();
        }
    }

    // VideoUtil Listener
    @Override
    public void loadJsonFinish() {
        super.loadJsonFinish();
        // Rebuilds the adapter from the fresh data. A null or empty list starts another reload, so
        // this can repeat until a tutorial list arrives. Posted to the UI thread, because VideoUtil
        // reports from its download thread.
        getFragmentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<VideoTutorial> videoTutorialArrayList = VideoUtil.getInstance().getVideoDataArrWithType(VideoTutorial.VIDEO_TYPE_TUTORIAL);
                if (videoTutorialArrayList!=null&&videoTutorialArrayList.size()>0)
                    videoGridView.setAdapter(new videoGridAdapter(videoTutorialArrayList));
                else
                    VideoUtil.getInstance().reloadJsonFile();
            }
        });
    }

    /**
     * Shows an information popup with the video error text on the UI thread. All four button
     * callbacks are empty, so no reload is retried from here and the grid stays without an
     * adapter.
     */
    @Override
    public void loadJsonFailed() {
        getFragmentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopupDialogUtil.getInstance().showInfoPopup(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.string.popup_video_error_content, new PopupDialog.PopupDialogListener() {
                    @Override
                    public void popupDialogWhatIsThisPress(PopupDialog dialog) {

                    }
                    @Override
                    public void popupDialogNoPress(PopupDialog dialog) {

                    }
                    @Override
                    public void popupDialogOkPress(PopupDialog dialog) {

                    }
                    @Override
                    public void popupDialogYesPress(PopupDialog dialog) {

                    }
                });
            }
        });
    }

    /**
     * Binds a fixed list of tutorials to grid cells. When fresh data arrives, the fragment sets a
     * new adapter rather than updating this one.
     */
    class videoGridAdapter extends RecyclerView.Adapter<VideoItemVH> {
        ArrayList<VideoTutorial> videoTutorials;

        public videoGridAdapter(ArrayList<VideoTutorial> videoTutorials) {
            this.videoTutorials = videoTutorials;
        }

        @Override
        public VideoItemVH onCreateViewHolder(ViewGroup parent, int viewType) {
            VideoItemVH vh = new VideoItemVH(LayoutInflater.from(getActivity()).inflate(R.layout.video_grid_item, parent, false));
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(final VideoItemVH holder, final int position) {
            Picasso.with(getActivity()).load(videoTutorials.get(position).getThumbnail()).into(holder.thumbnail);
            // Reset on each bind because a recycled holder may still show the highlight from its
            // previous item.
            holder.videoBg.setVisibility(View.INVISIBLE);
            // The title follows the locale code from Settings; VideoTutorial.getTitle maps that
            // code to a title.
            holder.title.setText(videoTutorials.get(position).getTitle(Settings.getLocale(BaseViewFragment.getFragmentActivity())));
            // Works as a press state: DOWN shows the highlight, CANCEL hides it, and only UP hides
            // it, plays the click sound and starts the video. Returning true consumes every event,
            // which keeps the rest of the gesture coming to this listener.
            holder.btnPlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            holder.videoBg.setVisibility(View.VISIBLE);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            holder.videoBg.setVisibility(View.INVISIBLE);
                            SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                            VideoUtil.playYoutubeVideo(TutorialFragment.this, videoTutorials.get(position));
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            holder.videoBg.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return videoTutorials.size();
        }
    }

    /**
     * Gives each cell space pixels on its left, right and bottom and none on top. For example,
     * with space 8, neighbouring columns are 16 pixels apart, the outer columns sit 8 pixels from
     * the edges, and rows are 8 pixels apart.
     */
    class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.top = 0;
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
        }
    }
}
