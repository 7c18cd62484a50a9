/*
 * An activity that adds nothing beyond what BaseActivity's onCreate does.
 */
package com.quaviro.sled.activity;

import android.os.Bundle;

public class AATestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
