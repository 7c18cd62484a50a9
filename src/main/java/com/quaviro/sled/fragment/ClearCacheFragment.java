/*
 * Lets the user choose which cached data to clear (messages, desktop applications, system cache)
 * and then runs the clearing. Each switch writes its state to SharedPrefManager as soon as it is
 * toggled, and initViews restores those states, so choices survive between visits. The clear
 * button reads the stored preferences rather than the switches and hands a snapshot of them to
 * MyThread. MyThread calls SettingBusiness.clearCacheData and posts a success or failure code to
 * mHandler, which closes the progress dialog and shows a toast.
 */
package com.quaviro.sled.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaviro.link.business.SettingBusiness;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.SwitchView1;
import com.quaviro.sled.view.ViewUtil;

/**
 * 清除缓存
 */
public class ClearCacheFragment extends CMBaseFragment implements View.OnClickListener,SwitchView1.OnCheckedChangedListener{
	private SwitchView1 msgSwitch;
	private SwitchView1 desktopAppSwitch;
	private SwitchView1 sysCacheSwitch;
	private Button clearCacheBtn;
	private ProgressDialog progressDialog;
	/**
	 * Result codes sent from MyThread to mHandler. A clearCacheData result of 1 maps to success,
	 * and anything else maps to failure.
	 */
	private static final int CLEAR_CAECH_SUCCESS_CODE = 11;
	private static final int CLEAR_CAECH_FAIL_CODE = 10;
	private ImageView backImg;
	private LinearLayout msgLlyt;
	private LinearLayout desktopLlyt;
	private LinearLayout sysLlyt;
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_settings_clear_cache_layout, null);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		backImg = (ImageView)findViewById(R.id.back_img);
		msgLlyt = (LinearLayout)findViewById(R.id.message_llyt);
		desktopLlyt = (LinearLayout)findViewById(R.id.desktop_application_llyt);
		sysLlyt = (LinearLayout)findViewById(R.id.system_cache_llyt);
		clearCacheBtn = (Button)findViewById(R.id.clear_cache_btn);
		msgSwitch = (SwitchView1)findViewById(R.id.message_switch);
		desktopAppSwitch = (SwitchView1)findViewById(R.id.desktop_application_switch);
		sysCacheSwitch = (SwitchView1)findViewById(R.id.system_cache_switch);
		// The desktop row is hidden here regardless of project, yet its stored state is still read
		// and passed on when clearing.
		desktopLlyt.setVisibility(View.GONE);
		if(ATCompileUtil.PROJECT==ATCompileUtil.ATProject.GUIZHOU) {
			desktopLlyt.setVisibility(View.GONE);
		}
		View[] view = {msgLlyt, desktopLlyt, sysLlyt};
		// All three rows get the same background style as a group.
		ViewUtil.setItemStyle(view, ViewUtil.BG_RES2);
		
		// Each switch is restored from its stored preference so it shows the user's last choice.
		msgSwitch.setChecked(SharedPrefManager.getInstance(getApplicationContext()).getClearMsgState(),false);
		desktopAppSwitch.setChecked(SharedPrefManager.getInstance(getApplicationContext()).getClearDesktopState(),false);
		sysCacheSwitch.setChecked(SharedPrefManager.getInstance(getApplicationContext()).getClearSystemState(),false);
	}
	
	protected Context getApplicationContext(){
		return getActivity().getApplicationContext();
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		backImg.setOnClickListener(this);
		clearCacheBtn.setOnClickListener(this);
		msgSwitch.setOnCheckedChangedListener(this);
		desktopAppSwitch.setOnCheckedChangedListener(this);
		sysCacheSwitch.setOnCheckedChangedListener(this);
	}
	/**
	 * Any earlier dialog reference is dropped and a new dialog is always built, so each clear
	 * shows its own dialog.
	 */
	private void initProgressDialog(String mess){
		if(progressDialog!=null){
			progressDialog = null;
		}
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("请等待");
		progressDialog.setMessage(mess);
		progressDialog.show();
	}
	@Override
	public void onChanged(View view, boolean checked) {
		int id = view.getId();
		if(id == R.id.message_switch){
			SharedPrefManager.getInstance(getApplicationContext()).setClearMsgState(checked);
		}else if(id == R.id.system_cache_switch){
			SharedPrefManager.getInstance(getApplicationContext()).setClearSystemState(checked);
		}else if(id == R.id.desktop_application_switch){
			SharedPrefManager.getInstance(getApplicationContext()).setClearDesktopState(checked);
		}
	}
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case CLEAR_CAECH_FAIL_CODE:
				// Both branches check the dialog for null and then clear the reference, so a
				// duplicate result message is harmless.
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(getActivity(), "清除缓存失败！", Toast.LENGTH_SHORT).show();
				break;
			case CLEAR_CAECH_SUCCESS_CODE:
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(getActivity(), "清除缓存成功！", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.back_img){
			finish();
		}else if(id == R.id.clear_cache_btn){
			// The stored preferences, not the switch views, decide what gets cleared.
			boolean message = SharedPrefManager.getInstance(getApplicationContext()).getClearMsgState();
			boolean sys = SharedPrefManager.getInstance(getApplicationContext()).getClearSystemState();
			boolean desktop = SharedPrefManager.getInstance(getApplicationContext()).getClearDesktopState();
			// At least one category must be enabled. Otherwise only a toast is shown and no thread
			// starts.
			if(message||sys||desktop){
				initProgressDialog("正在清除缓存...");
				MyThread myThread = new MyThread(message,desktop,sys);
				myThread.start();
			}else{
				Toast.makeText(getActivity(), "没有打开可清理的选项！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Holds a copy of the three flags taken at click time, so toggling a switch while clearing
	 * runs does not affect the current job.
	 */
	class MyThread extends Thread{
		boolean isSystem;
		boolean isMessage;
		boolean isDesktop;
		public MyThread(boolean message,boolean desktop,boolean system){
			this.isMessage = message;
			this.isDesktop = desktop;
			this.isSystem = system;
		}
		@Override
		public void run() {
			super.run();
			try{
				int result = SettingBusiness.clearCacheData(getActivity(), isMessage, isDesktop, isSystem);
				if(result==1) mHandler.sendEmptyMessage(CLEAR_CAECH_SUCCESS_CODE);
				else mHandler.sendEmptyMessage(CLEAR_CAECH_FAIL_CODE);
			}catch(Exception e){
				e.printStackTrace();
				mHandler.sendEmptyMessage(CLEAR_CAECH_FAIL_CODE);
			}
		}
	}
}
