/*
 * Loads message and app icons into image views through Universal Image Loader, showing a built-in
 * default first. Each downloaded image is then written into the app directory under a name ending
 * in ".jpg". setAppMsgPhotoUrl takes a direct URL. setAppMsgPhoto looks up the message model: it
 * prefers a local file named after the message code, and otherwise downloads from the part of the
 * icon field before "||". One options object with memory and disc caching, held by the singleton,
 * is used for every load.
 */
package com.quaviro.sled.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.AppMessageModel;
import com.quaviro.sled.util.DirectoryUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppPictuerLoader {
    protected static AppPictuerLoader instance;
    protected DisplayImageOptions options;
    protected ImageLoader imageLoader;

    public static AppPictuerLoader getInstance() {
        if (instance == null) {
            instance = new AppPictuerLoader();
            // These options make the library keep its own memory and disc copies, apart from the
            // files this class writes.
            instance.options = new DisplayImageOptions.Builder().cacheInMemory()
                    .cacheOnDisc().build();
            instance.imageLoader = ImageLoader.getInstance();
        }
        return instance;
    }

    public void setAppMsgPhotoUrl(final ImageView imageView, String remoteUrl) {
        // 先显示默认图片，再加载远程图片并写本地
        if (ATCompileUtil.PROJECT == ATCompileUtil.ATProject.ZGF) {
            imageView.setImageResource(R.drawable.app_message_img_default_bg);
        } else {
            imageView.setImageResource(R.drawable._app_icon);
        }
        if (!TextUtils.isEmpty(remoteUrl)) {
            String name;
            // The file name is the last path segment of the URL. For ".../img/icon.png" the file
            // becomes "icon.png.jpg". A URL with no slash is used whole.
            if(remoteUrl.contains("/")){
                name = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1, remoteUrl.length());
            } else {
                name = remoteUrl;
            }
            final String finalName = name;
            imageLoader.displayImage(remoteUrl, imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                    // The loaded image is set on the view the caller passed, then persisted when
                    // it is non-null.
                    imageView.setImageBitmap(loadedImage);
                    if (loadedImage != null) {
                        File file = new File(DirectoryUtil.getAppDirectory(), finalName + ".jpg");
                        if (file != null) {
                            saveBitmap(loadedImage, file);
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    public void setAppMsgPhoto(final ImageView imageView, String fromId) {
        AppMessageModel model = AppMessageModel.getAppMsgModel(fromId);
        setAppMsgPhoto(imageView, model);
    }

    public void setAppMsgPhoto(final ImageView imageView, final AppMessageModel model) {
        // 先显示默认头像，有本地文件则显示文件内容，否则显示远程加载的头像并写本地
        imageView.setImageResource(R.drawable._app_icon);
        if (model != null && !TextUtils.isEmpty(model.getMsgIcon())) {
            File file = new File(DirectoryUtil.getAppDirectory(), model.getMsgCode() + ".jpg");
            if (model.getMsgIcon().contains("||")) {
                // Only the part before the first "||" is used: an icon of "a/x.png||meta" gives
                // WEB_FILEPATH_DOWNLOAD + "a/x.png".
                String url = HttpRequestClient.WEB_FILEPATH_DOWNLOAD + model.getMsgIcon().substring(0, model.getMsgIcon().indexOf("||"));
                // A file saved by an earlier download wins over the network. It is decoded
                // synchronously on the calling thread.
                if (file.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(DirectoryUtil.getAppDirectory() + "/" + model.getMsgCode() + ".jpg");
                    imageView.setImageBitmap(bmp);
                } else {
                    imageLoader.displayImage(url, imageView, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                            imageView.setImageBitmap(loadedImage);
                            if (loadedImage != null) {
                                // This is the same path as the file checked above, so the next
                                // call for this message code finds it.
                                File file = new File(DirectoryUtil.getAppDirectory(), model.getMsgCode() + ".jpg");
                                if (file != null) {
                                    saveBitmap(loadedImage, file);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Writes the bitmap as PNG; the quality of 100 has no effect because PNG is lossless.
     * BitmapFactory detects the format from the content, not the extension, so the ".jpg" name
     * still reads back.
     */
    private void saveBitmap(Bitmap bitmap, File file) {

        FileOutputStream fos = null;
        try {
            // If the file cannot be opened, the error is printed and nothing is written.
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        if (null != fos) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            try {
                // Flush and close each have their own try, so a failed flush still reaches close.
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
