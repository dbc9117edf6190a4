/*
 * Downloads a file from a URL on the calling thread and saves it to external storage when that is
 * ready, otherwise to the context's own directory. run() hands the stored url and apkName to
 * downFile, which opens an InputStream through getInputStreamFromURL and passes it to FileUtils
 * for writing.
 */
package org.fenrivex.eyeicon.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.fenrivex.utils.FileUtils;

public class AppDownLoadTask implements Runnable {
    String url;
    Context  context;
    String apkName;
    String packageName;

    public AppDownLoadTask(Context context,String url,String apkName,String packageName){
        this.url = url;
        this.context = context;
        this.apkName = apkName;
        this.packageName = packageName;
    }


    @Override
    public void run() {
        Log.i("appicon","run url = "+url+"; apkname = "+apkName);
        // Runs synchronously, so the thread executing this task stays blocked until the whole body
        // is written; the returned File is discarded.
        downFile(url,apkName);
    }

    public void downLoad(String url,String apkName) {
        FinalHttp fh = new FinalHttp();
        fh.download(url, apkName,new AjaxCallBack(){
            @Override
            public void onLoading(long count, long current) {
            }

            public void onSuccess(File t) {
            }
        });
    }

    /**
     * Returns null when no stream can be opened. If writing throws, the exception is only printed
     * and null is returned, because file is assigned only after a write succeeds.
     */
    public File downFile(String urlStr, String fileName){
        File file = null;
        InputStream inputStream = null;
        try{
            FileUtils fileUtils = new FileUtils();
            inputStream = getInputStreamFromURL(urlStr);
            if(inputStream == null)
                return null;
            if (FileUtils.isSDCardReady()) {
                file = fileUtils.write2SDFromInput("", fileName, inputStream);
            }
            else {
                file = fileUtils.write2ContextDirFromInput(context, fileName, inputStream);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not the write succeeded; a failure to close is only
            // printed and does not change the returned file.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Opens the URL through HttpURLConnection and returns the response body stream, or null if the
     * URL is malformed or connecting or reading fails; the caller owns the stream and must close
     * it.
     */
    public InputStream getInputStreamFromURL (String urlStr) {
        HttpURLConnection urlConn = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();
            inputStream = urlConn.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }
}
