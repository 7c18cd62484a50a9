/*
 * Base class for every action. ActionInvokerManager builds each subclass with a Context, calls
 * init with the name, properties and extra, then calls tryInvoke. tryInvoke calls the subclass's
 * invoke at once, unless the "needVerify" parameter asks for gesture-lock verification first.
 * Subclasses store any output in invokeResult, which the manager reads.
 */
package com.quaviro.sled.service.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialog;

import java.util.Objects;
import java.util.Properties;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActionInvoker {

    protected Context context;
    protected String actionName;
    protected Properties params;
    protected Object extra;
    public Object invokeResult;


    public BaseActionInvoker(Context context) {
        this.context = context;
    }

    public void init(String actionName, Properties params, Object extra) {
        this.actionName = actionName;
        this.params = params;
        this.extra = extra;
    }

    protected void setInvokeResult(Object result) {
        this.invokeResult = result;
    }

    public void tryInvoke() throws Exception {
        // init must run before this, because params is dereferenced here. Only the exact value "1"
        // turns verification on; a missing key defaults to "0".
        boolean needVerify = params.getProperty("needVerify", "0").equals("1");
        if (needVerify) {
            // The tip text depends on whether a lock password exists: it asks the user either to
            // verify the gesture lock or to set one first.
            boolean hasGustureLock = ModuleApiManager.getSettingApi().getLockScreenPwd(context) != null;
            String tips = hasGustureLock ?
                    "为了您的数据安全，请验证手势锁屏密码以继续访问"
                    : "为了您的数据安全，请请先设置您的手势锁屏密码";
            // Verification requires the context to be an Activity, otherwise this cast throws. The
            // check screen opens from the dialog callback.
            new CommonDialog((Activity) context).showCommonDialog("安全提示", false, tips, "", new Method.Action1<String>() {
                @Override
                public void invoke(String value) {
                    CheckGestureLock();
                }
            });
        } else {
            onChecked(true);
        }

    }

    //启动手势检查界面
    protected void CheckGestureLock() {
        // When the extra is a CallbackContext, the outcome is sent back as {"verifyPassed":
        // true/false}, and invoke is never called.
        if (extra instanceof CallbackContext) {
            Intent intent = ModuleApiManager.getSettingApi().makeCheckLockScreenIntent(context, true);
            CMBaseActivity activity = (CMBaseActivity) context;
            activity.startActivityForResult(intent, Objects.requireNonNull(activity).new ActivityResultAction() {
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("verifyPassed", resultCode == Activity.RESULT_OK);
                        ((CallbackContext) extra).success(jsonObject);
                    } catch (JSONException e) {
                        ((CallbackContext) extra).error("");
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Intent intent = ModuleApiManager.getSettingApi().makeCheckLockScreenIntent(context, true);
            CMBaseActivity activity = (CMBaseActivity) context;
            activity.startActivityForResult(intent, Objects.requireNonNull(activity).new ActivityResultAction() {
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    // With the key "CheckGestureLock", verification runs but the action itself is
                    // never invoked.
                    if (!"CheckGestureLock".equals(params.getProperty("key"))) {
                        try {
                            onChecked(resultCode == Activity.RESULT_OK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * A failed or cancelled check does nothing; only a passed check reaches invoke.
     */
    protected void onChecked(boolean isTrue) throws Exception {
        if (isTrue) {
            invoke();
        }
    }

    public abstract void invoke() throws Exception;

}
