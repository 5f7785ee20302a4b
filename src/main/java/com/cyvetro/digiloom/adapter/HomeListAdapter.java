/*
 * Builds the home screen list: row 0 is a header and each later row shows one ThemeLib from the
 * list, read at index position - 1. When the header row is bound, its buttons are handed to the
 * HomeFragment, and Browse and Create are routed to this adapter's own onClick. Tapping a theme
 * row plays a click sound, shows the loading dialog, and swaps a fragment into the overlay
 * container. Row 1 is special: it opens MyCollectionsFragment instead of a theme list and never
 * shows a lock icon.
 */
package com.cyvetro.digiloom.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.adapter.viewholder.HomeItemVH;
import com.cyvetro.digiloom.adapter.viewholder.HomeTopVH;
import com.cyvetro.digiloom.fragment.BaseViewFragment;
import com.cyvetro.digiloom.fragment.HomeFragment;
import com.cyvetro.digiloom.fragment.MyCollectionsFragment;
import com.cyvetro.digiloom.fragment.PatternViewFragment;
import com.cyvetro.digiloom.fragment.ThemeListviewFragment;
import com.cyvetro.digiloom.model.ThemeLib;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.LoadingDialog;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.ThemeManager;

import java.util.List;

/**
 * The View.OnClickListener role serves only the header's Browse and Create buttons; theme rows get
 * their own anonymous listeners in onBindViewHolder.
 */
public class HomeListAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    private static int ITEM_TOP = 0;
    private static int ITEM_NORMAL = 1;
    private static int ITEM_DIVIDER = 2;
    /**
     * Kept by reference and never copied, so it must not change size without a matching notify
     * call, or position - 1 lookups can go out of range.
     */
    private List<ThemeLib> mlibList;
    private Context mContext;
    /**
     * Receives the header's buttons on each header bind, so its button fields reflect whichever
     * HomeTopVH was bound most recently.
     */
    private HomeFragment fragment;

    public HomeListAdapter(List<ThemeLib> list, Context context, HomeFragment fragment){

        this.mlibList = list;
        this.mContext = context;
        this.fragment = fragment;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // getItemViewType returns ITEM_TOP only for position 0, so exactly one header holder is
        // inflated per list.
        if (viewType == ITEM_TOP) {
            return new HomeTopVH(LayoutInflater.from(mContext).inflate(R.layout.home_topview_item, viewGroup, false));
        }
        return new HomeItemVH(LayoutInflater.from(mContext).inflate(R.layout.home_listview_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof HomeItemVH) {
            // Position 0 is the header, so rows are shifted by one: with three themes there are
            // four rows, and position 2 reads mlibList.get(1).
            final ThemeLib lib = mlibList.get(position-1);
            HomeItemVH vh = ((HomeItemVH) viewHolder);
            vh.imageView.setImageResource(lib.getImageRes());
            vh.boardView.setBackgroundColor(lib.getBgColor());
            vh.button.setBackgroundResource(lib.getBtnRes());
            vh.button.setText(lib.getName());
            vh.imageView.measure(0, 0);
            ((HomeItemVH) viewHolder).actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                    // The loading dialog is shown right away, but the fragment swap is posted 50
                    // ms later on the click thread's looper, so show() has already run before the
                    // swap starts.
                    LoadingDialog.getInstance(BaseViewFragment.getFragmentActivity()).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // position is the final bind-time argument captured by this listener,
                            // so row 1 always opens the collections page, whichever ThemeLib sits
                            // at index 0.
                            if (position == 1) {
                                FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                                FragmentHelper.switchFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), MyCollectionsFragment.newInstance(false), R.id.view_id_overlay, true);
                            } else {
                                FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                                FragmentHelper.switchFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), ThemeListviewFragment.newInstance(lib.getIdRes()), R.id.view_id_overlay, true);
                            }
                        }
                    }, 50);
                }
            });
            // A locked theme shows the lock image; an unlocked one hides it with INVISIBLE, so the
            // row layout keeps its space.
            boolean isUnlocked = ThemeManager.getInstance().checkIsThemeUnlock(mContext, lib.getIdRes());
            vh.lockImageView.setVisibility(isUnlocked == true ? View.INVISIBLE : View.VISIBLE);
            // Row 1 overrides the unlock check and never shows a lock, which matches its tap
            // opening the collections page rather than a theme.
            if(position==1){
                vh.lockImageView.setVisibility(View.INVISIBLE);
            }
        } else if (viewHolder instanceof HomeTopVH) {
            // All five buttons are assigned before setTopBarItemOnClick is called, because that
            // method is the step that attaches listeners to these fields.
            fragment.btnFav = ((HomeTopVH) viewHolder).btnFav;
            fragment.btnSetting = ((HomeTopVH) viewHolder).btnSetting;
            fragment.btnTutorial = ((HomeTopVH) viewHolder).btnTutorial;
            fragment.btnAbout = ((HomeTopVH) viewHolder).btnAbout;
            fragment.btnHeart = ((HomeTopVH) viewHolder).btnHeart;
            fragment.setTopBarItemOnClick();
            ((HomeTopVH) viewHolder).btnBrowse.setOnClickListener(this);
            ((HomeTopVH) viewHolder).btnCreate.setOnClickListener(this);
            ((HomeTopVH) viewHolder).btnBack.setVisibility(View.INVISIBLE);
            ((HomeTopVH) viewHolder).btnSave.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so not even the header appears; any non-null list, even an
        // empty one, yields size + 1.
        return mlibList != null ? mlibList.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_TOP : ITEM_NORMAL;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Browse clears both the overlay and content containers before placing a new
            // ThemeListviewFragment in the content container.
            case R.id.browse_lib:
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                FragmentHelper.switchFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), new ThemeListviewFragment(), R.id.view_id_content, false);
                break;
            case R.id.create:
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                // Create opens an empty pattern editor by setting the NewCustomBand type on a
                // fresh PatternViewFragment before it is switched in.
                PatternViewFragment fragment = new PatternViewFragment();
                fragment.setBandType(PatternViewFragment.BandType.NewCustomBand);
                FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                FragmentHelper.switchFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), fragment, R.id.view_id_content, false);

                break;
        }
    }
}
