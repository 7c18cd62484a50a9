/*
 * Stand-in for the QQ open SDK's Tencent entry point (com.tencent.tauth), written from the app's
 * calls in QQShareImpl and QZoneShareImpl. There is no QQ client here: a share request is checked
 * as the QQ/QZone share bundle requires for its req_type and answered at once through the given
 * IUiListener, onComplete when the request is complete for its type, onError otherwise.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** req_type values the app builds: image and text, audio, app. */
    private static final int TYPE_DEFAULT = 1;
    private static final int TYPE_AUDIO = 2;
    private static final int TYPE_APP = 6;
    /** QZone's "no type" is shared as image and text. */
    private static final int QZONE_TYPE_NO_TYPE = 0;
    private static final int ERROR_PARAM = -5;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        String refusal = checkAppId();
        if (refusal == null) {
            int type = params.getInt("req_type", TYPE_DEFAULT);
            if (type == TYPE_DEFAULT) {
                refusal = checkTitleAndTarget(params);
            } else if (type == TYPE_AUDIO) {
                refusal = checkTitleAndTarget(params);
                if (refusal == null && TextUtils.isEmpty(params.getString("audio_url"))) {
                    refusal = "音乐链接为空";
                }
            } else if (type == TYPE_APP) {
                if (TextUtils.isEmpty(params.getString("title"))) {
                    refusal = "标题为空";
                }
            } else {
                refusal = "不支持的分享类型: " + type;
            }
        }
        answer(listener, refusal);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        String refusal = checkAppId();
        if (refusal == null) {
            int type = params.getInt("req_type", TYPE_DEFAULT);
            if (type == TYPE_DEFAULT || type == QZONE_TYPE_NO_TYPE) {
                refusal = checkTitleAndTarget(params);
            } else {
                refusal = "不支持的分享类型: " + type;
            }
        }
        answer(listener, refusal);
    }

    /**
     * Shares are answered directly through the listener and never start an activity for a result,
     * so no activity result belongs to this stand-in.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private String checkAppId() {
        return TextUtils.isEmpty(appId) ? "appId为空" : null;
    }

    private static String checkTitleAndTarget(Bundle params) {
        if (TextUtils.isEmpty(params.getString("title"))) {
            return "标题为空";
        }
        if (TextUtils.isEmpty(params.getString("targetUrl"))) {
            return "目标链接为空";
        }
        return null;
    }

    private static void answer(IUiListener listener, String refusal) {
        if (refusal != null) {
            listener.onError(new UiError(ERROR_PARAM, refusal, null));
            return;
        }
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            // put with a literal key and int value does not throw
        }
        listener.onComplete(response);
    }
}
