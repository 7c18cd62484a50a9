/*
 * Runs each file download in its own AsyncTask and reports every stage in three ways: a local
 * broadcast on DOWNLOAD_BROADCAST, an optional DownloadListener, and the DownloadContext's own
 * callbacks. download registers the context in downloadContextList, keyed by url, until the task
 * ends. cancel only raises the context's cancel flag, which the background loop checks between
 * chunks. The COMPLETE broadcast also carries isSuccess, isCancel and msg.
 */
package com.quaviro.sled.download;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.app.DownloadContext;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {

    /**
     * Action of every broadcast sent here; the type extra tells the stage and the url extra tells
     * which download.
     */
    public static final String DOWNLOAD_BROADCAST = AppGlobal.packageName + ".DOWNLOAD_BROADCAST";
    public static final int DOWNLOAD_START = 0, DOWNLOAD_PROGRESS = 1, DOWNLOAD_COMPLETE = 2;

    public static DownloadManager instance;
    public static DownloadManager getInstance() {
        if(instance == null)
            instance = new DownloadManager();
        return instance;
    }

    /**
     * Downloads currently in flight. download adds an entry, and the entry is removed when its
     * task finishes or when cancel is called.
     */
    protected List<DownloadContext> downloadContextList = new ArrayList<>();
    public boolean hasDownloadContext(String url) {
        return getDownloadContext(url) != null;
    }

    public DownloadContext getDownloadContext(String url) {
        // Linear search for an exact url match. url must not be null, since equals is called on
        // it. Returns null when nothing matches.
        for(DownloadContext downloadContext : downloadContextList)
            if(url.equals(downloadContext.url))
                return downloadContext;
        return null;
    }

    public void download(final DownloadContext downloadContext, final DownloadListener downloadListener) {
        // A second request for a url that is already in the list only shows a toast; no task
        // starts and the listener gets no callbacks.
        if(hasDownloadContext(downloadContext.url)) {
            Toast.makeText(CMBaseApplication.Instance, "该文件下载已添加到队列中！", Toast.LENGTH_LONG).show();
            return;
        }


        downloadContextList.add(downloadContext);

        AsyncTask<Void, Integer, Void> asyncTask = new AsyncTask<Void, Integer, Void>() {
            String msg; // 失败原因，随完成广播发出
            boolean isSuccess = false;
            // The target path is fixed when the task is built. onPreExecute creates its parent and
            // deletes any old file at that path, including a partial file from an earlier run.
            File saveFile = new File(downloadContext.savePath);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                File saveFileParent = saveFile.getParentFile();
                if(!saveFileParent.exists())
                    saveFileParent.mkdirs();
                if(saveFile.exists())
                    saveFile.delete();
                Intent broadcastIntent = new Intent(DOWNLOAD_BROADCAST);
                broadcastIntent.putExtra("type", DOWNLOAD_START);
                broadcastIntent.putExtra("url", downloadContext.url);
                CMBaseApplication.Instance.sendLocalBroadcast(broadcastIntent);

                if(downloadListener != null)
                    downloadListener.downloadStart();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int progress = values[0];
                Intent broadcastIntent = new Intent(DOWNLOAD_BROADCAST);
                broadcastIntent.putExtra("type", DOWNLOAD_PROGRESS);
                broadcastIntent.putExtra("url", downloadContext.url);
                broadcastIntent.putExtra("progress", progress);
                CMBaseApplication.Instance.sendLocalBroadcast(broadcastIntent);

                if(downloadListener != null)
                    downloadListener.downloadUpdate(progress);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    RequestContext requestContext = HttpRequestClient.createRequestContext();
                    requestContext.setUrl(downloadContext.url);
                    HttpRequest httpRequest = new HttpRequest();
                    ResponseContext responseContext = httpRequest.request(requestContext);

                        // A size given by the caller wins over the response's Content-Length.
                        if(downloadContext.size == null)
                            downloadContext.size = responseContext.getContentLength();
                        long allLen = downloadContext.size;

                        InputStream in = responseContext.getData();
                        FileOutputStream fos = null;
                        try {
                        fos = new FileOutputStream(saveFile);
                        byte[] buf = new byte[1024];
                        int buf_len = 0, currentLen = 0;
                        int lastProgress = 0;
                        while ((buf_len = in.read(buf)) != -1) {
                            // Cancel is seen only between chunks, so at most one more 1024-byte
                            // read happens after cancel is set. The partial file is kept and
                            // isSuccess stays false.
                            if(downloadContext.cancel) { // 下载取消
                                fos.flush();
                                fos.close();

                                return null;
                            }
                            fos.write(buf, 0, buf_len);
                            currentLen += buf_len;
                            // Example: with allLen 2048 and two 1024-byte chunks, progress is 50
                            // and then 100. Progress is published only when the percentage changes
                            // and allLen is positive, so an unknown or zero length sends no
                            // progress at all.
                            int progress = (int) (currentLen * 100.00 / allLen);

                            if(allLen > 0 && lastProgress != progress) {
                                lastProgress = progress;
                                publishProgress(progress);
                            }
                        }
                        fos.flush();
                        fos.close();

                        isSuccess = true;
                        } finally {
                            try {
                                if(fos != null)
                                    fos.close();
                            } finally {
                                if(in != null)
                                    in.close();
                            }
                        }
                } catch (Exception e) {
                    // Any failure ends here, including one in the request itself. msg goes out
                    // with the COMPLETE broadcast and isSuccess stays false.
                    msg = e.getMessage();
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Also runs for tasks that cancel has already removed; List.remove on a missing
                // item does nothing.
                downloadContextList.remove(downloadContext);

                Intent broadcastIntent = new Intent(DOWNLOAD_BROADCAST);
                broadcastIntent.putExtra("type", DOWNLOAD_COMPLETE);
                broadcastIntent.putExtra("url", downloadContext.url);
                broadcastIntent.putExtra("isSuccess", isSuccess);
                broadcastIntent.putExtra("isCancel", downloadContext.cancel);
                broadcastIntent.putExtra("msg", msg);
                CMBaseApplication.Instance.sendLocalBroadcast(broadcastIntent);

                // Cancel wins over success, so a flag set after the last chunk is still reported
                // as a cancel. onFinish runs after whichever outcome callback fires.
                if(downloadContext.cancel) {
                    if(downloadListener != null)
                        downloadListener.downloadCancel();
                    downloadContext.onCancel();
                } else if(isSuccess) {
                    if(downloadListener != null)
                        downloadListener.downloadSuccess();
                    downloadContext.onSuccess();
                } else {
                    if(downloadListener != null)
                        downloadListener.downloadFail();
                    downloadContext.onFail();
                }
                downloadContext.onFinish();
            }
        };
        asyncTask.execute();
    }

    /**
     * Sets the flag on the first context with this url and drops it from the list at once. The
     * same url can therefore be queued again while the old task is still winding down. An unknown
     * url does nothing.
     */
    public void cancel(String url) {
        DownloadContext cancelDownloadContext = null;
        for (DownloadContext downloadContext : downloadContextList) {
            if(downloadContext.url.equals(url)) {
                downloadContext.cancel = true;
                cancelDownloadContext = downloadContext;
                break;
            }
        }
        if(cancelDownloadContext != null)
            downloadContextList.remove(cancelDownloadContext);
    }
}
