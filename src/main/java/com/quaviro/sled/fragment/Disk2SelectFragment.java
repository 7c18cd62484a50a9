/*
 * File picker for sharing, built on the main disk browser running read-only in SELECT mode. The
 * selection listener returns the tapped model as "model" with RESULT_OK and finishes, but only if
 * the model is shareable. Otherwise a short toast reports insufficient permission and the picker
 * stays open.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.util.Method;

/**
 * 选择要分享的文件
 */
public class Disk2SelectFragment extends Disk2MainFragment {
    protected View backView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_select_fragment, null);
    }

    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
    }

    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener is replaced before super.onViewCreated so the inherited setup wires this
        // selection behaviour.
        onDiskModelSelectedListener = new Method.Action1<DiskModel>() {
            @Override
            public void invoke(DiskModel model) {
                // Both outcomes depend only on isShareAble; the screen stays open after the toast
                // so another file can be tried.
                if (model.isShareAble()) {
                    Intent intent = new Intent();
                    intent.putExtra("model", model);
                    Disk2SelectFragment.this.setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(Disk2SelectFragment.this.getBaseActivity(), "操作权限不足", Toast.LENGTH_SHORT).show();
                }
            }
        };
        readOnly = true;
        operateMode = OperateMode.SELECT;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setBarLayout(boolean isMain) {
        // Delegates unchanged; the title-bar switching is entirely the parent's.
        super.setBarLayout(isMain);
    }
}
