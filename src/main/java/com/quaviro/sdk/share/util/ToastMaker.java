/*
 * Shows text as a short toast; call it from a thread with a Looper.
 */
package com.quaviro.sdk.share.util;

import android.content.Context;
import android.widget.Toast;

public class ToastMaker {

    public static void makeToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
