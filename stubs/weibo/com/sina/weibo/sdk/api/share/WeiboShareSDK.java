/*
 * Stand-in for the Sina Weibo SDK 3.x WeiboShareSDK (com.sina.weibo.sdk.api.share), written from
 * the app's calls in WeiboShareImpl. There is no Weibo client here: a request is checked as the
 * message it carries requires (non-empty text, an image that is set, a media object with a title
 * and a link) and answered the way the Weibo client answers, with an intent back to the sending
 * activity (onNewIntent) that handleWeiboResponse turns into a BaseResponse: errCode 0 when the
 * request is complete, 2 with the reason otherwise. Weibo sign-in is not rebuilt: the token and
 * the authorization listener are not used.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.utils.LogUtil;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareAPI(appKey);
    }

    private static class ShareAPI implements IWeiboShareAPI {
        private static final String TAG = "WeiboShareSDK";
        /** API level of multi-message sharing, the level this stand-in handles. */
        private static final int SUPPORT_API = 10351;
        private static final int ERR_OK = 0;
        private static final int ERR_FAIL = 2;
        private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
        private static final String EXTRA_ERRMSG = "_weibo_resp_errstr";
        private static final String EXTRA_TRANSACTION = "_weibo_transaction";

        private final String appKey;

        ShareAPI(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            return !TextUtils.isEmpty(appKey);
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            return true;
        }

        @Override
        public int getWeiboAppSupportAPI() {
            return SUPPORT_API;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERRCODE, ERR_FAIL);
            response.errMsg = intent.getStringExtra(EXTRA_ERRMSG);
            response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResponse(response);
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request) {
            String refusal = check(request);
            LogUtil.i(TAG, "#sendRequest transaction = " + request.transaction + " and refusal = " + refusal);
            respond(activity, request.transaction, refusal);
            return refusal == null;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
            return sendRequest(activity, request);
        }

        private String check(BaseRequest request) {
            if (TextUtils.isEmpty(appKey)) {
                return "appKey为空";
            }
            if (request instanceof SendMultiMessageToWeiboRequest) {
                WeiboMultiMessage message = ((SendMultiMessageToWeiboRequest) request).multiMessage;
                if (message == null || (message.textObject == null && message.imageObject == null && message.mediaObject == null)) {
                    return "分享内容为空";
                }
                String refusal = null;
                if (message.textObject != null) {
                    refusal = check(message.textObject);
                }
                if (refusal == null && message.imageObject != null) {
                    refusal = check(message.imageObject);
                }
                if (refusal == null && message.mediaObject != null) {
                    refusal = check(message.mediaObject);
                }
                return refusal;
            }
            if (request instanceof SendMessageToWeiboRequest) {
                SendMessageToWeiboRequest single = (SendMessageToWeiboRequest) request;
                if (single.message == null || single.message.mediaObject == null) {
                    return "分享内容为空";
                }
                return check(single.message.mediaObject);
            }
            return "不支持的请求";
        }

        private String check(BaseMediaObject object) {
            if (object instanceof TextObject) {
                return TextUtils.isEmpty(((TextObject) object).text) ? "文本为空" : null;
            }
            if (object instanceof ImageObject) {
                return ((ImageObject) object).image == null ? "图片为空" : null;
            }
            if (TextUtils.isEmpty(object.title)) {
                return "标题为空";
            }
            if (TextUtils.isEmpty(object.actionUrl)) {
                return "链接为空";
            }
            return null;
        }

        /**
         * Answers like the Weibo client: an intent back to the sending activity, delivered on the
         * main thread (requests are also sent from worker threads).
         */
        private void respond(final Activity activity, String transaction, String refusal) {
            final Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EXTRA_ERRCODE, refusal == null ? ERR_OK : ERR_FAIL);
            intent.putExtra(EXTRA_ERRMSG, refusal);
            intent.putExtra(EXTRA_TRANSACTION, transaction);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(intent);
                }
            });
        }
    }
}
