/*
 * Supplies rows for list views whose items share the applist_item layout, leaving each item's
 * binding to subclasses. getView inflates a row once, caches its child views in a Holder kept as
 * the row's tag, hides the warning line and then calls setItem with the item at that position. The
 * item list is held by reference and can be replaced, cleared or extended.
 */
package org.fenrivex.eyeicon.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.ui.AppStateView;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.image.HttpImageFetcher;

/**
 * app列表的adapter
 * 
 */
public abstract class AppListAdapter<T> extends BaseAdapter {

	/**
	 * listitem的辅助数据
	 */
	public static class Holder {
		public ImageView icon = null;// app的icon
		public TextView info1 = null;
		public TextView info2 = null;
		public TextView info3 = null;
		public AppStateView appState = null;// app的状态
		/** 隐藏最后一行 */
		public void hideInfo3(){
			// getView calls this before each bind, so a recycled row does not keep the warning
			// shown for an earlier item.
			info3.setVisibility(View.GONE);
		}
		/** 显示最后一行的风险提示文字和图标 */
		public void showInfo3Text(Context context){
			info3.setVisibility(View.VISIBLE);
			info3.setText(R.string.waring);
			Drawable warning = context.getResources().getDrawable(R.drawable.warning);
			
			// Puts the warning drawable to the right of the text, sized to its intrinsic width and
			// height.
			info3.setCompoundDrawablesWithIntrinsicBounds(null, null, warning, null);
		}
		void SetImage(Context context,int iconID){
		}
	}

	Context context;
	List<T> items;
	
	AppStateChecker checker;
	HttpImageFetcher imageFetcher;

	public AppListAdapter(Context context) {
		this.context = context;
		items = new ArrayList<T>();
	}

	/**
	 * Keeps the caller's list itself, so clearData and addData change that list too.
	 */
	public AppListAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
	}

	public AppListAdapter(Context context, AppStateChecker checker,HttpImageFetcher mImageFetcher, List<T> items) {
		this.items = items;
		this.context = context;
		this.checker = checker;
		imageFetcher = mImageFetcher;
	}

	/**
	 * Leaves items null, so getCount reports 0, but clearData, addData and getItem need a list
	 * from setData first.
	 */
	public AppListAdapter(Context context, AppStateChecker checker,	HttpImageFetcher imageFetcher) {
		this.context = context;
		this.checker = checker;
		this.imageFetcher = imageFetcher;
	}
    
	public List<T> getData(){
		return items;
	}
	
	/**
	 * Swaps in the given list without copying it; the list view redraws only after
	 * notifyDataSetChanged.
	 */
	public void setData(List<T> items){
		this.items = null;
		this.items = items;
	}
	
	public void clearData(){
		items.clear();
	}
	public void addData(List<T> data){
		items.addAll(data);
	}
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.applist_item, parent, false);
			holder = new Holder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.app_icon_view);
			holder.info1 = (TextView) convertView
					.findViewById(R.id.app_item_info1);
			holder.info2 = (TextView) convertView
					.findViewById(R.id.app_item_info2);
			holder.info3 = (TextView) convertView.findViewById(R.id.app_item_info3);
			holder.appState = (AppStateView) convertView
					.findViewById(R.id.app_state_layout);
			// The tag lets a recycled row reuse its Holder instead of repeating findViewById.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// 在更新数据之前需要将界面复原
		holder.hideInfo3();
		T t = (T) getItem(position);
		setItem(t, holder);
		return convertView;
	}

	/**
	 * Called after hideInfo3, so info3 stays hidden unless the subclass shows it, for instance
	 * through showInfo3Text.
	 */
	public abstract void setItem(T item, Holder holder);

}
