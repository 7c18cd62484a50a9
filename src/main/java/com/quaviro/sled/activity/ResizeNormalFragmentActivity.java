/*
 * Same fragment host as NormalFragmentActivity but with initTintStatusBar left empty, and
 * makeIntent builds intents that open this class around the given fragment.
 */
package com.quaviro.sled.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class ResizeNormalFragmentActivity extends NormalFragmentActivity {

    @Override
    protected void initTintStatusBar(int color) {
        
    }
    
    public static Intent makeIntent(Context context, Class<? extends Fragment> clazz) {
        return NormalFragmentActivity.makeIntent(context, ResizeNormalFragmentActivity.class, clazz);
    }
}
