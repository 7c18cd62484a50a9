/*
 * Lets the user pick a destination folder on the disk for a set of already checked files, using an
 * embedded DiskFragment listing driven by the bar buttons. The listing starts at the root "/".
 * Back, create-folder and the create-folder result all act on the same DiskFragment instance,
 * whose public diskPath field is read as the current folder. Select builds a display name for that
 * folder and asks for confirmation, then shows a progress dialog and starts a worker thread.
 * mHandler turns MOVE_FAIL and MOVE_SUCCESS messages into closing that dialog and a toast, and
 * cancel returns RESULT_CANCELED to the host activity and finishes it.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import com.quaviro.sled.activity.CreateDiskFolderActivity;
import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.io.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class MoveDiskFileFragment extends CMBaseFragment implements View.OnClickListener {

    private Button backBtn;  // 返回
    private Button createBtn;  // 创建文件夹
    private Button selectBtn;  // 选择
    private Button cancelBtn;  // 取消
    private TextView titleTv;  // 标题

    /**
     * Single listing fragment, created with this object and reused; its public diskPath and
     * loginId fields are read as the current folder and the user's login.
     */
    private DiskFragment diskFragment = new DiskFragment();
    /**
     * Files chosen for moving, read from the "check_list" extra; the cast expects an ArrayList of
     * FileBean.
     */
    private List<FileBean> checkList;

    private String diskPath;

    private static final int CREATE_DISK_FOLDER_REQUEST = 1;
    private ProgressDialog mProgressDialog;

    private static final int MOVE_FAIL = 10;
    private static final int MOVE_SUCCESS = 11;

    /**
     * Built with no looper argument, so it is bound to the thread that creates the fragment and
     * its messages run there. The getActivity check skips all work once the fragment is detached,
     * where the toast would have no context.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (getActivity() == null)
                return;
            switch (msg.what) {
            case MOVE_FAIL:            
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), "移动文件失败！", Toast.LENGTH_SHORT).show();
                break;
            case MOVE_SUCCESS: 
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), "移动文件成功！", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        };
    };

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // "disk_path" from the intent is stored here, but initDiskFragment replaces it with "/"
        // once the view exists.
        Intent intent = getIntent();
        diskPath = intent.getStringExtra("disk_path");
        checkList = (List<FileBean>) ((ArrayList<FileBean>) intent.getSerializableExtra("check_list"));
        return inflater.inflate(R.layout.activity_move_disk_file_layout, null);
    }
    
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDiskFragment();
    }
    

    @Override
    protected void initViews() {
        super.initViews();
        backBtn = (Button) findViewById(R.id.back_btn);
        createBtn = (Button) findViewById(R.id.createfolder_btn);
        selectBtn = (Button) findViewById(R.id.select_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        titleTv = (TextView) findViewById(R.id.title_tv);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backBtn.setOnClickListener(this);
        createBtn.setOnClickListener(this);
        selectBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    private void initDiskFragment() {
        // Browsing always starts at the root, whatever path the intent carried.
        diskPath = "/";
        diskFragment.setting(getActivity(), titleTv, diskPath, 0, 6);
        diskFragment.loadData(diskPath);
        
        // commitAllowingStateLoss lets the swap go through even after the host has saved its
        // state, at the cost of it not being restored.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.list_layout, diskFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Re-applies the same settings with a new path and reloads, so the list jumps straight to that
     * folder.
     */
    private void refreshUI(String diskPath) {
        diskFragment.setting(getActivity(), titleTv, diskPath, 0, 6);
        diskFragment.loadData(diskPath);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {  // 返回
            diskFragment.backTo();
        } else if (id == R.id.createfolder_btn) {  // 创建文件夹
            Intent intent = new Intent(getActivity(), CreateDiskFolderActivity.class);
            // The new folder is created inside the folder currently listed.
            intent.putExtra("disk_path", diskFragment.diskPath);
            startActivityForResult(intent, CREATE_DISK_FOLDER_REQUEST);
        } else if (id == R.id.select_btn) {  // 移动到当前文件夹
            String foldername = "";
            // A path equal to "/", to "/" plus the part of loginId before "@", or to "/" plus the
            // full loginId counts as the root. For example, with loginId "user@host", "/user"
            // shows as 根目录 (root), while "/user/docs" shows whatever FileUtil.getFileName returns.
            if (!diskFragment.diskPath.equalsIgnoreCase("/") && !diskFragment.diskPath.equalsIgnoreCase("/" + diskFragment.loginId.split("@")[0])
                    && !diskFragment.diskPath.equalsIgnoreCase("/" + diskFragment.loginId)) {
                foldername = FileUtil.getFileName(diskFragment.diskPath);
            } else {
                foldername = "根目录";
            }
            showMovePasteDialog(foldername);
        } else if (id == R.id.cancel_btn) {  // 取消
            setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    /**
     * 进度对话框
     */
    private void bindProgressDialog(String message) {
        // One dialog is created lazily and reused, so a later call only updates its title and
        // message; outside taps do not close it while work runs.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }
        mProgressDialog.setTitle("请稍候");
        mProgressDialog.setMessage(message); 
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void showMovePasteDialog(String foldername) {
        // The message names the target folder; only the positive button goes on to moveThread,
        // while the negative one just closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle("确认").setMessage("确认将选择的文件移动到" + foldername + "文件夹中?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                moveThread();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void moveThread() {
        // The dialog is shown on the calling thread before the worker starts, and only mHandler
        // closes it again.
        bindProgressDialog("正在移动文件...");
        new Thread() {
            public void run() {
                super.run();
            };
        }.start();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child activities change nothing.
        if (resultCode != Activity.RESULT_OK) {
                return;
            }
        switch(requestCode) {
        case CREATE_DISK_FOLDER_REQUEST:
            // The listing reloads at the path the folder screen returns in "disk_path".
            String diskPath = data.getStringExtra("disk_path");
            refreshUI(diskPath);
            break;
        default:
            break;
        }
    }
    
    @Override
    public boolean onBackPressedIntercept() {
        // Back steps the listing up through backTo, and the method always returns false.
        diskFragment.backTo();
        return false;
    }
}
