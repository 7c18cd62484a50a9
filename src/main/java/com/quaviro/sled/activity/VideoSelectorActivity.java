/*
 * Lets the user either record a new short video or pick a saved one, and returns the chosen file
 * path to the caller. The path is returned as the "path" extra of a RESULT_OK result. A record
 * fragment and a grid fragment share one container, and switchView hides one and shows the other,
 * adding each one the first time it is needed. Both the recording path and the grid selection end
 * in finishWithResult, which also removes the ShortVideoModel record for that path.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.VideoGridFragment;
import com.quaviro.sled.fragment.VideoRecordFragment;
import com.quaviro.sled.model.ShortVideoModel;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.view.ProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoSelectorActivity extends CMBaseActivity {

    protected VideoRecordFragment recordFragment;
    protected VideoGridFragment gridFragment;

    protected View normalBarLayout;
    protected View backView;
    protected View editView;

    protected View editBarLayout;
    protected View editCancelView;
    protected View editCompleteView;
    protected View gotoGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_selector_activity);

        initFragment();
    }

    protected void initFragment(){
        // A missing "viewIndex" extra defaults to 0, which opens the recorder. A value of 1 opens
        // the grid of saved videos.
        int viewIndex = getIntent().getIntExtra("viewIndex", 0);

        recordFragment = new VideoRecordFragment();
        recordFragment.setListener(new VideoRecordFragment.VideoRecordListener() {
            @Override
            public boolean onCompressBefore() {
                return false;
            }

            @Override
            public boolean onCompressed(File tmpFile, ProgressDialog progressDialog) {
                Date now = new Date();
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // Unlike the save flow elsewhere, the file is placed under the user root directory
                // with a per-second "v_" timestamp name.
                String savePath = DirectoryUtil.getUserRootDir() + "/v_" + sdf1.format(now) + ".mp4";
                tmpFile.renameTo(new File(savePath));

                finishWithResult(savePath);
                return false;
            }
        });

        gridFragment = new VideoGridFragment();
        gridFragment.setOnVideoGridFragmentListener(new VideoGridFragment.VideoGridFragmentListener() {
            @Override
            public void onAddItemClick() {
                // The grid's add tile switches back to the recorder.
                switchView(0);
            }

            @Override
            public void onSelected(String localPath) {
                finishWithResult(localPath);
            }
        });

        // switchView reads gotoGridView and editView, so the views must already be found when this
        // call runs.
        switchView(viewIndex);
    }

    @Override
    protected void initViews() {
        super.initViews();

        normalBarLayout = findViewById(R.id.normal_bar_layout);
        backView = findViewById(R.id.back_view);
        editView = findViewById(R.id.edit_view);
        editBarLayout = findViewById(R.id.edit_bar_layout);
        editCancelView = findViewById(R.id.edit_cancel_view);
        editCompleteView = findViewById(R.id.edit_complete_view);
        gotoGridView = findViewById(R.id.goto_grid_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalBarLayout.setVisibility(View.INVISIBLE);
                editBarLayout.setVisibility(View.VISIBLE);
                gridFragment.startEditMode();
            }
        });

        editCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalBarLayout.setVisibility(View.VISIBLE);
                editBarLayout.setVisibility(View.INVISIBLE);
                gridFragment.editCancel();
            }
        });

        editCompleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalBarLayout.setVisibility(View.VISIBLE);
                editBarLayout.setVisibility(View.INVISIBLE);
                gridFragment.editComplete();
            }
        });

        gotoGridView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recorder is stopped before switchView hides it.
                recordFragment.stopRecord();
                switchView(1);
            }
        });
    }

    /**
     * Index 0 shows the recorder, and index 1 shows the grid. Any other value also shows the
     * recorder but leaves both bar buttons unchanged.
     */
    protected void switchView(int viewIndex){
        Fragment toFragment = recordFragment;
        if(viewIndex == 0){
            // The shortcut to the grid appears only when at least one ShortVideoModel exists. For
            // example, with a count of 0 it stays invisible.
            gotoGridView.setVisibility(ShortVideoModel.count() > 0 ? View.VISIBLE : View.INVISIBLE);
            editView.setVisibility(View.INVISIBLE);
        }
        else if(viewIndex == 1){
            toFragment = gridFragment;
            gotoGridView.setVisibility(View.INVISIBLE);
            editView.setVisibility(View.VISIBLE);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Both fragments are hidden first, so that only the target is visible. The target is added
        // on its first use only, so each fragment is added once and keeps its state across later
        // switches.
        if(!toFragment.isAdded()){
            ft.hide(recordFragment).hide(gridFragment)
                    .add(R.id.fragment_layout, toFragment)
                    .show(toFragment)
                    .commitAllowingStateLoss();
        }
        else{
            ft.hide(recordFragment).hide(gridFragment)
                    .show(toFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The result is set before finish(), so the caller receives the path. finish() does not stop
     * this method, so the record deletion below still runs.
     */
    protected void finishWithResult(String path){
        Intent intent = new Intent();
        intent.putExtra("path", path);
        setResult(RESULT_OK, intent);
        finish();

        //删除短视频记录
        ShortVideoModel.delete(path);
    }
}
