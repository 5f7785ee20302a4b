/*
 * Lists saved patterns in one of two modes, chosen by a boolean in the arguments. One mode shows
 * bookmarked pattern file names through MyFavCollectionsAdapter. The other shows files from the
 * XmlMaker directory, newest first, limited to json files other than syncdata that have a png of
 * the same base name.
 */
package com.cyvetro.digiloom.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.adapter.MyCollectionsAdapter;
import com.cyvetro.digiloom.adapter.MyFavCollectionsAdapter;
import com.cyvetro.digiloom.utils.PatternManager;
import com.cyvetro.digiloom.utils.XmlMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MyCollectionsFragment extends DigiloomRobotBaseFragment {

	private RecyclerView recyclerView;
	private static String THEME_ID_KEY = "THEME_TYPE";
	/**
	 * Bundle key for the flag that chooses the bookmark list.
	 */
	private static String SHOW_FAV_LIST_KEY = "SHOW_FAV_LIST";
	boolean isShowFavList = false;
	
	public MyCollectionsFragment() {
		if (getFragmentActivity() != null) {
			getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		super.setLayoutId(R.layout.fragment_theme_listview);
	}

	public static MyCollectionsFragment newInstance(boolean isShowFavList) {
		MyCollectionsFragment fragment = new MyCollectionsFragment();
		// Kept in the arguments bundle, so an instance rebuilt by the system shows the same list.
		Bundle args = new Bundle();
		args.putBoolean(SHOW_FAV_LIST_KEY, isShowFavList);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// An instance built without newInstance has no arguments and shows the file list.
		if (getArguments() != null) {
			isShowFavList = getArguments().getBoolean(SHOW_FAV_LIST_KEY);
		}
		recyclerView = (RecyclerView) view.findViewById(R.id.theme_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		if (isShowFavList) {
			recyclerView.setAdapter(new MyFavCollectionsAdapter(getActivity(),
					PatternManager.getInstance().getAllBookmarkPatternFileNameArr(getContext())));
			return;
		}

		File filesDirectory = new File(XmlMaker.getFileDir());
		// listFiles gives null when the directory is missing or cannot be read. Both null and an
		// empty result produce an empty adapter.
		File[] tempFileList = filesDirectory.listFiles();
		if (tempFileList == null || tempFileList.length <= 0) {
			recyclerView.setAdapter(new MyCollectionsAdapter(getActivity(), new File[]{}, this));
			return;
		}

		// Newest files first
		Arrays.sort(tempFileList, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				long time2 = file2.lastModified();
				long time1 = file1.lastModified();
				// Orders by descending modification time and compares the values instead of
				// subtracting them, so large long differences cannot overflow. Example: time1 =
				// 200 and time2 = 100 give -1, which puts file1 first.
				return time2 < time1 ? -1 : time2 == time1 ? 0 : 1;
			}
		});

		List<File> availableFiles = new ArrayList<>();
		for (File tempFile : tempFileList) {
			String name = tempFile.getName();
			// Splits on literal dots. The extension is the last piece and the base name is the
			// first piece. Example: "a.b.json" is kept only if "a.png" exists.
			String[] nameArr = name.split("\\.");
			String extension = nameArr[nameArr.length - 1];
			if (extension != null && extension.equals("json") && !nameArr[0].equals("syncdata") && new File(XmlMaker.getFilePath(nameArr[0] + ".png")).exists()) {
				availableFiles.add(tempFile);
			}
		}
		// The files keep the newest-first order while being copied into the array the adapter
		// takes.
		if (availableFiles.size() > 0) {
			File[] newFileList = new File[availableFiles.size()];
			for (int i = 0; i < availableFiles.size(); i++) {
				newFileList[i] = availableFiles.get(i);
			}
			recyclerView.setAdapter(new MyCollectionsAdapter(getActivity(), newFileList, this));
		} else {
			recyclerView.setAdapter(new MyCollectionsAdapter(getActivity(), new File[]{}, this));
		}
	}
}
