/*
 * Shares text, image-and-text, music and app content to QQ through the Tencent SDK. The
 * constructor takes the given app id, or reads it from activity metadata when the argument is
 * null. It then creates the static Tencent instance and caches the app name. Each share method
 * fills a Bundle of request parameters and hands it to doShareToQQ, which posts the send to the
 * main handler. Results arrive at qqShareListener, either from the SDK directly or through
 * onActivityResult, and go on to the callback set with setCallback, if there is one.
 */
package com.quaviro.sdk.share.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quaviro.sdk.share.IBShare;
import com.quaviro.sdk.share.Share;
import com.quaviro.sdk.share.util.ActivityUtil;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * @DESC QQ
 */
public class QQShareImpl implements IBShare {

    /**
     * Metadata key the constructor reads when it receives a null appId.
     */
    public static final String CORDOVA_SHARE_KEY_QQ = "qq_key";
    private static final String TAG = "QQShare";
    /**
     * APP_ID and mTencent are static, so each new construction replaces the values that every
     * instance sends with.
     */
    public static String APP_ID = null;
    public static Tencent mTencent;
    private static String APP_NAME = null;
    private Share.Callback mCallback;
    private Activity mActivity;
    /**
     * shareText sets this to 1 and shareMusic sets it to 2, and only shareMusic reads it, as its
     * req_type.
     */
    private int shareType = 1;
    /**
     * Sent as cflag by shareImage and shareWebPage. Nothing in this class changes it from 0.
     */
    private int mExtarFlag = 0;

    /**
     * Must run before any share, because the share methods and onActivityResult all depend on the
     * mTencent created here.
     */
    public QQShareImpl(Activity activity, String appId, int scene) {
        this.mActivity = activity;
        if (appId == null) {
            APP_ID = ActivityUtil.getMetaData(activity, CORDOVA_SHARE_KEY_QQ);
        } else {
            APP_ID = appId;
        }
        mTencent = Tencent.createInstance(APP_ID, activity);
        APP_NAME = ActivityUtil.getApplicationName(this.mActivity);
    }

    @Override
    public void shareText(String title, String text) {
        //由于qq分享没有直接纯文本分享，在这里先分享一个title,文本内容其实是desc
        this.shareType = 1;
        // Passing a null image means the text travels as the summary of an image-and-text share
        // under the given title.
        shareImage(title, text, null);
    }

    @Override
    public void shareImage(String title, String desc, String imageUrl) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);//指定为图文分享
        params.putString("title", title);
        params.putString("summary", desc);
        // The target link here is fixed rather than taken from the caller.
        params.putString("targetUrl", "http://www.baidu.com");
        params.putString("imageUrl", imageUrl);
        params.putString("appName", APP_NAME);
        params.putInt("cflag", mExtarFlag);
        doShareToQQ(params);
    }

    @Override
    public void shareVoice(String title, String desc, String imageUri, String voiceUri, String targetUri) {
        // Voice shares are sent exactly as music shares.
        shareMusic(title, desc, imageUri, voiceUri, targetUri);
    }

    @Override
    public void shareMusic(String title, String desc, String imageUri, String musicUri, String targetUri) {
        this.shareType = 2;
        final Bundle params = new Bundle();
        // req_type comes from shareType, which the line above has just set to 2.
        params.putInt("req_type", shareType);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", targetUri);
        params.putString("imageUrl", imageUri);
        params.putString("audio_url", musicUri);
        params.putString("appName", "返回ShareDemo");
        // cflag is fixed at 2 here rather than taken from mExtarFlag.
        params.putInt("cflag", 2);
        doShareToQQ(params);
    }

    @Override
    public void shareVideo(String title, String desc, String imageUri, String videoUri, String targetUri) {
        // A video goes out as an image-and-text share whose link is the video URI; targetUri is
        // not passed on.
        shareWebPage(title, desc, imageUri, videoUri);
    }

    @Override
    public void shareWebPage(String title, String desc, String imageUri, String webUri) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", webUri);
        params.putString("imageUrl", imageUri);
        params.putString("appName", APP_NAME);
        params.putInt("cflag", mExtarFlag);
        doShareToQQ(params);
    }

    @Override
    public void shareFile(String title, String desc, String imageUri, String fileUri) {
        // todo,QQ未实现文件分享
    }

    @Override
    public void shareApp(String title, String desc, String imageUri, String appId, String targetUri) {
        final Bundle params = new Bundle();
        // App shares use req_type 6 and put no targetUrl or cflag in the request.
        params.putInt("req_type", 6);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("imageUrl", imageUri);
        params.putString("appName", APP_NAME);
        doShareToQQ(params);
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void setCallback(Share.Callback callback) {
        // The callback may be null or replaced at any time, and each listener method checks it
        // when a result arrives.
        mCallback = callback;
    }

    /**
     * One listener serves every share request and onActivityResult. Each outcome becomes one call
     * to onCancel, onSuccess or onFail on the callback current at that moment.
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            Log.i(TAG, "$IUiListener#onCancel");
            if (mCallback != null) mCallback.onCancel();

        }

        @Override
        public void onComplete(Object response) {
            Log.i(TAG, "$IUiListener#onComplete" + response);
            if (mCallback != null) mCallback.onSuccess();
        }

        @Override
        public void onError(UiError e) {
            Log.i(TAG, "$IUiListener#onError" + e.errorMessage);
            if (mCallback != null) mCallback.onFail(e.errorMessage);
        }

    };

    /**
     * The Bundle is final so the posted Runnable can capture it. The send happens after this
     * method returns, and it is skipped if mTencent is null at that time.
     */
    private void doShareToQQ(final Bundle params) {
        // QQ分享要在主线程做
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mTencent != null) {
                    mTencent.shareToQQ(mActivity, params, qqShareListener);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The hosting activity must forward its onActivityResult here so the SDK can deliver the
        // QQ result to qqShareListener.
        if (mTencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
    }
}
