/*
 * Side menu fragment that fills a list with icon and title rows and forwards the tapped row's
 * position to its host activity. The host is captured in onAttach and must implement
 * OnMainMenuItemSelectListener, so row taps reach it as plain positions that line up with the
 * FUNCTION_ constants.
 */
package org.fenrivex.eyeicon.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenrivex.eyeicon.R;

public class MainMenuFragment extends SherlockFragment {
	/**
	 * Values match list positions: rows are built in ITEM_TITLES order, so position 0 is search
	 * and 3 is info.
	 */
	public static final int FUNCTION_SEARCH = 0;
	public static final int FUNCTION_HISTORY = 1;
	public static final int FUNCTION_HOT = 2;
	public static final int FUNCTION_INFO = 3;
	public static final int FUNCTION_FAVORITE = 4;
	/**
	 * Parallel to ITEM_TITLES by index; the build loop runs over this array's length, so
	 * ITEM_TITLES must be at least as long.
	 */
	private static final int[] ITEM_DRAWABLES = {R.drawable.side_menu_camera_bg, 
		R.drawable.side_menu_download_bg, 
		R.drawable.side_side_menu_box_bg,
		R.drawable.side_menu_info_bg};
	
	private static final int[] ITEM_TITLES = {R.string.search, R.string.history, R.string.hot, R.string.info};
	
	OnMainMenuItemSelectListener mListener;
	
	public static MainMenuFragment newInstance() {
		return new MainMenuFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		if (container == null)
			return null;
		View v = inflater.inflate(R.layout.slidingmenu_fragment, container,false);
		ListView listview = (ListView) v.findViewById(R.id.menu_content_list);
		// Each row is a map whose PIC and TITLE keys the SimpleAdapter binds to the icon and text
		// views of menu_listitem; for example index 1 pairs side_menu_download_bg with the history
		// title.
		List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < ITEM_DRAWABLES.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("PIC", ITEM_DRAWABLES[i]);
			map.put("TITLE", getActivity().getString(ITEM_TITLES[i]));
			contents.add(map);
		}

		listview.setSelection(0);
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), contents,
				R.layout.menu_listitem, new String[] { "PIC", "TITLE" },
				new int[] { R.id.listitem_pic, R.id.listitem_content });
		listview.setAdapter(adapter);

		// 左边的list页面的点击事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				// mListener is set in onAttach; the check keeps a tap from failing when it is
				// absent.
				if(mListener != null){
					mListener.OnMainMenuItemSelect(position);
				}
			}
		});
		return v;
	}

	public static interface OnMainMenuItemSelectListener{
		public abstract void OnMainMenuItemSelect(int item);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails fast when the host does not implement the interface, and the rethrown
			// exception names the host.
			mListener = (OnMainMenuItemSelectListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMainMenuItemSelectListener");
		}
	}
}
