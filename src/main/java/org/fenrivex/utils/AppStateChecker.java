/*
 * Finds a Recoapp's download record by appID in a cached copy of the application history and asks
 * ApkUtil for its state. resetChecker reloads both the history and the installed-package list.
 */
package org.fenrivex.utils;

import android.content.Context;

import java.util.List;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.eyeicon.model.Recoapp;

public class AppStateChecker{
	Context context;
	List<HistoryAppModel> models;
	public AppStateChecker(Context context){
		this.context = context;
		models= AppIconApplication.getHistory();
	}
	
	public void resetChecker(){
		models = null;
		models= AppIconApplication.getHistory();
		ApkUtil.getInstance(context).updateAppList();
	}
	
	/**
	 * The first record whose appID equals apk.id decides the state; no match gives APPSTATE_NEW.
	 */
	public int checkState(Recoapp apk){
		for(HistoryAppModel model:models){
			if(model.appID.equals(apk.id)){
				return ApkUtil.getInstance(context).getState(context, model, apk);
			}
		}
		return ApkUtil.APPSTATE_NEW;
	}
}
