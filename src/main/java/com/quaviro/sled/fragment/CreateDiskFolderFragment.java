/*
 * Dialog-style screen that creates a folder, either on the local file system or through DiskUtil,
 * depending on the "isLocalFile" extra; the parent location comes from "disk_path". onClick picks
 * the branch from the trimmed name, input problems are shown in errorTextView, and a valid request
 * shows the progress dialog. Both branches report through mHandler with CREATE_SUCCESS or
 * CREATE_FAIL; the handler dismisses the dialog, shows a toast, sets the result and finishes the
 * activity. Disk creation runs on a separate thread, while local creation calls File.mkdir on the
 * calling thread.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.disk.R;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.util.StringUtil;

import java.io.File;

public class CreateDiskFolderFragment extends CMBaseFragment implements View.OnClickListener {
    private Button cancelBtn,okBtn;
    private TextView titleTv,errorTextView;
    private EditText nameEt;
    private DiskUtil diskUtil;
    private String diskPath;
    /**
     * Set from the "isLocalFile" extra, defaulting to false, so it is never null when onClick
     * unboxes it.
     */
    private Boolean isLoacalFile;
    private ProgressDialog mProgressDialog;
    private static final int CREATE_SUCCESS = 1;
    private static final int CREATE_FAIL = 0;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * fragment, so results posted by the worker thread are handled there.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment is detached; they are then dropped rather
            // than touching a null activity.
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case CREATE_SUCCESS:{
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    Toast.makeText(getActivity(), "文件夹创建成功！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // The parent path is handed back under "disk_path", not the path of the new
                    // folder.
                    intent.putExtra("disk_path",diskPath);
                    setResult(Activity.RESULT_OK,intent);
                    getActivity().finish();
                    break;
                }
                case CREATE_FAIL:{
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    Toast.makeText(getActivity(), "文件夹创建失败！", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                    break;
                }
            }
        }
    };


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.confirm_dialog,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A color value of 0 is fully transparent, so only the inflated dialog layout is visible
        // over the screen beneath.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The keyboard starts hidden and the window pans, rather than resizes, when it opens.
        getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        diskUtil = DiskUtil.getInstance(getActivity());
        diskPath = getIntent().getStringExtra("disk_path");
        isLoacalFile = getIntent().getBooleanExtra("isLocalFile",false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        cancelBtn = (Button) findViewById(R.id.btn_cancel);
        okBtn = (Button) findViewById(R.id.btn_ok);
        titleTv = (TextView) findViewById(R.id.title_name);
        nameEt = (EditText) findViewById(R.id.edit_text);
        errorTextView = (TextView) findViewById(R.id.text_view);
        titleTv.setText("创建新文件夹");
        errorTextView.setTextColor(0xffff0000);
        errorTextView.setTextSize(10);
        errorTextView.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        cancelBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
    }

    /**
     * One ProgressDialog is reused; its title and message are reset on each call, and touching
     * outside does not close it.
     */
    private void bindProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }

        mProgressDialog.setTitle("请稍候");
        mProgressDialog.setMessage(message);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * The existence check runs before the empty-name check, and the result is always reported
     * through mHandler after the worker thread finishes; the boolean returned is false on every
     * path.
     */
    private boolean createDiskFolder(String folderName) {
        // The error view is shown up front and hidden again only on the path that goes on to
        // create the folder.
        if (errorTextView.getVisibility() != View.VISIBLE)
            errorTextView.setVisibility(View.VISIBLE);
        // type 2 marks a folder entry
        if(diskUtil.isExistDisk(diskPath,folderName,2)) {
            errorTextView.setText("该文件夹已经存在！");
        } else {
            if (!TextUtils.isEmpty(folderName)) {
                errorTextView.setVisibility(View.GONE);
                bindProgressDialog("正在创建文件夹...");
                createDiskFolderResult(folderName);
            } else {
                errorTextView.setText("文件夹名不能为空！");
            }
        }
        return false;
    }

    /**
     * Returns true only when mkdir succeeds, and onClick then posts CREATE_SUCCESS; when mkdir
     * fails, CREATE_FAIL is posted here instead. Blank or whitespace-only names and existing
     * directories only show a message and return false.
     */
    private boolean createLocalFolder(String folderName){
        boolean result = false;
        // For example, diskPath "/sdcard/docs" and name "notes" give "/sdcard/docs/notes".
        File file = new File((diskPath + "/" + folderName));
        if (errorTextView.getVisibility() != View.VISIBLE)
            errorTextView.setVisibility(View.VISIBLE);
        if(!StringUtil.isNullOrWhiteSpace(folderName)) {
            // A plain file with the same name passes this check, so mkdir returns false and
            // CREATE_FAIL is posted.
            if(file.exists() && file.isDirectory())
                errorTextView.setText("该文件夹已经存在！");
            else {
                errorTextView.setVisibility(View.GONE);
                bindProgressDialog("正在创建文件夹...");
                result = file.mkdir();
                if (!result)
                    mHandler.sendEmptyMessage(CREATE_FAIL);
            }
        }
        else
            errorTextView.setText("文件夹名不能为空！");
        return result;
    }

    /**
     * The DiskUtil call runs off the calling thread, and its outcome reaches the UI only through
     * mHandler.
     */
    private void createDiskFolderResult(final String folderName) {
        new Thread(){
            public void run() {
                super.run();
                boolean result = diskUtil.createDiskFolder(diskPath,folderName);
                if (result) {
                    mHandler.sendEmptyMessage(CREATE_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(CREATE_FAIL);
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        } else if (id == R.id.btn_ok) {
            // Trimming turns "  a  " into "a", and input that is all spaces becomes empty, which
            // triggers the empty-name message.
            String folderName = nameEt.getText().toString().trim();
            if(isLoacalFile) {
                if(createLocalFolder(folderName))
                    mHandler.sendEmptyMessage(CREATE_SUCCESS);
            } else
                createDiskFolder(folderName);
        }

    }
}
