/*
 * Bridges the embedded BingoTouch runtime to the host UI. It opens the developer activity,
 * forwards activity results to a callback, and updates the badge on the last injected tab.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import bingo.touch.link.dev.BTDevelopActivity;

import com.quaviro.sled.activity.AbstractTabItemInject;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.util.Method;

public class BingoTouchApi implements IBingoTouchApi {

    @Override
    public void startBTDevelopActivity(Context context) {
        Intent intent = new Intent(context, BTDevelopActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Context context, Intent intent, final Method.Action3<Integer, Integer, Intent> callback) {
        // The context must be a CMBaseActivity; the result action is an inner instance bound to
        // that activity, which invokes the callback with the request code, result code and data.
        CMBaseActivity activity = (CMBaseActivity) context;
        activity.startActivityForResult(intent, activity.new ActivityResultAction(){
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                callback.invoke(requestCode, resultCode, data);
            }
        });
    }

    @Override
    public boolean updateTabBadge(Activity activity, final String count) {
        // The tab key is read on the calling thread before the UI update is posted, so the badge
        // goes to the tab that was last injected at call time.
        final String tabKey = AbstractTabItemInject.getLastTabItemInjectTabKey();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TabActivity.setMenuNotifyStatic(tabKey, count);
            }
        });
        // Returns true whether or not the badge update has run yet.
        return true;
    }
}
