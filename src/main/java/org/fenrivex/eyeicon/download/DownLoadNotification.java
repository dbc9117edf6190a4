/*
 * Keeps one status-bar notification that sums up download progress. show() counts downloading and
 * paused records from AppIconApplication, formats the count into the title and posts it under
 * NOTIFICATION_ID, so each call replaces the previous notification; cancel() removes it.
 */
package org.fenrivex.eyeicon.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.activity.DownLoadManagerActivity;

public class DownLoadNotification {
    private Notification n = null;
    private NotificationManager nm = null;
    private Context mContext = null;
    private PendingIntent pendingIntent = null;
    
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    NotificationManager mNotificationManager;
    /**
     * Lazily created without synchronization; keeps the context from the first getInstance call.
     */
    private static DownLoadNotification instance = null;
    private String content = null;
    private String contentFormat = null;
    private DownLoadNotification(Context context){
        // save the context for my own use
        mContext = context;
        // Has a single %d, so String.format uses only the first argument and the downloaded count
        // passed in show has no effect.
        contentFormat = "正在下载%d个应用";
    }
    private void issueNotification(String msg) {
        // The message serves as both the title and the expanded big text.
        builder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.ic_launcher).setContentTitle(msg)
                .setContentText(mContext.getString(R.string.ping)) .setDefaults(Notification.DEFAULT_LIGHTS).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)); 


        // Creates an Intent for the Activity
       Intent resultIntent = new Intent(mContext, DownLoadManagerActivity.class);
       // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates; tapping
       // opens DownLoadManagerActivity.
       PendingIntent resultPendingIntent = PendingIntent.getActivity( mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       builder.setContentIntent(resultPendingIntent);
       
        issueNotification(builder);
    }
    private void issueNotification(NotificationCompat.Builder builder) {
        // Fetched on every issue; cancel depends on this field having been set here.
        mNotificationManager = (NotificationManager) mContext .getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds an anonymous Notification object from the builder, and passes it to the NotificationManager
        mNotificationManager.notify( NOTIFICATION_ID, builder.build());
    }
   

    public static DownLoadNotification getInstance(
            Context context) {
		if (instance == null) {
			instance = new DownLoadNotification(context);
		}
		return instance;
	}
    
    public void show(){
    	int downloading = AppIconApplication.getDownloading().size();
        int downloaded = AppIconApplication.getDownloaded().size();
        int downloadingPause = AppIconApplication.getDownloadingPause().size();
        
        // For example, 2 downloading and 1 paused put 3 into the %d.
        content = String.format(contentFormat, downloading+downloadingPause,downloaded);
        issueNotification(content);
    }
    
    public void cancel(){
         // nothing to cancel if no notification was ever issued
         if (mNotificationManager != null)
             mNotificationManager.cancel(NOTIFICATION_ID);
    }


}
