/*
 * Keeps a local copy of a remote file under SAVE_DIRECTORY and opens it. getFile derives the cache
 * path from the url and the optional name. saveFile fetches the url, with the WebView cookie for
 * its host, into that path unless the file already exists. openFile uses both, downloading on a
 * background thread behind a progress dialog when the copy is missing.
 */
package com.quaviro.sled.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.PathUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

public class RemoteFile {

    /**
     * Shared by all instances, so only one saveFile download runs at a time in the process.
     */
    public static Object LOCK_DOWNLOAD = new Object();

    public static String SAVE_DIRECTORY = AppGlobal.sdcardDir + "FILES/";

    protected String url;
    protected String name;

    public RemoteFile(String url) {
        this(url, null);
    }

    public RemoteFile(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public void openFile(final Context context) {
        final File saveFile = getFile();
        if(saveFile.exists())
            FileUtil.openFile(context, saveFile.getAbsolutePath());
        else {
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage("加载中...");
            dialog.show();

            new Thread() {
                boolean result = false;

                @Override
                public void run() {
                    result = saveFile();

                    CMBaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the dialog was dismissed in the meantime, the result is dropped
                            // silently; a downloaded file still stays cached for the next call.
                            if(dialog.isShowing()) {
                                dialog.dismiss();

                                if(result)
                                    FileUtil.openFile(context, saveFile.getAbsolutePath());
                                else
                                    Toast.makeText(context, "文件下载失败！", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }

            }.start();
        }
    }

    public File getFile() {
        // When the explicit name is set, it supplies the extension and a name prefix; otherwise
        // the url supplies the extension and no prefix is added. Example: if the extracted name is
        // report.pdf and this.name was given, the result is report_ plus the MD5 name of the url
        // plus .pdf. From the url alone it is just the MD5 name plus .pdf.
        String ex = null, uri = !TextUtils.isEmpty(this.name) ? this.name : this.url;
        String name = PathUtil.getFileName(uri);
        int index = name.lastIndexOf('.');
        String realName = "";
        if(index != -1) {
            ex = name.substring(index);
            if(!TextUtils.isEmpty(this.name))
                realName = name.substring(0, index) + "_";
        }
        realName += new Md5FileNameGenerator().generate(this.url);

        if(ex != null)
            realName += ex;
        File saveDirectoryFile = new File(SAVE_DIRECTORY);
        if(!saveDirectoryFile.exists())
            saveDirectoryFile.mkdir();

        String saveFilepath = SAVE_DIRECTORY + realName;

        return new File(saveFilepath);
    }

    public boolean saveFile() {
        synchronized (LOCK_DOWNLOAD) { // 加锁，是为了保证不重复下载这里的文件
            try {
                final File saveFile = getFile();
                // Checked inside the lock, so a caller that waited while another thread fetched
                // the same file returns true without a second download.
                if(saveFile.exists())
                    return true;
                URI uri = new URI(url);
                String host = uri.getHost();
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(host);

                String saveFilepath = saveFile.getAbsolutePath();
                // Data goes to a .tmp file and is renamed only after a full read, so the final
                // path exists only for complete downloads.
                saveFilepath += ".tmp";

                RequestContext requestContext = HttpRequestClient.createRequestContext();
                requestContext.setUrl(url);
                requestContext.addHeader("Cookie", cookie);

                HttpRequest httpRequest = new HttpRequest();
                ResponseContext responseContext = httpRequest.request(requestContext);

                InputStream in = responseContext.getData();
                try {
                    FileOutputStream fos = new FileOutputStream(saveFilepath);
                    try {
                        byte[] buf = new byte[1024];
                        int buf_len = 0;
                        while ((buf_len = in.read(buf)) != -1) {
                            fos.write(buf, 0, buf_len);
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } finally {
                    in.close();
                }

                if(saveFile.exists()) saveFile.delete();

                // The result is that of renameTo. Any exception, including a failed request or a
                // bad url, gives false.
                return new File(saveFilepath).renameTo(saveFile);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
