/*
 * Opens a barcode scanning screen for a Cordova "scan" action and reports what it read back to
 * JavaScript. execute stores the callback context in a field, and onActivityResult later answers
 * through that field, so only the most recent call's context receives a result.
 */
package bingo.touch.newcore.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import bingo.touch.newcore.ExCordovaPlugin;

import com.google.zxing.CaptureActivity;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class ZxingPlugin extends ExCordovaPlugin {

    public static final int REQUEST_CODE = 1234; //扫描结果请求码
    CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("scan")) {
            try {
                Intent intent = new Intent(cordova.getActivity(), CaptureActivity.class);
                // Registered before the activity starts so that the scanner's result is delivered
                // to this plugin's onActivityResult.
                cordova.setActivityResultCallback(this);
                cordova.getActivity().startActivityForResult(intent, REQUEST_CODE);
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        }

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results carrying other request codes are ignored. A non-OK result code, such as the user
        // backing out, is reported as the error "cancel".
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String result = intent.getStringExtra("result");
                if (!result.isEmpty()) {
                    callbackContext.success(result);
                } else {
                    callbackContext.error("抱歉,什么都没扫描到!");
                }
            } else {
                callbackContext.error("cancel");
            }
        }
    }

}
