/*
 * Directory picker built on the main disk browser, which runs read-only in SELECT mode. Each time
 * the browser changes fragment, changeCurrentFragment records that fragment's directory id and
 * decides whether the OK button is shown. Organization folders start with OK hidden, and a
 * background thread looks up the organization's upload permission. OK returns "dir", "fullPath"
 * and "uploadAble" with RESULT_OK and finishes. currFragment is shared between the UI thread and
 * that lookup, so only the newest fragment can change the button.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.util.Method;

/**
 * 选择一个目录
 */
public class Disk2SelectDirectoryFragment extends Disk2MainFragment {

    protected View backView;
    protected View okView;
    protected String currentDirectory;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_select_directory_fragment, null);
    }

    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
    }

    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("dir", currentDirectory);
                // uploadAble is always sent as true here; the only gate is whether the OK button
                // was visible.
                data.putExtra("fullPath", getFullPath());
                data.putExtra("uploadAble", true);
                Disk2SelectDirectoryFragment.this.setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Tapping a file does nothing, so this screen can end only through OK or back.
        onDiskModelSelectedListener = new Method.Action1<DiskModel>() {
            @Override
            public void invoke(DiskModel diskModel) {
                
            }
        };
        // These are set before super.onViewCreated, so the inherited setup starts in read-only
        // select mode.
        readOnly = true;
        operateMode = OperateMode.SELECT;
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The fragment shown most recently; the background permission lookup compares against it to
     * discard results for a fragment the user has already left.
     */
    Fragment currFragment;
    protected void changeCurrentFragment(final Fragment f)
    {
        this.currFragment = f;
        super.changeCurrentFragment(f);
        // OK starts hidden on every change; only a file list that reports itself uploadable, or a
        // positive organization lookup, shows it again.
        okView.setVisibility(View.INVISIBLE);
        if(f instanceof Disk2FileListFragment) {
            Disk2FileListFragment disk2FileListFragment = (Disk2FileListFragment) f;
            String dir = disk2FileListFragment.getCurrentDirectoryId();
            // An empty id keeps the previous directory, so OK returns the last non-empty directory
            // seen.
            if(!TextUtils.isEmpty(dir)) {
                currentDirectory = dir;
            }
            okView.setVisibility(disk2FileListFragment.isUploadAble() ? View.VISIBLE : View.INVISIBLE);
        }
        if(f instanceof Disk2OrgFileListFragment) {
            // For organization lists this overrides the visibility set just above; only the async
            // lookup below can show OK.
            okView.setVisibility(View.INVISIBLE);
            Disk2OrgFileListFragment orgFileListFragment = (Disk2OrgFileListFragment) f;
            String dir = orgFileListFragment.getCurrentDirectoryId();
            String[] strings = dir.split("/");
            // Example: "/Org/a/b" splits into ["", "Org", "a", "b"], length 4, so the id is "b";
            // "/Org" gives length 2, so the id is "".
            final String finalOrgId = strings.length > 2 ? strings[strings.length - 1] : "";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This network lookup runs on a worker thread so the UI thread is not
                        // blocked.
                        DiskModel diskModel = Disk2Util.getOrgInfo(finalOrgId);
                        final boolean uploadFileAble = diskModel.isUploadAble();
                        //避免快速切换多个机构时异步返回混乱，影响显示
                        if(currFragment == f) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The check is repeated on the UI thread because the user may
                                    // switch fragments between posting this and running it.
                                    if(currFragment == f) {
                                        okView.setVisibility(uploadFileAble ? View.VISIBLE : View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        // On failure OK stays hidden; the error is only logged.
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
