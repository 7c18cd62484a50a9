/*
 * Sends content to WeChat, either to a chat or to the timeline, through the WeChat open SDK. The
 * constructor takes the given app id, or reads one from metadata under wx_key. It maps scene to
 * SCENE_TIME_LINE or SCENE_SESSION, registers the app and stores itself as the static instance.
 * Text is sent at once on the calling thread. Every other share starts a new thread, downloads
 * images there, builds a WXMediaMessage with getWXMediaMessage and sends it through api. WeChat's
 * responses must be passed to setRep, reached through getInstance, which turns the response code
 * into a callback call.
 */
package com.quaviro.sdk.share.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quaviro.sdk.share.IBShare;
import com.quaviro.sdk.share.Share;
import com.quaviro.sdk.share.util.ActivityUtil;
import com.quaviro.sdk.share.util.BitmapUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * @DESC 微信分享
 */
public class WXShareImpl implements IBShare {
    public static final int SCENE_SESSION = 0;    //聊天界面
    public static final int SCENE_TIME_LINE = 1;  //朋友圈
    /**
     * Static and overwritten by every construction.
     */
    public static String APP_ID = null;
    private static final String CORDOVA_SHARE_KEY_WX = "wx_key";
    private static final String TAG = "WXShare";
    /**
     * Holds the most recently constructed instance, so setRep reports to that instance's callback.
     */
    private static WXShareImpl instance = null;
    private IWXAPI api;
    private Activity mActivity;
    private Share.Callback mCallback;
    /**
     * The constructor always assigns this, so the initial 1 is never what a request carries.
     */
    private int mScene = 1; //加入朋友圈

    public WXShareImpl(Activity activity, String appId, int scene) {
        if (appId == null) {
            APP_ID = ActivityUtil.getMetaData(activity, CORDOVA_SHARE_KEY_WX);
        } else {
            APP_ID = appId;
        }
        // Only scene 1 selects the timeline, and any other value falls back to a chat; for example
        // scene 1 gives SCENE_TIME_LINE, while 0 or 7 give SCENE_SESSION.
        if (SCENE_TIME_LINE == scene) {
            this.mScene = SCENE_TIME_LINE;
        } else {
            this.mScene = SCENE_SESSION;
        }
        mActivity = activity;
        // The api is created and registered once here, and every share method sends through this
        // object.
        api = WXAPIFactory.createWXAPI(mActivity, APP_ID, true);
        api.registerApp(APP_ID);
        instance = this;
    }

    @Override
    public void shareText(String title, String text) {
        WXTextObject wxTextObj = new WXTextObject();
        wxTextObj.text = text;

        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxTextObj);
        // The text is set both on the text object and as the message description.
        wxMediaMessage.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is a type tag followed by the millisecond clock; see
        // buildTransaction.
        req.transaction = buildTransaction("text");
        req.message = wxMediaMessage;
        req.scene = mScene;

        // The return value of sendReq is reported at once. The other share methods leave
        // reporting to setRep, except that shareImage reports its own download failures.
        boolean sendResult = api.sendReq(req);

        if (mCallback != null){
            if (sendResult) {
                mCallback.onSuccess();
            }else {
                mCallback.onFail(null);
            }
        }
    }

    @Override
    public void shareImage(final String title, final String desc, final String imageUrl) {
        Log.i(TAG, "#shareImage");
        // Runs on a new thread because opening the URL stream is network I/O, which Android does
        // not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure, such as a null or malformed imageUrl or a failed download, is
                // printed and reported to mCallback. No request is sent.
                try {
                    URL url = new URL(imageUrl);
                    InputStream bmpInputStream = url.openStream();
                    Bitmap bmp = BitmapFactory.decodeStream(bmpInputStream);
                    bmpInputStream.close();
                    // decodeStream returns null for data it cannot decode, and throwing here sends
                    // that case down the same failure path as a download error.
                    if (bmp == null) {
                        throw new IOException("Cannot decode image");
                    }

                    // The full image is scaled with a limit of 10485760, the thumbnail in
                    // getWXMediaMessage with 32768; see ScaleBitmap.
                    WXImageObject imageObject = new WXImageObject(ScaleBitmap.scaleImageBitmap(bmp));

                    // getWXMediaMessage opens imageUrl again to build the thumbnail, so the image
                    // is downloaded twice.
                    WXMediaMessage wxMediaMessage = getWXMediaMessage(title, desc, imageUrl, imageObject);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("test");
                    req.message = wxMediaMessage;
                    req.scene = mScene;
                    api.sendReq(req);

                } catch (final Exception e) {
                    e.printStackTrace();
                    // The callback is read into a local once, so the UI-thread report goes to the
                    // callback set at the time of failure even if setCallback replaces it later.
                    final Share.Callback callback = mCallback;
                    if (callback != null) {
                        // onFail is delivered on the UI thread, not on this background thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail(e.getMessage());
                            }
                        });
                    }
                }
            }
        }).start();

    }

    @Override
    public void shareVoice(final String title, final String desc, final String imageUri, final String voiceUri, final String targetUri) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                WXMusicObject music = new WXMusicObject();
                // The voice URI becomes the music URL of the message.
                music.musicUrl = voiceUri;

                WXMediaMessage wxMediaMessage = getWXMediaMessage(title, desc, imageUri, music);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("music");
                req.message = wxMediaMessage;
                req.scene = mScene;
                api.sendReq(req);
            }
        }).start();


    }

    @Override
    public void shareMusic(String title, String desc, String imageUri, String musicUri, String targetUri) {
        //分享音乐
        shareVoice(title, desc, imageUri, musicUri, targetUri);

    }

    @Override
    public void shareVideo(final String title, final String desc, final String imageUri, final String videoUri, final String targetUri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXVideoObject wxVideo = new WXVideoObject();
                // The video URL goes into the video object, and imageUri is used only as the
                // thumbnail.
                wxVideo.videoUrl = videoUri;

                WXMediaMessage wxMediaMessage = getWXMediaMessage(title, desc, imageUri, wxVideo);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("video");
                req.message = wxMediaMessage;
                req.scene = mScene;
                api.sendReq(req);
            }
        }).start();
    }

    @Override
    public void shareWebPage(final String title, final String desc, final String imageUri, final String webUri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXWebpageObject wxWebpage = new WXWebpageObject();
                // webUri is the page link, and imageUri is downloaded for the thumbnail.
                wxWebpage.webpageUrl = webUri;

                WXMediaMessage wxMediaMessage = getWXMediaMessage(title, desc, imageUri, wxWebpage);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = wxMediaMessage;
                req.scene = mScene;
                api.sendReq(req);
            }
        }).start();
    }

    @Override
    public void shareApp(String title, String desc, String imageUri, String appId, String targetUri) {
        // App shares are sent as web pages that link to targetUri, with imageUri as the thumbnail.
        shareWebPage(title, desc, imageUri, targetUri);
    }

    /**
     * Like the other media shares, this runs on a background thread, because getWXMediaMessage
     * downloads the thumbnail.
     */
    @Override
    public void shareFile(final String title, final String desc, final String imageUri, final String fileUri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXFileObject fileObject = new WXFileObject();
                // fileUri is sent as the object's file path.
                fileObject.filePath = fileUri;

                WXMediaMessage wxMessage = getWXMediaMessage(title, desc, imageUri, fileObject);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.message = wxMessage;
                req.scene = mScene;
                req.transaction = buildTransaction("file");

                api.sendReq(req);
            }
        }).start();
    }

    @Override
    public void onNewIntent(Intent intent) {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void setCallback(Share.Callback callback) {
        mCallback = callback;
    }

    private String buildTransaction(final String type) {
        // A null type yields the millisecond time alone; otherwise the type comes first, so type
        // "video" at time 1000 gives "video1000".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Returns the last constructed instance, or null if none has been constructed yet.
     */
    public static final WXShareImpl getInstance() {
        return instance;
    }

    /**
     * Logs the response, then drops it when no callback is set, so a result that arrives before
     * setCallback is lost.
     */
    public final void setRep(BaseResp resp) {
        Log.i(TAG, "#setRep resp.errCode = " + resp.errCode + " and resp.errMsg = " + resp.errStr);
        if (mCallback == null) return;
        // Success and cancel have their own callbacks. Any other errCode is reported as a
        // failure.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                mCallback.onSuccess();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                mCallback.onCancel();
                break;
            // A denied authorization gets the same onFail as the default branch.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                mCallback.onFail(resp.errStr);
                break;
            default:
                mCallback.onFail(resp.errStr);
                break;
        }

    }


    /**
     * Builds the message used by every media share. Thumbnail failures are swallowed, whether from
     * a null or malformed URL, a failed download or undecodable data, and the message then has no
     * thumbnail. A null title or description becomes an empty string, and they are cut to 512 and
     * 1024 characters; for example, a 600-character title keeps its first 512.
     */
    private WXMediaMessage getWXMediaMessage(String title, String desc, String imageUrl, WXMediaMessage.IMediaObject mediaObject) {
        WXMediaMessage msg = new WXMediaMessage();

        try {
            InputStream thumbStream = new URL(imageUrl).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(thumbStream);
            thumbStream.close();
            Bitmap result = ScaleBitmap.scaleThumbBitmap(bitmap);
            msg.setThumbImage(result);
        } catch (Exception e) {
            // No thumb image
        }

        if (title == null) {
            title = "";
        }

        if (title.length() > 512) {
            title = title.substring(0, 512);
        }

        if (desc == null) {
            desc = "";
        }

        if (desc.length() > 1024) {
            desc = desc.substring(0, 1024);
        }
        msg.title = title;
        msg.description = desc;
        msg.mediaObject = mediaObject;
        Log.i(TAG, "#getWXMediaMessage title = " + title + " and desc = " + desc);
        return msg;
    }


    /**
     * 缩放bitmap
     */
    private static class ScaleBitmap {
        /**
         * Size limit passed to BitmapUtils for full images: 1024 * 1024 * 10 = 10485760.
         */
        private static final int IMAGE_MAX_SIZE = 1024 * 1024 * 10;
        /**
         * Size limit for thumbnails: 1024 * 32 = 32768.
         */
        private static final int THUMB_MAX_SIZE = 1024 * 32;
        /**
         * Both scaling paths use PNG at quality 100 and differ only in their size limit.
         */
        private static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.PNG;
        private static final int IMAGE_QUALITE = 100;

        static Bitmap scaleImageBitmap(Bitmap bitmap) {
            return BitmapUtils.scaledBitmap(bitmap, IMAGE_MAX_SIZE, IMAGE_FORMAT, IMAGE_QUALITE);
        }

        static Bitmap scaleThumbBitmap(Bitmap bitmap) {
            return BitmapUtils.scaledBitmap(bitmap, THUMB_MAX_SIZE, IMAGE_FORMAT, IMAGE_QUALITE);
        }

    }

}
