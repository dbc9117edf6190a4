/*
 * Feeds a horizontal gallery of recommended apps, one item per RecommendApps showing its name and
 * icon. The list is fixed at construction and held by reference, so its size and contents follow
 * the caller's list. Views are recycled through a Holder stored as the view's tag.
 */
package org.fenrivex.eyeicon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.model.RecommendApps;
import org.fenrivex.utils.image.HttpImageFetcher;

/**
 * 推荐app横向滚动窗口的adapter
 *
 */
public class RecommendGalleryAdapter extends BaseAdapter {
	
	private final Context mContext;
	private final List<RecommendApps> recommendApps;

	HttpImageFetcher mImageFetcher;
    /**
     * 构造函数
     * @param context
     * @param in
     * @param mImageFetcher
     */
	public RecommendGalleryAdapter(Context context, List<RecommendApps> in, HttpImageFetcher mImageFetcher) {
		mContext = context;
		recommendApps = in;
		this.mImageFetcher = mImageFetcher;
	}
	
	@Override
	public int getCount() {
		// A null list gives no items.
		return (recommendApps != null) ? recommendApps.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return recommendApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if(convertView == null ){
			convertView = LayoutInflater.from(
					mContext).inflate(R.layout.gallery_item, parent,false);
			holder = new Holder();
			holder.contentView = (TextView) convertView.findViewById(R.id.itemtext);
			holder.iconView = (ImageView) convertView.findViewById(R.id.itemimage);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		holder.contentView.setText(recommendApps.get(position).name);
		// The icon is requested on every bind, so a recycled view is asked to load the current
		// app's icon.
		mImageFetcher.loadImage(recommendApps.get(position).icon, holder.iconView);
		return convertView;
	}

	/**
	 * Non-static inner class, so each Holder keeps a reference to its adapter.
	 */
	class Holder{
		TextView contentView ;
		ImageView iconView;
	}
}
