/*
 * Shows one page of pattern icons for a single group as a grid. newInstance packs the icon arrays,
 * group ID and group index into the arguments, and onCreate reads them back. onCreate also
 * resolves the group and its column count through the DataManager singleton. onCreateView builds
 * the grid but hands the data to the adapter only after the first layout pass, once the list
 * height is known. Item clicks and holds from the adapter are passed on to whatever
 * PatternPageFragmentListener has been set, and are dropped while none is set.
 */
package com.cyvetro.digiloom.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.adapter.PatternRecyclerViewAdapter;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.data.Groups;

import java.util.ArrayList;

public class PatternPageFragment extends Fragment implements
		PatternRecyclerViewAdapter.PatternRecyclerViewAdapterListener {
	public static final String GROUP_INDEX = "GROUP_INDEX";
	public static final String ICON_LIST = "ICON_LIST";
	public static final String ICON_ID_LIST = "ICON_ID_LIST";
	public static final String GROUP_ID = "GROUP_ID";
	private int groupIndex = 0;
	private int[] iconList;
	private ArrayList<Integer> iconsIDList;
	private Groups group;
	private int spanCount;

	public View view;
	private RecyclerView mRecyclerView;
	private PatternRecyclerViewAdapter patternRecyclerViewAdapter;
	private PatternPageFragmentListener patternPageFragmentListener;

	/**
	 * The group travels as its integer ID rather than as an object, and onCreate looks it up
	 * again. The Bundle is sized for the four entries stored here, under the same keys onCreate
	 * reads.
	 */
	public static final PatternPageFragment newInstance(int[] iconList, ArrayList<Integer> iconsIDList ,int groupID,int groupIndex) {
		PatternPageFragment fragment = new PatternPageFragment();
		Bundle args = new Bundle(4);
		args.putIntArray(ICON_LIST, iconList);
		args.putIntegerArrayList(ICON_ID_LIST, iconsIDList);
		args.putInt(GROUP_ID, groupID);
		args.putInt(GROUP_INDEX, groupIndex);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, every field keeps its default: index 0, null lists, null group and a
		// span count of 0.
		if (getArguments() != null) {
			this.groupIndex = getArguments().getInt(GROUP_INDEX);
			this.iconList = getArguments().getIntArray(ICON_LIST);
			this.iconsIDList = getArguments().getIntegerArrayList(ICON_ID_LIST);

			int groupID = getArguments().getInt(GROUP_ID);
			this.group = DataManager.getInstance().getGroupsByGroupId(groupID);
			// The span count is derived from the resolved group and becomes the number of grid
			// columns in onCreateView.
			spanCount = DataManager.getInstance().getSpanCount(group);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_grid_page, container, false);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.pattern_recyclerview);

		GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(),spanCount);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// The adapter starts with no data from this fragment; everything is set in the layout
		// callback below.
		patternRecyclerViewAdapter = new PatternRecyclerViewAdapter(getActivity(),this);
		mRecyclerView.setAdapter(patternRecyclerViewAdapter);

		// Configure the adapter once the list has been laid out and its height is known
		mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The height is valid only after layout. The listener removes itself straight away
				// because global layout fires on every relayout, and without removal the adapter
				// would be reconfigured each time.
				int height = mRecyclerView.getHeight();
				mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// The height is passed before the group and icon data, so the adapter already has
				// it when it receives the lists.
				patternRecyclerViewAdapter.setHeight(height);
				patternRecyclerViewAdapter.setGroupIndex(groupIndex);
				patternRecyclerViewAdapter.setGroup(group);
				patternRecyclerViewAdapter.setIconList(iconList, iconsIDList);
				patternRecyclerViewAdapter.setOnItemClickListener(PatternRecyclerViewItemClickListener);
				patternRecyclerViewAdapter.setPatternRecyclerViewAdapterListener(PatternPageFragment.this);
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only the position is forwarded; the clicked view is not passed on to the page listener.
	 */
	private PatternRecyclerViewAdapter.OnRecyclerViewItemClickListener PatternRecyclerViewItemClickListener = new PatternRecyclerViewAdapter.OnRecyclerViewItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			if (patternPageFragmentListener != null) {
				patternPageFragmentListener.onItemClick(position);
			}
		}
	};

	@Override
	public void onItemHold(String imageName) {
		if (patternPageFragmentListener != null) {
			patternPageFragmentListener.onItemHold(imageName);
		}
	}

	/**
	 * Measurement reports from the adapter are accepted and ignored.
	 */
	@Override
	public void onItemMeasured(int index, int height) {

	}

	/**
	 * Does nothing until onCreateView has created the adapter.
	 */
	public void refresh() {
		if (patternRecyclerViewAdapter != null) {
			patternRecyclerViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Can be set at any time; callbacks that arrive before it is set are lost.
	 */
	public void setPatternPageFragmentListener(PatternPageFragmentListener patternPageFragmentListener) {
		this.patternPageFragmentListener = patternPageFragmentListener;
	}

	public interface PatternPageFragmentListener {
		public void onItemClick(int position);

		public void onItemHold(String imageName);
	}

}
