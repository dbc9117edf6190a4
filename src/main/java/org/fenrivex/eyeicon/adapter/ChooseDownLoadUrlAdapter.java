/*
 * Lists download sources, one row per DL showing its source name and version. A click on a row's
 * button hands that row's DL to the ChooseListener, if one is set.
 */
package org.fenrivex.eyeicon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.model.DL;

public class ChooseDownLoadUrlAdapter extends BaseAdapter {
	Context context;
	List<DL> dldatas;
	/**
	 * May be null; the click handler checks it at click time, so it can also be set or replaced
	 * after construction.
	 */
	public ChooseListener listener;
	public ChooseDownLoadUrlAdapter(Context context, List<DL> dldatas,ChooseListener listener) {
		this.context = context;
		this.listener = listener;
		this.dldatas = dldatas;
	}

	@Override
	public int getCount() {
		return dldatas == null ? 0 : dldatas.size();
	}

	@Override
	public Object getItem(int position) {
		return dldatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HotHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.download_src_list_item, parent, false);
			holder = new HotHolder();
			holder.appName = (TextView) convertView
					.findViewById(R.id.src_name);
			holder.appVersion = (TextView) convertView.findViewById(R.id.src_version);
			holder.appDownload = (Button) convertView.findViewById(R.id.btn_download);
			// Hidden once when the row is inflated; getView never makes it visible again.
			holder.appDownload.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (HotHolder) convertView.getTag();
		}
		// 数据更新操作
		final DL app = (DL) getItem(position);
		holder.appName.setText(app.src_name);
		holder.appVersion.setText(app.version);
		// A new listener is attached on every bind, so a recycled row reports the DL now at its
		// position rather than an earlier one.
		holder.appDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onChooseListener(app);
				}
				
			}
		});
		return convertView;
	}

	private static class HotHolder {
		TextView appName = null;
		TextView appVersion = null;
		Button appDownload = null;
	}
	public  interface ChooseListener{
		public void onChooseListener(DL dl);
	}
}
