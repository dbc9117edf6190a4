/*
 * Shows download history rows with name, size, download date, icon and install state, and in edit
 * mode swaps the state view for a checkbox on each row. Checkbox choices live in a map keyed by
 * list position. A select-all call fills the map for every current position, a row first shown in
 * edit mode takes the select-all value, and each toggle writes its position back. Callers read the
 * map through getSelectedMap.
 */
package org.fenrivex.eyeicon.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.eyeicon.ui.AppStateView;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.Debug;
import org.fenrivex.utils.Utils;
import org.fenrivex.utils.image.HttpImageFetcher;

/**
 * 历史app列表的adapter
 * 
 */
public class HistoryAppAdapter extends AppListAdapter<HistoryAppModel> {

	/**
	 * Hides the parent's field of the same name; the parent's copy stays null because
	 * super(context) is used, and setItem reads this one.
	 */
	HttpImageFetcher imageFetcher;
	/** 历史列表是否为编辑状态*/
	private boolean isEditState = false;
	/** 下面的全选按钮是否是被点中*/
	private boolean isSelectAll = false;
	/** 记录每一条Item的选中情况*/
	private HashMap<Integer, Boolean> isSelectedMap = null;



	public HistoryAppAdapter(Context context, AppStateChecker checker,
			HttpImageFetcher imageFetcher) {
		super(context);
		this.imageFetcher = imageFetcher;
		this.checker = checker;
		this.isSelectedMap = new HashMap<Integer, Boolean>();

	}
	
	
	/**
	 * Writes keys 0 to getCount() - 1 only: with 3 items it sets 0, 1 and 2, and any higher keys
	 * left from a longer earlier list keep their old values.
	 */
	private void initSelectedState(boolean initValue) {
		Debug.v("lgy", "getCount()  :  " + getCount());
		for (int i = 0; i < getCount(); i++) {
			isSelectedMap.put(i, initValue); 
		}
	}
	
	

	public void setSelectedMap(HashMap<Integer, Boolean> isSelectedMap) {
		this.isSelectedMap = isSelectedMap;
	}

	public void setSelectAllItemState(boolean state) {
		this.isSelectAll = state;
		initSelectedState(isSelectAll);
	}
	/**
	 * 获取每一个item的选中情况
	 * @return 以位置为键的选中情况，选中为true 未选为false 
	 */
	public HashMap<Integer, Boolean> getSelectedMap() {
		// Returns the live map, so later toggles show up in what the caller already holds.
		return isSelectedMap;
	}
	
	/**
	 * Takes effect only on the next getView for each row.
	 */
	public void setEditState(boolean state) {
		this.isEditState = state;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ExtendHolder holder = null;
		final int pos = position;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.applist_item_history, parent, false);
			holder = new ExtendHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.app_icon_view);
			holder.info1 = (TextView) convertView
					.findViewById(R.id.app_item_info1);
			holder.info2 = (TextView) convertView
					.findViewById(R.id.app_item_info2);
			holder.info3 = (TextView) convertView
					.findViewById(R.id.app_item_info3);
			holder.appState = (AppStateView) convertView
					.findViewById(R.id.app_state_view);
			holder.check = (CheckBox)convertView.findViewById(R.id.app_state_select);
			convertView.setTag(holder);
		} else {
			holder = (ExtendHolder) convertView.getTag();
		}
		// Unlike the base getView, hideInfo3 is not called here, and setItem fills info3 with the
		// download date.
		final HistoryAppModel item = (HistoryAppModel) getItem(position);
		setItem(item, holder);
		if(isEditState){
			holder.appState.setVisibility(View.GONE);
			holder.check.setVisibility(View.VISIBLE);
			// The listener is set before setChecked below, so that call also writes the same value
			// back to the map; replacing it on each bind stops a recycled checkbox from updating
			// an earlier row's position.
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					 isSelectedMap.put(pos,isChecked);
					
				}
			});
			
			// A row without a map entry starts at isSelectAll; a row scrolled out and back keeps
			// the choice made by hand.
			if (!isSelectedMap.containsKey(pos))
				isSelectedMap.put(pos,isSelectAll);
			holder.check.setChecked(isSelectedMap.get(pos));
			
		}else{
			holder.appState.setVisibility(View.VISIBLE);
			holder.check.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	

	@Override
	public void setItem(HistoryAppModel app, Holder holder) {
		holder.info1.setText(app.apkName);
		holder.info2.setText(Utils.formatSizeMB(app.getLongLength())+"M");
		holder.info3.setText(Utils.formatDate(app.downloadTime));
		
		// A Recoapp carrying only the file name and app id is built so the state view can check
		// this app through bindApp.
		Recoapp t = new Recoapp();
		t.filename = app.fileName;
		t.id = app.appID;
		holder.appState.bindApp(
				checker, null, t);
		if (!TextUtils.isEmpty(app.icon)) {
			imageFetcher.loadImage(app.icon, holder.icon);
		}
	}

	public static class ExtendHolder extends Holder {
		/**item的选择box*/
		 public CheckBox check = null;
	}

}
