/*
 * Base for per-scheme file handlers. create reads the URI's scheme, picks the matching subclass,
 * and then sets name and size on it. Subclasses open a detail screen, download to a path while
 * reporting to a ProgressListener, and cancel.
 */
package com.quaviro.sled.file;

import android.content.Context;

import com.quaviro.sled.util.ProgressListener;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.HashMap;
import java.util.Map;

public abstract class FileUnityUtil {
    protected String uri;
    protected long size;
    protected String name;
    protected Context context;
    /**
     * Free-form extras that subclasses read in openDetail, such as groupId and sizeString.
     */
    protected Map<String, String> extraMap = new HashMap<String, String>();
    protected ImageDownloader.Scheme scheme;

    public FileUnityUtil(Context context, String uri) {
        this.context = context;
        this.uri = uri;
        // Subclass constructors rely on scheme being set here before they crop the id out of uri.
        this.scheme = ImageDownloader.Scheme.ofUri(uri);
    }

    public static FileUnityUtil create(Context context, String uri, String name, long size) {
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
        FileUnityUtil unityUtil = null;
        if (scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS) {
            unityUtil = new HttpFileUnityUtil(context, uri);
        } else if (scheme == ImageDownloader.Scheme.STORE) {
            unityUtil = new StoreUnityUtil(context, uri);
        }
        else if (scheme == ImageDownloader.Scheme.DISK) {
            unityUtil = new DiskUnityUtil(context, uri);
        }
        else if (scheme == ImageDownloader.Scheme.NEW_DISK) {
            unityUtil = new NewDiskUnityUtil(context, uri);
        }
        else if (scheme == ImageDownloader.Scheme.UNKNOWN) {
            uri = ImageDownloader.Scheme.STORE.wrap(uri);
            unityUtil = new StoreUnityUtil(context, uri);
        }
        else {
            unityUtil = new StoreUnityUtil(context, uri);
        }

        // These setters run after construction, which lets NewDiskUnityUtil's overrides fill its
        // model.
        unityUtil.setName(name);
        unityUtil.setSize(size);
        return unityUtil;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract void openDetail();
    public abstract void downloadFile(String saveFilePath, ProgressListener progressListener) throws Exception;
    public void putExtra(String key, String value){
        this.extraMap.put(key, value);
    }

    public abstract void cancel();
}
