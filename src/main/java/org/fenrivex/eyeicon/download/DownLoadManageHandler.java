/*
 * Runs download jobs on a Looper thread; messages start a download, resume one from a saved
 * HistoryAppModel, pause one or all, or quit. Each start builds a FinalHttp download and stores
 * its HttpHandler in finalhttps under the download id, so a later pause can find it, then shows
 * the progress notification. The download callbacks write state, time and byte counts back to the
 * application database, refresh the notification and forward events to the single bound observer.
 * The per-id observers map is kept separately and the callbacks never read it.
 */
package org.fenrivex.eyeicon.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.utils.ApkUtil;
import org.fenrivex.utils.Debug;

public class DownLoadManageHandler extends Handler {
    public Map<Long,List<DownLoaderObserver>> observers = new HashMap<Long,List<DownLoaderObserver>>();
    /**
     * Active transfers keyed by the string download id; an entry is added on each start and
     * removed only when a pause callback finds the history record.
     */
    public Map<String, HttpHandler> finalhttps = new HashMap<String, HttpHandler>();
    /**
     * The only observer the download callbacks notify; binding replaces any previous one.
     */
    public DownLoaderObserver observer = null;
    public static class DownLoader {
        String url;
        String filename;
        String downid;
        public DownLoader(String downid,String url,String filename) {
            this.url = url;
            this.filename = filename;
            this.downid = downid;
        }
    }
    public Context context;
    
    public DownLoadManageHandler(Context c) {
        context = c;
    }
    
    public void bindObserver(DownLoaderObserver o) {
        observer = o;
    }
    
    public void unbindObserver() {
        observer = null;
    }
    
    /**
     * Clears only when o is the bound observer, so an older component cannot unbind a newer one.
     */
    public void unbindObserver(DownLoaderObserver o) {
        if(observer == o)
            observer = null;
    }
    
    /**
     * Appends only when the map already holds a list for this id; for an unknown id the call does
     * nothing.
     */
    public void addObserver(long downloadid,DownLoaderObserver observer) {
        Debug.v("xsj", "addObserver downloadid = " + downloadid);
        if(observers.containsKey(downloadid)) {
            List<DownLoaderObserver> lists = observers.get(downloadid);
            lists.add(observer);
        }
    }
    
    public DownLoaderObserver getObserver(Long id) {
    	DownLoaderObserver observer =null;
    	if(observers.containsKey(id) && observers.get(id).size()!=0){
    		// Returns the most recently added observer for the id, or null when the id is absent
    		// or its list is empty.
    		observer = observers.get(id).get(observers.get(id).size()-1);  		
    	}
        return observer;
    }
    
    public void removeObserver(Long id,DownLoaderObserver obj) {
    	if(observers.containsKey(id) && observers.get(id).size()!=0){
    		Debug.v("xsj", "removeObserver id = "+id+"obj = "+obj);
    	    observers.get(id).remove(obj);
        }
    }
    
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        case R.id.quit:
            pauseAll();
            // handleMessage runs on the manager thread, so this stops that thread's looper and
            // lets DownLoadManager.run return; pause requests go out first.
            Looper.myLooper().quit();
            break;

        case R.id.download_continue:
        {
            HistoryAppModel model = (HistoryAppModel) message.obj;
            downLoad(model);
        }
            break;
        case R.id.download: {
            DownLoader loader = (DownLoader) message.obj;
            downLoad(loader.downid,loader.url,loader.filename);
        }
            break;
        case R.id.pauseall:
        {
            pauseAll();
        }
            break;
        case R.id.pause:
        {
        	String downid = (String) message.obj;
        	pauseDownLoadId(downid);	
        }
        	break;
        }
    }
    /**
     * Only logs when the id has no stored handler, for example when it was never started or was
     * already removed after a pause.
     */
    public void pauseDownLoadId(String downid){
    	HttpHandler fh = finalhttps.get(downid);
        if(fh!=null) {
            fh.pause();
            Debug.v("lgy", "cancel download id = "+downid+"stop");
        }else{
        	
        	Debug.v("lgy", "DownLoadManageHandler ##### handleMessage ### fh == null");
        }
    }
    public void pauseAll() {
        // Pauses by the application's list of records in the downloading state, not by the keys of
        // finalhttps; the notification is cancelled afterwards in every case.
        List<HistoryAppModel> datas = AppIconApplication.getDownloading();
        if(datas!=null) {
            for (HistoryAppModel model : datas) {
                pauseDownLoadId(model.getAppID());
            }
        }
        DownLoadNotification.getInstance(context).cancel();
    }
    
    public void pauseDownLoad(long downid,String urlStr,String fileName) {
       
    }
    
    public void resumeDownLoad(long downid,String urlStr,String fileName) {
       
    }
    
    /**
     * Shows the summary when at least one record is downloading, otherwise removes it.
     */
    public void updateNotification () {
        if(AppIconApplication.getDownloading().size() >0)
            DownLoadNotification.getInstance(context).show();
        else
            DownLoadNotification.getInstance(context).cancel();
    }
    /**
     * Marks the saved record as downloading in the database before restarting it with its stored
     * id, url and file name.
     */
    public void downLoad(HistoryAppModel model) {
        model.downstate = ApkUtil.APPSTATE_DOWNING;
        AppIconApplication.getDb().update(model);
        downLoad(model.appID,model.url,model.fileName);
        
    }
    
    
    public void downLoad(final String downid,String urlStr,String fileName) {
        FinalHttp fh = new FinalHttp();
        fh.configUserAgent("Mozilla/4.0");
        String url = urlStr;
        if  (urlStr.indexOf("?") >= 0) { 
            url += "&netType=" + AppIconApplication.netType;
        } else {
            url += "?netType=" + AppIconApplication.netType;
        }
        Log.v("appicon", "downLoad urlStr = " + url);
        HttpHandler<File> handler = fh.download(url, fileName, true, new AjaxCallBack<File>() {

            @Override
            public void onLoading(long count, long current) {
                Debug.v("xsj","downid = "+downid + ", observer = "+observer);
                Debug.v("xsj","count = "+count +" , current = "+current);
                if(observer!=null)
                    observer.onLoading(downid, count, current);
            }

            @Override
            public void onSuccess(File t) {
                Debug.v("xsj","onSuccess = "+t.getAbsolutePath());
                // The record is looked up by the same id. If none exists, the database and
                // notification are left alone, but the observer and the broadcast still fire.
                HistoryAppModel model = AppIconApplication.getHistory(downid);
                if(model!=null) {
                    model.downstate = ApkUtil.APPSTATE_DOWNED;
                    model.downloadTime = "" + System.currentTimeMillis();
                    // Both length and current are set to the file size, so the stored progress
                    // reads as complete.
                    model.length = "" + t.length();
                    model.current = "" + t.length();
                    AppIconApplication.getDb().update(model);
                    Debug.v("xsj","update  model downstate = "+ model.downstate);
                    updateNotification();
                }
                if(observer!=null)
                    observer.onSuccess(downid, t);
                // Sends the absolute path in the extra "filename" so receivers can act on the
                // finished file.
                Intent intent=new Intent();
                intent.putExtra("filename", t.getAbsolutePath());
                intent.setAction("org.fenrivex.eyeicon.DOWNLOAD_COMPLETE");
                context.sendBroadcast(intent);
            }

            @Override
            public void onPause(long count, long current) {
                HistoryAppModel model = AppIconApplication.getHistory(downid);
                if(model!=null) {
                    model.downstate = ApkUtil.APPSTATE_DOWNING_PAUSE;
                    model.downloadTime = "" + System.currentTimeMillis();
                    // The byte counts are stored as strings on the paused record so its progress
                    // can be shown again later.
                    model.length = "" + count;
                    model.current = "" + current;
                    AppIconApplication.getDb().update(model);
                    Debug.v("xsj","update  model downstate = "+ model.downstate);
                    updateNotification();
                    if(observer!=null)
                    	 observer.onPause(downid, count, current);
                	// After this removal a second pause for the id only logs; the removal is
                	// skipped when no record is found.
                	finalhttps.remove(model.appID);
                }
              
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                Debug.v("xsj","onFailure downstate = "+ strMsg);
                HistoryAppModel model = AppIconApplication.getHistory(downid);
                if(model!=null) {
                    // A failure gets the same paused state as a user pause, so it can be continued
                    // the same way. Unlike onPause, the handler stays in finalhttps and the
                    // notification is not refreshed.
                    model.downstate = ApkUtil.APPSTATE_DOWNING_PAUSE;
                    model.downloadTime = "" + System.currentTimeMillis();
                    AppIconApplication.getDb().update(model);
                    Debug.v("xsj","update  model downstate = "+ model.downstate);
                }
                if(observer!=null)
                    observer.onFailure(downid, t, strMsg);
            }
        } 
        );
        
        DownLoadNotification.getInstance(context).show();
        // Stored after download returns so pauseDownLoadId can find it by downid; a later start
        // with the same id replaces the earlier entry.
        finalhttps.put(downid, handler);
    }
    
    public void installApk(File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(Uri.fromFile(file), type);
    }
    /**
     * Events keyed by the string download id; in onPause, count is what the handler stores as
     * length and current what it stores as current.
     */
    public static interface DownLoaderObserver {
        public void onLoading(String downid, long count, long current);
        public void onSuccess(String downid, File t);
        public void onFailure(String downid, Throwable t, String strMsg);
        public void onPause(String downid, long count, long current);
    }
}
