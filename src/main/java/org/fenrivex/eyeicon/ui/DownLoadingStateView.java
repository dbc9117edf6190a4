/*
 * Shows one tappable icon whose image reflects a download's state, and flips that download between
 * running and paused on each tap. bindHistoryModel stores the model and listener and picks the
 * starting state. onClick then updates the icon, writes the new state into the model's downstate
 * and notifies the listener. The label TextView is hidden at init but still receives the matching
 * text.
 */
package org.fenrivex.eyeicon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.utils.ApkUtil;

public class DownLoadingStateView extends LinearLayout implements View.OnClickListener{
	
	Context context;
	
	TextView appState = null;
	ImageView stateIcon = null;
	
	//添加状态-新增加的状态类型在此添加
	int[] stateIconRes = {
			R.drawable.icon_btn_list_download,
			R.drawable.icon_btn_list_pause,			//暂停下载
			R.drawable.icon_btn_list_install,		//已下，待安装
			R.drawable.icon_btn_list_launch,		//安装，待启动
			R.drawable.icon_btn_list_resatrt	};	//暂停，待继续
	//添加状态-新增加的状态类型在此添加
	int[] stateTextRes = {
			R.string.calldownload,
			R.string.pause, //暂停
			R.string.install, //安装
			R.string.launch, //打开
			R.string.continues //继续
			};
	
	HistoryAppModel app;
	
	/**
	 * Current state, used directly as the index into stateIconRes and stateTextRes, so a new state
	 * must sit at the index equal to its constant in both arrays.
	 */
	int state;
	
	DowningStateViewListener listener;
	
	public DownLoadingStateView(Context context,
                                AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public void init(Context context)
	{
		this.context=context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.appstateview,this,true);
		appState = (TextView)findViewById(R.id.app_state_name);
		appState.setVisibility(View.GONE);
		stateIcon = (ImageView)findViewById(R.id.app_state_icon);
		stateIcon.setOnClickListener(this);
		
	}
	
	public void bindHistoryModel(final HistoryAppModel app,DowningStateViewListener listener){
		this.listener=listener;
		this.app=app;
		
		// Only downstate 1 and 4 are copied. Any other value shows state 0, which a click leaves
		// alone.
		switch (app.downstate) {
		case ApkUtil.APPSTATE_DOWNING:
			state=ApkUtil.APPSTATE_DOWNING;
			break;
		case ApkUtil.APPSTATE_DOWNING_PAUSE:
			state=ApkUtil.APPSTATE_DOWNING_PAUSE;
			break;
		default:
			state=ApkUtil.APPSTATE_NEW;
			break;
		}
		appState.setText(stateTextRes[state]);
		stateIcon.setImageResource(stateIconRes[state]);
	}
	
	/**
	 * Changes only the view and state, so callers must update the model's downstate themselves, as
	 * onClick does.
	 */
	public void switchState(int newstate){
		appState.setText(stateTextRes[newstate]);
		stateIcon.setImageResource(stateIconRes[newstate]);
		state=newstate;
	}
	
	@Override
	public void onClick(View v) {
		if(v==stateIcon){
			Log.i("xsj", "AppStateView stateIcon click");
			switch (state) {
			case ApkUtil.APPSTATE_DOWNING:
				// Without a listener a tap changes nothing, so an unbound view stays as shown.
				if(listener!=null){
					//暂停，待继续
					switchState(ApkUtil.APPSTATE_DOWNING_PAUSE);
					// The view and model are updated before the listener runs, so the listener
					// already sees the new downstate.
					app.downstate=ApkUtil.APPSTATE_DOWNING_PAUSE;
					listener.onPauseDowning(app);
				}
				break;
			case ApkUtil.APPSTATE_DOWNING_PAUSE:
				if(listener!=null){
					//下载中
					switchState(ApkUtil.APPSTATE_DOWNING);
					app.downstate=ApkUtil.APPSTATE_DOWNING;
					listener.onContinueDowning(app);
				}
				break;
			default:
				break;
			}
			
		}
	}
	
	/**
	 * Both callbacks receive the same model instance that was bound, with downstate already set to
	 * the new value.
	 */
	public interface DowningStateViewListener{
		public void onPauseDowning(HistoryAppModel app);
		public void onContinueDowning(HistoryAppModel app);
	}
	
}
