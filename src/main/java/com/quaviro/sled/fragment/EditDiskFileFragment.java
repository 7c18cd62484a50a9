/*
 * Reads a disk path and browse type from getIntent() and embeds a DiskFragment for that path,
 * whose checkList holds the selection. The user can delete or move the checked entries. Deletion
 * runs on a background thread that calls DiskUtil for each checked file, then posts a success or
 * fail code to mHandler; on the main thread mHandler dismisses the progress dialog, shows a toast,
 * and on success clears the selection and reloads the list. Moving sends checkList to
 * MoveDiskFileFragment for a result, and a cancelled result refreshes the list. The back button
 * and system back both return the disk path as RESULT_OK before finishing.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.view.ProgressDialog;

import java.io.Serializable;

public class EditDiskFileFragment extends CMBaseFragment implements View.OnClickListener {

    /**
     * Posted by the delete thread when every checked file was deleted; mHandler then clears the
     * selection and reloads.
     */
    private static final int DELETE_SUCCESS_CODE = 11;

    /**
     * Posted by the delete thread as soon as one deletion fails.
     */
    private static final int DELETE_FAIL_CODE = 10;

    /**
     * Public message code; mHandler answers it by rewriting both button labels with the current
     * selection count.
     */
    public static final int UPDATE_CODE = 0x01;//更新数据

    /**
     * Request code for the move screen, matched in onActivityResult.
     */
    private static final int MOVE_DISK_FILE_REQUEST = 0x02;

    /**
     * Created with the fragment, so initDiskFragment can configure it and call loadData before the
     * transaction attaches it.
     */
    private DiskFragment diskFragment = new DiskFragment();
    private TextView titleTv;
    private Button backBtn;
    private Button deleteBtn;
    private Button moveBtn;
    private String diskPath;
    private int curBrowseType;

    private ProgressDialog mProgressDialog;

    private DiskUtil diskUtil;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        diskPath = getIntent().getStringExtra("disk_path");
        // A missing browse_type gives -1, which matches none of the title cases in initViews and
        // leaves the layout's own title text.
        curBrowseType = getIntent().getIntExtra("browse_type", -1);
        return inflater.inflate(R.layout.activity_edit_disk_file_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDiskFragment();

    }

    @Override
    protected void initViews() {
        super.initViews();

        backBtn = (Button) findViewById(R.id.back_btn);
        deleteBtn = (Button) findViewById(R.id.delete_btn);
        moveBtn = (Button) findViewById(R.id.move_btn);
        titleTv = (TextView) findViewById(R.id.title_tv);

        // Only browse types 0 to 3 set a title; any other value keeps whatever the layout defines.
        if (curBrowseType == 0) {
            titleTv.setText("个人文档");
        } else if (curBrowseType == 1) {
            titleTv.setText("部门文档");
        } else if (curBrowseType == 2) {
            titleTv.setText("群组文档");
        } else if (curBrowseType == 3) {
            titleTv.setText("分享管理");
        }

    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        moveBtn.setOnClickListener(this);
    }

    private void initDiskFragment() {
        // Hands the title view, path and browse type to the list fragment; the 7 is the same value
        // onActivityResult stores in DiskFragment.operateType.
        diskFragment.setting(getActivity(), titleTv, diskPath, curBrowseType, 7);
        diskFragment.loadData(diskPath);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.list_layout, diskFragment);
        // Commits without throwing if the activity state was already saved, at the cost of
        // possibly losing this transaction on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * 刷新UI
     *
     * @param operate
     */
    private void refreshUI(int operate) {
        // For UPDATE_CODE the labels show the selection size; for example, three checked files
        // give "删除(3)" and "移动到(3)". An empty selection gives the bare labels.
        if (operate == UPDATE_CODE) {
            if (diskFragment.checkList.size() > 0) {
                deleteBtn.setText("删除(" + diskFragment.checkList.size() + ")");
                moveBtn.setText("移动到(" + diskFragment.checkList.size() + ")");
            } else {
                deleteBtn.setText("删除");
                moveBtn.setText("移动到");
            }
        } else if (operate == DELETE_SUCCESS_CODE) {
            // After a delete, the selection is cleared and the same path is reloaded so removed
            // entries disappear. The button labels are reset to show no count.
            if (diskFragment.checkList != null)
                diskFragment.checkList.clear();
            deleteBtn.setText("删除");
            moveBtn.setText("移动到");
            // The list fragment is configured again with the same arguments as in initDiskFragment
            // before reloading the path.
            diskFragment.setting(getActivity(), titleTv, diskPath, curBrowseType, 7);
            diskFragment.loadData(diskPath);
        }
    }

    /**
     * A single dialog is created lazily and reused for every deletion; title and message are reset
     * on each call, and touching outside does not dismiss it.
     */
    private void bindProgressDialog(String message) {
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle("请稍候");
        mProgressDialog.setMessage(message);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Runs on the worker thread and stops at the first failure, so earlier files stay deleted. For
     * example, with three checked files where the second fails, the first is gone, the third is
     * untouched and false is returned.
     */
    private boolean deleteDiskFile() {
        for (int i = 0; i < diskFragment.checkList.size(); i++) {
            FileBean bean = diskFragment.checkList.get(i);

            if (diskUtil == null)
                diskUtil = DiskUtil.getInstance(getActivity());
            boolean result = diskUtil.deleteDiskFile(bean.getFile_path());
            if (!result)
                return false;
        }
        return true;
    }

    private void startDeleteDiskFileThread() {
        // The dialog is shown on the calling thread before the worker starts; the worker only
        // reports back through mHandler.
        bindProgressDialog("删除文件中...");
        new Thread() {
            @Override
            public void run() {
                super.run();
                boolean result = deleteDiskFile();

                if (result) {
                    mHandler.sendEmptyMessage(DELETE_SUCCESS_CODE);
                } else
                    mHandler.sendEmptyMessage(DELETE_FAIL_CODE);
            }
        }.start();
    }

    /**
     * Created together with the fragment and bound to that thread's looper, so worker-thread
     * messages are handled where the views can be touched.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the fragment is detached, late messages are dropped so toasts and getString
            // never run without an activity.
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case UPDATE_CODE:

                    refreshUI(UPDATE_CODE);
                    break;
                case DELETE_FAIL_CODE:
                    // The dialog is non-null here because startDeleteDiskFileThread always shows
                    // it before the worker can post.
                    mProgressDialog.dismiss();
                    Toast.makeText(getActivity(), "删除" + getString(R.string._str_disk_name) + "文件失败！", Toast.LENGTH_SHORT).show();
                    break;
                case DELETE_SUCCESS_CODE:
                    mProgressDialog.dismiss();
                    Toast.makeText(getActivity(), "删除" + getString(R.string._str_disk_name) + "盘文件成功！", Toast.LENGTH_SHORT).show();

                    refreshUI(DELETE_SUCCESS_CODE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            // Returns the current path to the caller, the same as onBackPressedIntercept.
            Intent intent = new Intent();
            intent.putExtra("disk_path", diskPath);
            setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else if (id == R.id.delete_btn) {
            // With nothing checked a hint toast appears and no thread is started.
            if (diskFragment.checkList.size() > 0) {
                startDeleteDiskFileThread();
            } else {
                Toast.makeText(getActivity(), "请先选择要删除的" + getString(R.string._str_disk_name) + "文件！", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.move_btn) {
            if (diskFragment.checkList.size() > 0) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), MoveDiskFileFragment.class);
                // Passes the selection as a Serializable extra; the cast succeeds only if the
                // list's runtime class implements Serializable.
                intent.putExtra("check_list", (Serializable)diskFragment.checkList);
                startActivityForResult(intent, MOVE_DISK_FILE_REQUEST);
            } else {
                Toast.makeText(getActivity(), "请先选择要移动的" + getString(R.string._str_disk_name) + "文件！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled result from the move screen triggers a refresh; RESULT_OK and other
        // request codes are ignored here.
        if (Activity.RESULT_CANCELED == resultCode){
            if (requestCode == MOVE_DISK_FILE_REQUEST){
                // The static operateType is set before updateDiskFragment reloads the current
                // path.
                DiskFragment.operateType = 7;
                diskFragment.updateDiskFragment(diskPath);
            }
        }
    }

    @Override
    public boolean onBackPressedIntercept() {

        Intent intent = new Intent();
        intent.putExtra("disk_path", diskPath);
        setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        // The result is set and the activity finished first, and then the base class's return
        // value is passed on.
        return super.onBackPressedIntercept();
    }
}
