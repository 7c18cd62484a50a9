/*
 * Wraps the Sina Weibo share SDK so that a host Activity can post text, an image and one media
 * item as a single multi-part Weibo message. The constructor resolves the static APP_ID, registers
 * the app, handles any response carried by the host's current intent, and then publishes itself as
 * the static instance. Each share method builds a TextObject from the description. All of them
 * except shareText fetch the image and thumbnail over the network on a new thread, then pass
 * everything to sendMutiMessage, which attaches the stored OAuth token. Weibo's reply reaches
 * onResponse through handleWeiboResponse, called from the constructor or onNewIntent, and is
 * forwarded to the callback given to setCallback.
 */
package com.quaviro.sdk.share.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quaviro.sdk.share.IBShare;
import com.quaviro.sdk.share.Share;
import com.quaviro.sdk.share.util.AccessTokenKeeper;
import com.quaviro.sdk.share.util.ActivityUtil;
import com.quaviro.sdk.share.util.BitmapUtils;
import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.VoiceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdk.utils.Utility;

import java.io.InputStream;
import java.net.URL;

/**
 * Although this class extends Activity, it is created directly with a host Activity, and it uses
 * mActivity for every context, package-name and send call.
 */
public class WeiboShareImpl extends Activity implements IBShare, IWeiboHandler.Response {

    private static final String TAG = "WeiboShare";

    private static final String CORDOVA_SHARE_KEY_WEIBO = "sina_key";

    public static final String SHARE_TYPE[] = {"Voice", "Webpage", "Video", "Text", "Music", "ImageText"};

    private Activity mActivity = null;

    private IWeiboShareAPI mWeiboShareAPI = null;

    /**
     * Holds the most recently constructed object, so getInstance returns null until the
     * constructor has run at least once.
     */
    private static WeiboShareImpl instance = null;

    public static final String REDIRECT_URL = "http://www.sina.com";
    public static final String SCOPE = "email,direct_messages_read,direct_messages_write," +
            "friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
            "follow_app_official_microblog," + "invitation_write";

    public static final WeiboShareImpl getInstance(){
        return instance;
    }
    
    /**
     * Static, so each construction overwrites it, and every instance's AuthInfo uses the latest
     * value.
     */
    public static String APP_ID = null;

    public WeiboShareImpl(Activity activity, String appId, int shareType) {
        mActivity = activity;
        // A null appId falls back to the manifest meta-data stored under the sina_key key, read
        // through ActivityUtil.
        if (appId==null) {
            APP_ID = ActivityUtil.getMetaData(activity, CORDOVA_SHARE_KEY_WEIBO);
        } else {
            APP_ID = appId;
        }

        Log.i(TAG, "#WeiboShareImpl appId = "+APP_ID);
        LogUtil.enableLog();

        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, APP_ID);
        boolean regis = mWeiboShareAPI.registerApp();
        Log.i(TAG, "#WeiboShareImpl regis = "+regis);
        // Processes a share response that arrived in the intent that launched the host. mCallback
        // is still null during construction, so such a response is only logged and no callback
        // fires.
        boolean res = mWeiboShareAPI.handleWeiboResponse(activity.getIntent(), this);
        Log.i(TAG, "#WeiboShareImpl response "+res);

        // Published only after the API object exists and is registered, so getInstance never
        // returns an object with a null mWeiboShareAPI.
        instance = this;
    }

    @Override
    public String getPackageName(){
        return mActivity!=null?mActivity.getPackageName():null;
    }

    @Override
    public void shareText(String title, final String desc) {
        Log.i(TAG, "#shareText title = "+title+" and desc = "+desc);

        // Runs on the caller's thread because nothing is fetched over the network. Only desc
        // becomes the posted text, and title is used just for logging.
        TextObject textObject = getTextObj(desc);
        sendMutiMessage(textObject, null, null);
    }

    @Override
    public void shareImage(String title, final String desc, final String imageUri) {
        Log.i(TAG, "#shareImage title = "+title+" and desc = "+desc+" and imageUri = "+imageUri);
        // Runs on a new thread because getImageObj opens a URL stream, and Android forbids network
        // access on the main thread. sendMutiMessage then also runs on this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TextObject textObject = getTextObj(desc);
                ImageObject imageObject = getImageObj(imageUri);
                sendMutiMessage(textObject, imageObject, null);
            }
        }).start();
    }

    @Override
    public void shareVoice(final String title, final String desc, final String imageUri, final String voiceUri, final String targetUri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TextObject textObject = getTextObj(desc);
                ImageObject imageObject = getImageObj(imageUri);
                // The voiceUri argument becomes the voice object's action URL, and imageUri is
                // downloaded twice: once for the image and once for the thumbnail.
                VoiceObject voiceObject = getVoiceObj(title, desc, imageUri, voiceUri);
                sendMutiMessage(textObject, imageObject, voiceObject);
            }
        }).start();
    }

    @Override
    public void shareMusic(final String title, final String desc, final String imageUri, final String musicUri, final String targetUri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TextObject textObject = getTextObj(desc);
                ImageObject imageObject = getImageObj(imageUri);
                MusicObject musicObject = getMusicObj(title, desc, imageUri, musicUri);
                sendMutiMessage(textObject, imageObject, musicObject);
            }
        }).start();
    }

    @Override
    public void shareVideo(final String title, final String desc, final String imageUri, final String videoUri, final String targetUri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TextObject textObject = getTextObj(desc);
                ImageObject imageObject = getImageObj(imageUri);
                // The videoUri argument is passed in the position named musicUrl and ends up as
                // the video object's actionUrl.
                VideoObject videoObject = getVideoObj(title, desc, imageUri, videoUri);
                sendMutiMessage(textObject, imageObject, videoObject);
            }
        }).start();
    }

    @Override
    public void shareWebPage(final String title, final String desc, final String imageUri, final String webUri) {
        Log.i(TAG, "#shareWebPage title = "+title+" and desc = "+desc+" and imageUri = "+imageUri+" and webUri = "+webUri);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TextObject textObject = getTextObj(desc);
                ImageObject imageObject = getImageObj(imageUri);
                // webUri becomes the webpage object's actionUrl, and imageUri supplies both the
                // full image and the thumbnail.
                WebpageObject webpageObject = getWebpageObj(title, desc, imageUri, webUri);
                sendMutiMessage(textObject, imageObject, webpageObject);
            }
        }).start();
    }

    @Override
    public void shareApp(String title, String desc, String imageUri, String appId, String targetUri) {

    }

    @Override
    public void shareFile(String title, String desc, String imageUri, String fileUri) {

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Responses delivered to an already-running host arrive here, so the host must forward its
        // own onNewIntent calls for onResponse to fire.
        boolean hand = mWeiboShareAPI.handleWeiboResponse(intent, this);
        Log.i(TAG, "#onNewIntent hand = "+hand);
    }

    @Override
    public void setCallback(Share.Callback callback) {
        // Read by onResponse, so a callback set at any time before Weibo replies still receives
        // the result.
        this.mCallback = callback;
    }

    private void sendMessage(TextObject textObject, ImageObject imageObject, BaseMediaObject baseMediaObject) {
        if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
            int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();
            // multi-message sharing needs at least this Weibo app API level
            if (supportApi >= 10351) {
                sendMutiMessage(textObject, imageObject, baseMediaObject);
            }
        }
    }

    /**
     * Any null part is left unset on the message, so shareText sends text alone. The transaction
     * id is the current time in milliseconds.
     */
    private void sendMutiMessage(TextObject textObject, ImageObject imageObject, BaseMediaObject baseMediaObject) {
        Log.i(TAG, "#sendMutiMessage textObject = "+textObject+" and imageObject = "+imageObject+" and mediaObject = "+baseMediaObject);
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        if (textObject != null) {
            weiboMessage.textObject = textObject;
        }
        if (imageObject != null) {
            weiboMessage.imageObject = imageObject;
        }
        if (baseMediaObject != null) {
            weiboMessage.mediaObject = baseMediaObject;
        }
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // The app id, redirect URL and scope are passed to sendRequest so that Weibo can authorize
        // the user when no valid token is stored.
        AuthInfo authInfo = new AuthInfo(mActivity, APP_ID, REDIRECT_URL, SCOPE);
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mActivity.getApplicationContext());
        // Defaults to an empty string when AccessTokenKeeper has no stored token.
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }

        // The boolean result only shows whether the request was dispatched and is only logged. The
        // share outcome arrives later through onResponse.
        boolean send = mWeiboShareAPI.sendRequest(mActivity, request, authInfo, token, new WeiboAuthListener() {

            @Override
            public void onWeiboException(WeiboException arg0) {
            }

            @Override
            public void onComplete(Bundle bundle) {
                // Persists the token from the authorization result, so the next sendMutiMessage
                // call reads it back and sends it instead of an empty string.
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                AccessTokenKeeper.writeAccessToken(mActivity.getApplicationContext(), newToken);
                Toast.makeText(mActivity.getApplicationContext(),
                        "onAuthorizeComplete",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            }
        });
        Log.i(TAG, "#sendMutiMessage send = "+send);
    }

    /**
     * Sends a single media object through the single-message request, without AuthInfo or a token.
     */
    private void sendSingleMessage(BaseMediaObject baseMediaObject) {
        WeiboMessage weiboMessage = new WeiboMessage();
        if (baseMediaObject != null) {
            weiboMessage.mediaObject = baseMediaObject;
        }

        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        mWeiboShareAPI.sendRequest(mActivity, request);
    }

    private TextObject getTextObj(String text){
        TextObject textObject = new TextObject();
        textObject.text = text;
        return textObject;
    }

    /**
     * On any failure, such as a malformed URL, an I/O error or a scaling exception, the failure is
     * logged and an ImageObject with no image data is returned. The share still proceeds with that
     * empty image.
     */
    private ImageObject getImageObj(String imageUrl) {
        ImageObject imageObject = new ImageObject();
        try {
            InputStream in = new URL(imageUrl).openStream();
            try {
                Bitmap bmp = BitmapFactory.decodeStream(in);
                imageObject.setImageObject(ScaleBitmap.scaleImageBitmap(bmp));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "#getImageObj e.msg = "+e.getMessage());
        }
        return imageObject;
    }

    private WebpageObject getWebpageObj(String title, String desc, String imageUrl, String webpageUrl) {
        WebpageObject mediaObject = new WebpageObject();
        // A fresh GUID is generated on every call, so two shares of the same page get different
        // identifiers.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = desc;
        // If the thumbnail fetch fails, the object is still returned with its title, description
        // and action URL but no thumbnail.
        try {
            InputStream in = new URL(imageUrl).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            mediaObject.setThumbImage(ScaleBitmap.scaleThumbBitmap(bmp));
            Log.i(TAG, "#getWebpageObj bmp = "+bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mediaObject.actionUrl = webpageUrl;
        mediaObject.defaultText = "Webpage 默认文案";
        return mediaObject;
    }

    private MusicObject getMusicObj(String title, String desc, String imageUrl, String musicUrl) {
        MusicObject musicObject = new MusicObject();
        musicObject.identify = Utility.generateGUID();
        musicObject.title = title;
        musicObject.description = desc;

        // Unlike getWebpageObj, failures here are swallowed without logging, and the music object
        // is sent without a thumbnail.
        try {
            InputStream in = new URL(imageUrl).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            musicObject.setThumbImage(ScaleBitmap.scaleThumbBitmap(bmp));
        } catch (Exception e) {
        }

        musicObject.actionUrl = musicUrl;
        // The data URLs and the 10-unit duration are fixed literals. Only actionUrl comes from the
        // caller's musicUri.
        musicObject.dataUrl = "www.weibo.com";
        musicObject.dataHdUrl = "www.weibo.com";
        musicObject.duration = 10;
        musicObject.defaultText = "Music 默认文案";
        return musicObject;
    }

    private VideoObject getVideoObj(String title, String desc, String imageUrl, String musicUrl) {
        VideoObject videoObject = new VideoObject();
        videoObject.identify = Utility.generateGUID();
        videoObject.title = title;
        videoObject.description = desc;

        try {
            InputStream in = new URL(imageUrl).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            videoObject.setThumbImage(ScaleBitmap.scaleThumbBitmap(bmp));
        } catch (Exception e) {
        }

        // Here musicUrl carries the video URL that shareVideo passes in.
        videoObject.actionUrl = musicUrl;
        videoObject.dataUrl = "www.weibo.com";
        videoObject.dataHdUrl = "www.weibo.com";
        videoObject.duration = 10;
        videoObject.defaultText = "Vedio 默认文案";
        return videoObject;
    }

    private VoiceObject getVoiceObj(String title, String desc, String imageUrl, String musicUrl) {
        VoiceObject voiceObject = new VoiceObject();
        voiceObject.identify = Utility.generateGUID();
        voiceObject.title = title;
        voiceObject.description = desc;

        try {
            InputStream in = new URL(imageUrl).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            voiceObject.setThumbImage(ScaleBitmap.scaleThumbBitmap(bmp));
        } catch (Exception e) {
        }

        // Here musicUrl carries the voiceUri that shareVoice passes in.
        voiceObject.actionUrl = musicUrl;
        voiceObject.dataUrl = "www.weibo.com";
        voiceObject.dataHdUrl = "www.weibo.com";
        voiceObject.duration = 10;
        voiceObject.defaultText = "Vedio 默认文案";
        return voiceObject;
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Maps errCode to the callback: 0 calls onSuccess, 1 calls onCancel, and 2 calls onFail
        // with errMsg. For example, a reply with errCode 1 triggers onCancel. Any other code, or a
        // null mCallback, results only in this log line.
        Log.i(TAG, "#onResponse errCode = "+baseResp.errCode+" and errMsg = "+baseResp.errMsg);
        if (mCallback != null) {
            switch (baseResp.errCode) {
                case 0:
                    mCallback.onSuccess();
                    break;
                case 1:
                    mCallback.onCancel();
                    break;
                case 2:
                    mCallback.onFail(baseResp.errMsg);
                    break;
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Declared below its uses, which Java allows. It is initialized to null before the constructor
     * body runs.
     */
    private Share.Callback mCallback = null;

    /**
     * Holds the two size limits handed to BitmapUtils.scaledBitmap: 2097152 (2 × 1024 × 1024) for
     * full images and 32768 (32 × 1024) for thumbnails. Both use JPEG format at quality 85.
     */
    private static class ScaleBitmap {
        private static final int IMAGE_MAX_SIZE = 2097152;
        private static final int THUMB_MAX_SIZE = 32768;
        private static final int IMAGE_QUALITE = 85;
        private static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;

        static Bitmap scaleImageBitmap(Bitmap bitmap) {
            return BitmapUtils.scaledBitmap(bitmap, IMAGE_MAX_SIZE, IMAGE_FORMAT, IMAGE_QUALITE);
        }

        static Bitmap scaleThumbBitmap(Bitmap bitmap) {
            return BitmapUtils.scaledBitmap(bitmap, THUMB_MAX_SIZE, IMAGE_FORMAT, IMAGE_QUALITE);
        }
    }
}
