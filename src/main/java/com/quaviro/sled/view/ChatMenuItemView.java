/*
 * Shows one chat menu cell (title, icon and a download label) for a ChatMenuModel and runs its
 * action when clicked. setModel binds the model and, when the extend carries an app code, starts a
 * background thread that polls BtInstallingMap and mirrors install progress into the label.
 * onClick instead starts a download through the discovery module and follows it with a
 * DownloadListener. Both paths go through setDownloadText and changeDownloadState, which post to
 * the UI thread; changeDownloadState also redraws the icon, darkened when the app is not
 * installed. Binding a new model or detaching interrupts the current polling thread.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.bt.BtInstallingMap;
import com.quaviro.sled.download.DownloadListener;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.LinkExtendModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BGTheme;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.Method;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.util.HashMap;
import java.util.Map;

public class ChatMenuItemView extends FrameLayout {

    /**
     * Fetched once when the class loads and shared by every cell; used to check whether the
     * extend's app is installed.
     */
    protected static IAppApi appApi = ModuleApiManager.getAppApi();

    protected TextView textView;
    protected ImageView imageView;
    protected TextView downloadTextView;

    protected ChatMenuModel model;
    /**
     * Written only on the UI thread by changeDownloadState; onClick reads it to refuse a second
     * download while one is shown as running.
     */
    protected boolean isDownloading;
    /**
     * The latest polling thread; the finally block compares itself against it to tell whether it
     * has been replaced.
     */
    protected Thread checkDownloadingThread;

    public ChatMenuItemView(Context context) {
        super(context);
        initialize();
    }

    public ChatMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ChatMenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Every constructor calls this, so the three child views exist before setModel runs.
     */
    protected void initialize(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_chat_menu_item_view, this);

        textView = findViewById(R.id.text_view);
        imageView = findViewById(R.id.image_view);
        downloadTextView = findViewById(R.id.download_text_view);
    }

    /**
     * Resets the label to idle before any poll starts, so a reused cell does not keep the previous
     * model's progress. The old thread is interrupted before this field is overwritten; its
     * finally then posts no reset, because it is no longer the current thread.
     */
    public void setModel(ChatMenuModel model) {
        this.model = model;
        textView.setText(model.title);
        changeDownloadState(false);

        if(checkDownloadingThread != null)
            checkDownloadingThread.interrupt();

        if(isOpenAppExtend()) {
            checkDownloadingThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Integer progress = BtInstallingMap.getInstance().get(model.extendModel.getAppCode());
                        if (progress != null)
                            changeDownloadState(true);
                        // Polls every 200 ms until the map has no entry for this app code, e.g.
                        // 40, then 75, then 100, then null ends the loop.
                        while (progress != null) {
                            setDownloadText(progress);
                            Thread.sleep(200);
                            progress = BtInstallingMap.getInstance().get(model.extendModel.getAppCode());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after normal exit, interrupt or any error, so the cell never stays
                        // in the downloading state. Only the thread that is still the current one
                        // resets it, so a replaced thread leaves the newer model's state alone.
                        final Thread self = this;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (checkDownloadingThread == self)
                                    changeDownloadState(false);
                            }
                        });
                    }
                }
            };
            checkDownloadingThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(checkDownloadingThread != null)
            checkDownloadingThread.interrupt();
    }

    /**
     * Tried in order: preformAction counts as handled only when it returns Boolean.TRUE (false or
     * null fall through to action), then action, then the extend model.
     */
    public void onClick(String currTalkWithId, String currTalkWithName, int currTalkWithType){
        if(model.preformAction != null && Boolean.TRUE.equals(model.preformAction.invoke())){
            // the click was handled by preformAction
        }
        else if(model.action != null) {
            model.action.invoke();
        }
        else if(model.extendModel != null) {
            try {
                // A click while the cell shows a download does nothing.
                if (!isDownloading) {
                    DownloadListener listener = null;
                    Map<String, String> defaultParams = new HashMap<>();
                    // Only open-app extends ask for no progress dialog and get a listener that
                    // drives this cell's label; other extends pass a null listener.
                    if (isOpenAppExtend()) {
                        defaultParams.put("withProgressDialog", "0");
                        listener = new DownloadListener() {
                            @Override
                            public void downloadStart() {
                                changeDownloadState(true);
                            }

                            @Override
                            public void downloadUpdate(int value) {
                                setDownloadText(value);
                            }

                            @Override
                            public void downloadFinish() {
                                changeDownloadState(false);
                            }
                        };
                    }
                    defaultParams.put("talkWithId", currTalkWithId);
                    defaultParams.put("talkWithName", currTalkWithName);
                    // Sent as text, e.g. 3 becomes "3".
                    defaultParams.put("talkWithType", "" + currTalkWithType);
                    defaultParams.put("icon", model.icon);
                    ModuleApiManager.getDiscoveryApi().invoke(getContext(), model.extendModel.getActionParams(), defaultParams, listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callable from any thread; 0 and 100 get two fixed two-line labels, and any other value shows
     * as a percent, e.g. 42 gives "42%".
     */
    protected void setDownloadText(int progress){
        final String text;
        if(progress == 0)
            text = "开始\n下载";
        else if(progress == 100)
            text = "正在\n安装";
        else
            text = progress + "%";
        post(new Runnable() {
            @Override
            public void run() {
                downloadTextView.setText(text);
            }
        });
    }

    /**
     * Posted so the polling thread and the download callbacks can call it; clears the label and
     * redraws the icon for the new state.
     */
    protected void changeDownloadState(boolean isDownloading){
        post(new Runnable() {
            @Override
            public void run() {
                ChatMenuItemView.this.isDownloading = isDownloading;
                downloadTextView.setText("");
                setImageActive();
            }
        });
    }

    /**
     * Always starts the normal icon load first; when the extend's app is missing, that request is
     * replaced and the icon is loaded by hand and drawn darkened.
     */
    protected void setImageActive(){
        ImageLoader.getInstance().displayImage(model.icon, imageView);
        if(isOpenAppExtend() && !appApi.isExistsApp(getContext(), model.extendModel.getAppCode())){
            // Starting an empty display for the same view replaces the request made above, so it
            // cannot later overwrite the bitmap set below.
            ImageLoader.getInstance().displayImage("", imageView);
            imageView.setImageBitmap(null);
            // Sizes the manual load from the view's bounds, capped by the screen size (the loader
            // configuration sets no other maximum).
            ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(new ImageViewAware(imageView), new ImageSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
            ImageLoader.getInstance().loadImage(model.icon, targetSize, new EmptyImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // A loaded bitmap with zero width or height leaves the view empty.
                    if(loadedImage.getWidth() > 0 && loadedImage.getHeight() > 0) {
                        // Draws the loaded bitmap, then the bitmap BGTheme builds from it with
                        // color 0x99000000, onto a new bitmap of the same size; the intermediate
                        // is recycled once drawn.
                        Bitmap maskBitmap = Bitmap.createBitmap(loadedImage.getWidth(), loadedImage.getHeight(), Bitmap.Config.ARGB_8888);
                        Bitmap colorBitmap = BGTheme.drawColorForBitmap(loadedImage, 0x99000000);
                        Canvas cv = new Canvas(maskBitmap);
                        cv.drawBitmap(loadedImage, 0, 0, null);
                        cv.drawBitmap(colorBitmap, 0, 0, null);
                        colorBitmap.recycle();
                        imageView.setImageBitmap(maskBitmap);
                    }
                }
            });
        }
    }

    /**
     * True only for a model whose extend carries a non-empty app code; only these models track
     * installation progress.
     */
    protected boolean isOpenAppExtend(){
        return model.extendModel != null && !TextUtils.isEmpty(model.extendModel.getAppCode());
    }

    /**
     * The four-argument constructor leaves extendModel null, so extend behavior needs that field
     * set directly.
     */
    public static class ChatMenuModel{
        public String title;
        public String icon;
        public LinkExtendModel extendModel;
        public Method.Func<Boolean> preformAction;
        public Method.Action action;

        public ChatMenuModel() {
        }

        public ChatMenuModel(String icon, String title, Method.Func<Boolean> preformAction, Method.Action action) {
            this.icon = icon;
            this.title = title;
            this.preformAction = preformAction;
            this.action = action;
        }
    }
}
