/*
 * Test screen that inflates a test layout and, during view setup, shows a progress dialog with a
 * test message.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.discovery.R;
import com.quaviro.sled.view.ProgressDialog;

public class DcTestFragment extends CMBaseFragment {

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dc_test_layout, null);
    }


    @Override
    protected void initViews(){
        super.initViews();
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("测试...");
        // Cancelable, so the user can dismiss it with back; nothing else here closes it.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
}
