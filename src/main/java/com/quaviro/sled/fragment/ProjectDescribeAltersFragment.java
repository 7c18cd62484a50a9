/*
 * Lets the user edit a project's description and returns the new text to the caller as the
 * "projectDet" result extra. The starting text and the identifiers come from intent extras read in
 * onCreateView2 and are shown by initViews. OK returns the edit directly when topicId is the text
 * "null". Otherwise it sends the edit through SquareData.releaseServerData on a background thread,
 * behind a progress dialog, and returns it only when that call reports 1.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quaviro.link.business.SquareData;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.NetworkUtil;

public class ProjectDescribeAltersFragment extends CMBaseFragment implements View.OnClickListener {

	public static final int PRI_DET = 0x101; // 项目描述

	private Button backBtn;
	private Button okBtn;

	private EditText adviceEt;

	private String projectDet;

	private String proPicId;

	private DUserModel user;

	private String projectName;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Intent intent = getIntent();
		proPicId = intent.getStringExtra("topicId");
		projectName = intent.getStringExtra("projectName");
		projectDet = intent.getStringExtra("projectDet");
		super.onCreate(savedInstanceState);
		return inflater.inflate(R.layout.activity_priject_de_al_layout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		user = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
	}

	@Override
	protected void initViews() {
		super.initViews();

		backBtn = (Button)findViewById(R.id.back_btn);
		okBtn = (Button)findViewById(R.id.ok_btn);
		adviceEt = (EditText)findViewById(R.id.advice_et);
		adviceEt.setText(projectDet);
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
	}

	/**
	 * Turns each doubled backslash into one backslash and each backslash-slash pair into a plain
	 * slash, e.g. the characters a\/b become a/b.
	 */
	public static String StrChange(String str){
		return  str.replace("\\\\","\\").replace("\\/","/");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.ok_btn) {
			// A topicId equal to the text "null" skips the network and returns the edited text at
			// once.
			if(proPicId.equals("null")){
				localreleaseServer();
			}else{
				// With no network the edit is not sent, and the screen stays open so the user can
				// retry.
				if(NetworkUtil.checkNetwork(getActivity())){
					releaseServer();
				}else{
					//无网络
					Toast.makeText(getActivity(), "无网络提交失败！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * The server call runs on a plain thread; the result is handled back on the UI thread, where 1
	 * means success and any other value keeps the screen open with an error toast.
	 */
	private void releaseServer() {
		showLoader();
		new Thread() {
			@Override
			public void run() {
				final int verification = SquareData.releaseServerData(proPicId, adviceEt.getText().toString(), projectName);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoader();
						if (verification == 1) {
							Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.putExtra("projectDet", adviceEt.getText().toString());
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else
							Toast.makeText(getActivity(), "提交失败,请仔细检查网络,并且重新提交", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}

	private void localreleaseServer() {
		Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		intent.putExtra("projectDet", adviceEt.getText().toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private ProgressDialog progressDialog = null;
	private void showLoader() {
		// The dialog is indeterminate and cancelable, so the user can dismiss it while the thread
		// keeps running; the result is still handled when the call returns.
		progressDialog  = ProgressDialog.show(getActivity(), null, "提交数据中，请稍候…",  true, true);
		progressDialog.show();
	}

	private void hideLoader() {
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
	}
}
