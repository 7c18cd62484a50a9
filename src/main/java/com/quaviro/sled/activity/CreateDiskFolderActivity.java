/*
 * Shows CreateDiskFolderFragment in a fragment activity, requesting window feature 1 before the
 * base onCreate runs, since window features must precede content.
 */
package com.quaviro.sled.activity;

import android.os.Bundle;

import com.quaviro.sled.fragment.CreateDiskFolderFragment;

public class CreateDiskFolderActivity extends NormalFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(1);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initFragment() {
        initWithFragmentClass(CreateDiskFolderFragment.class);
    }
}
