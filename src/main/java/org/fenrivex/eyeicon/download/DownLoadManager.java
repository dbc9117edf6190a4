/*
 * Owns one background thread whose Looper runs a DownLoadManageHandler; callers get that handler
 * through getHandler and post download messages to it.
 */
package org.fenrivex.eyeicon.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class DownLoadManager extends Thread {
    private static DownLoadManager mInstance = null;
    private Handler handler;
    private final CountDownLatch handlerInitLatch;
    private Context context;
    
    /**
     * Lazily created under synchronization. The context from the first call is kept for all later
     * ones, and the thread still has to be started once.
     */
    public static synchronized DownLoadManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DownLoadManager(context);
        }
        return mInstance;
    }
    
    private DownLoadManager(Context context) {
        this.context = context;
        handlerInitLatch = new CountDownLatch(1);
    }
    
    /**
     * Blocks until run() has created the handler, so calling it before the thread starts waits
     * indefinitely; an interrupt is swallowed and can return null.
     */
    public Handler getHandler(){
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        Log.i("xsj",this + "DownLoadManager thread run");
        handler = new DownLoadManageHandler(context);
        // Counted down only after the handler exists, which releases callers waiting in
        // getHandler.
        handlerInitLatch.countDown();
        Looper.loop();
        // Reached only after the looper quits, as on the quit message.
        int i = 0 ;
        Log.i("xsj", "i = "+i);
    }

}
