/*
 * Implements IBingoTouchApi without the BingoTouch module. Each call posts the "not supported"
 * toast and does nothing else.
 */
package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.module.IBingoTouchApi;
import com.quaviro.sled.util.Method;

public class EmptyBingoTouchApi extends EmptyApi implements IBingoTouchApi {

    @Override
    String getModuleName() {
        return "BingoTouch";
    }


    @Override
    public void startBTDevelopActivity(Context context) {
        doNothing();
    }

    /**
     * The callback is never invoked, so a caller waiting for a result gets none.
     */
    @Override
    public void startActivityForResult(Context activity, Intent intent, Method.Action3<Integer, Integer, Intent> callback) {
        doNothing();
    }

    /**
     * Returns false after the toast, meaning no badge is updated.
     */
    @Override
    public boolean updateTabBadge(Activity activity, String url) {
        doNothing();
        return false;
    }
}
