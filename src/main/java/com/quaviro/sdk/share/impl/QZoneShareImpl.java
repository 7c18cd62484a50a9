/*
 * Shares content to QZone through the Tencent QQ SDK, following the same flow as the QQ share. The
 * constructor uses the given app id, or reads one from activity metadata under qq_key, and creates
 * the static Tencent instance. Each share method builds a Bundle in which imageUrl is a
 * one-element list, using a fixed default image when the caller gives none. doShareToQZone then
 * posts the send to the main handler. Results reach qqShareListener, which shows a toast and then
 * forwards to the callback if one is set. onActivityResult must be forwarded for results that come
 * back through the activity.
 */
package com.quaviro.sdk.share.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quaviro.sdk.share.IBShare;
import com.quaviro.sdk.share.Share;
import com.quaviro.sdk.share.util.ActivityUtil;
import com.quaviro.sdk.share.util.ToastMaker;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * @DESC QZone,采用QQAPI
 */
public class QZoneShareImpl implements IBShare {

    /**
     * Same key string as in QQShareImpl, so both classes read the same metadata entry.
     */
    public static final String CORDOVA_SHARE_KEY_QQ = "qq_key";
    public static String APP_ID = null;
    /**
     * Static, so the most recent construction decides which Tencent instance every QZoneShareImpl
     * sends through.
     */
    public static Tencent mTencent;
    private Share.Callback mCallback;
    private Activity mActivity;
    /**
     * Starts at 0 and becomes 1 once shareText runs. Every share method sends its current value as
     * req_type, so shares made after a shareText call carry 1.
     */
    private int shareType = 0;
    private int mExtarFlag = 0;


    public QZoneShareImpl(Activity activity, String appId, int scene) {
        this.mActivity = activity;
        if (appId == null) {
            APP_ID = ActivityUtil.getMetaData(activity, CORDOVA_SHARE_KEY_QQ);
        } else {
            APP_ID = appId;
        }
        mTencent = Tencent.createInstance(APP_ID, activity);
    }

    @Override
    public void shareText(String title, String text) {
        //由于没有直接纯文本分享，在这里其实只是一个文本内容分享
        this.shareType = 1;
        // The null image makes shareImage fall back to the default image.
        shareImage(title, text, null);
    }

    @Override
    public void shareImage(String title, String desc, String imageUrl) {
        final Bundle params = new Bundle();
        params.putInt("req_type", shareType);
        ArrayList<String> imgLst = new ArrayList<String>();
        if (imageUrl == null) {
            // Fixed default image, used when the caller passes none.
            imageUrl = "http://pic.nipic.com/2007-11-09/200711912230489_2.jpg";
        }
        imgLst.add(imageUrl);
        params.putString("title", title);
        params.putString("summary", desc);
        // The image URL also serves as the target link of the share.
        params.putString("targetUrl", imageUrl);
        params.putStringArrayList("imageUrl", imgLst);
        doShareToQZone(params);
    }

    @Override
    public void shareVoice(String title, String desc, String imageUri, String voiceUri, String targetUri) {
        final Bundle params = new Bundle();
        // Only the title, summary, image list and targetUri go into the request; voiceUri is not
        // placed in the Bundle.
        params.putInt("req_type", shareType);
        ArrayList<String> imgLst = new ArrayList<>();
        if (imageUri == null) {
            imageUri = "http://pic.nipic.com/2007-11-09/200711912230489_2.jpg";
        }
        imgLst.add(imageUri);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", targetUri);
        params.putStringArrayList("imageUrl", imgLst);
        doShareToQZone(params);
    }

    /**
     * Music shares go through shareVoice and so carry the same fields.
     */
    @Override
    public void shareMusic(String title, String desc, String imageUri, String musicUri, String targetUri) {
        //音乐和音频
        shareVoice(title, desc, imageUri, musicUri, targetUri);
    }

    /**
     * Video shares also go through shareVoice, with targetUri as the link.
     */
    @Override
    public void shareVideo(String title, String desc, String imageUri, String videoUri, String targetUri) {
        //视频
        shareVoice(title, desc, imageUri, videoUri, targetUri);
    }

    @Override
    public void shareWebPage(String title, String desc, String imageUri, String webUri) {
        final Bundle params = new Bundle();
        params.putInt("req_type", shareType);
        ArrayList<String> imgLst = new ArrayList<>();
        if (imageUri == null) {
            imageUri = "http://pic.nipic.com/2007-11-09/200711912230489_2.jpg";
        }
        imgLst.add(imageUri);
        params.putString("title", title);
        params.putString("summary", desc);
        // webUri becomes the target link, and the image falls back to the default as in the other
        // shares.
        params.putString("targetUrl", webUri);
        params.putStringArrayList("imageUrl", imgLst);
        doShareToQZone(params);
    }

    @Override
    public void shareFile(String title, String desc, String imageUri, String fileUri) {
        // todo,QQ未实现文件分享
    }

    @Override
    public void shareApp(String title, String desc, String imageUri, String appId, String targetUri) {
    }

    @Override
    public void onNewIntent(Intent intent) {

    }


    @Override
    public void setCallback(Share.Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTencent != null) {
            // Hands the activity result to the SDK, which calls qqShareListener with the outcome.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
    }

    /**
     * Each result is first shown as a toast on mActivity and then forwarded to the callback, if
     * one is set.
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            // The cancel toast is skipped only when shareType equals 5.
            if (shareType != 5)
                ToastMaker.makeToast(mActivity, "onCancel: ");
            if (mCallback != null) mCallback.onCancel();
        }

        @Override
        public void onComplete(Object response) {
            ToastMaker.makeToast(mActivity, response.toString());
            if (mCallback != null) mCallback.onSuccess();
        }

        @Override
        public void onError(UiError e) {
            ToastMaker.makeToast(mActivity, e.errorMessage);
            if (mCallback != null) mCallback.onFail(e.errorMessage);
        }
    };

    /**
     * The Runnable runs after this method returns, and mTencent is checked at that point, not at
     * call time.
     */
    private void doShareToQZone(final Bundle params) {
        // QZone分享要在主线程做
        ThreadManager.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                if (mTencent != null) {
                    mTencent.shareToQzone(mActivity, params, qqShareListener);
                }
            }
        });
    }
}
