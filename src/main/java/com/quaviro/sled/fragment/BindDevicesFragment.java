/*
 * Settings screen that lists the devices bound to the current user and lets the user remove this
 * device's binding. After the view is created, loadData asks the server for the bound-device list
 * on a worker thread when a network is present. Every outcome, including having no network,
 * reaches mHandler, which rebuilds the rows from DeviceModel.getAllDeviceList(). The unbind button
 * opens a confirmation dialog. On confirm, or on a RESULT_OK activity result for
 * UNBIND_REQUEST_CODE, unbindDevice shows a progress dialog, calls the server off the UI thread
 * and reports the result with a toast.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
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

import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DeviceModel;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.DeviceView;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class BindDevicesFragment extends CMBaseFragment implements View.OnClickListener
{

	private LinearLayout deviceLlyt;
	private ImageView backImg;
	private Button unbindBtn;
	protected ProgressDialog progressDialog;
	
	private List<DeviceModel> deviceList = new ArrayList<DeviceModel>();
	
	/**
	 * what codes for mHandler: 0, 1 and 3 all rebuild the device rows, while 100 and 101 close the
	 * progress dialog and show a toast.
	 */
	private static final int SYNC_BIND_DEVICE_DATA_SUCCESS = 1;
	private static final int SYNC_BIND_DEVICE_DATA_FAIL = 0;
	private static final int UNBIND_FAIL_CODE = 100;
	private static final int UNBIND_SUCCESS_CODE = 101;
	private static final int INIT_DATA = 3;
	/**
	 * onActivityResult starts an unbind only for this request code together with RESULT_OK.
	 */
	private static final int UNBIND_REQUEST_CODE = 102;

	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Any exception thrown while handling a message is printed and swallowed instead of
			// propagating out of handleMessage.
			try
			{
				switch (msg.what)
				{
				case INIT_DATA:
					initDeviceLlyt();
					break;
				// A failed sync still rebuilds the rows from whatever
				// DeviceModel.getAllDeviceList() returns.
				case SYNC_BIND_DEVICE_DATA_FAIL:
					initDeviceLlyt();
					break;
				case SYNC_BIND_DEVICE_DATA_SUCCESS:
					initDeviceLlyt();
					break;
				case UNBIND_FAIL_CODE:
					// progressDialog was set by initProgressDialog before the unbind thread that
					// sent this message started; the unbind results leave the device rows as they
					// are.
					progressDialog.dismiss();
					Toast.makeText(getActivity(), "解除本机绑定失败！", Toast.LENGTH_SHORT).show();
					break;
				case UNBIND_SUCCESS_CODE:
					progressDialog.dismiss();
					Toast.makeText(getActivity(), "解除本机绑定成功！", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		};
	};
	
	@Override
	protected View onCreateView2(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_bind_devices_layout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		this.loadData();
	}

	@Override
	protected void initViews() {
		super.initViews();
		
		this.backImg = (ImageView)findViewById(R.id.back_img);
		this.unbindBtn = (Button)findViewById(R.id.unbind_btn);
		deviceLlyt = (LinearLayout)findViewById(R.id.devices_llyt);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
	
		this.backImg.setOnClickListener(this);
		this.unbindBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.back_img)
		{
			this.finish();
		}
		else if(id == R.id.unbind_btn)
		{
			String content = "当前用户解除与本设备的绑定后，可在其他设备重新登录并绑定。您确认解除绑定?";
			// getContext() is cast to Activity, so the fragment must be attached to an Activity
			// when the button is tapped.
			CommonDialog commonDialog = new CommonDialog((Activity) getContext());
			commonDialog.showCommonDialog("解除绑定", false, content, "取消", "确定", new Method.Action1<String>() {
				public void invoke(String value) {
					// The network is checked when the user confirms, not when the dialog opens.
					if(NetworkUtil.checkNetwork(getActivity()))
					{
						unbindDevice();
					}
					else
					{
						Toast.makeText(getActivity(), "无网络解除绑定失败！", Toast.LENGTH_SHORT).show();
					}
				}
			}, null, false);
		}
	}
	
	private void loadData()
	{
		// Without a network the server call is skipped, and INIT_DATA shows the device list
		// DeviceModel already holds.
		if(NetworkUtil.checkNetwork(this.getActivity()))
		{
			syncBindDeviceData();
		}
		else
		{
			this.mHandler.sendEmptyMessage(INIT_DATA);
		}
	}
	
	private void syncBindDeviceData()
	{
		new Thread()
		{
			public void run()
			{
				// Runs on a worker thread; only the true or false result crosses to the UI thread,
				// where the rows are read again from DeviceModel.
				boolean result = HttpRequestClient.getBindDeviceList();
				if(result)
				{
					mHandler.sendEmptyMessage(SYNC_BIND_DEVICE_DATA_SUCCESS);
				}
				else
				{
					mHandler.sendEmptyMessage(SYNC_BIND_DEVICE_DATA_FAIL);
				}
			}
		}.start();
	}
	
	private void initDeviceLlyt()
	{
		// The list and the rows are cleared and rebuilt on every call, so repeated messages never
		// duplicate rows.
		this.deviceList.clear();
		this.deviceList.addAll(DeviceModel.getAllDeviceList());
		this.deviceLlyt.removeAllViews();
		if(deviceList.size() > 0)
		{
			for(int i = 0 ; i < deviceList.size() ; i++)
			{
				DeviceModel dModel = deviceList.get(i);
				// Each row gets the total count and its own index; for example, the second of
				// three devices gets 3 and 1.
				DeviceView dView = new DeviceView(getActivity(), getActivity(), dModel, deviceList.size(), i);
				this.deviceLlyt.addView(dView);
			}
		}
		// The button is revealed after a rebuild only if it was INVISIBLE; a GONE button stays
		// hidden.
		if(this.unbindBtn.getVisibility() == View.INVISIBLE)
			this.unbindBtn.setVisibility(View.VISIBLE);
	}
	
	private void initProgressDialog() {
		// A new dialog is made for each unbind, and the field points at the latest one, which the
		// handler dismisses.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("解除绑定中...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	private void unbindDevice()
	{
		initProgressDialog();
		new Thread()
		{
			public void run()
			{
				super.run();
				boolean result = HttpRequestClient.unbindDevice();
				if(result)
				{
					mHandler.sendEmptyMessage(UNBIND_SUCCESS_CODE);
				}
				else
				{
					mHandler.sendEmptyMessage(UNBIND_FAIL_CODE);
				}
			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both conditions must hold; any other request code or result does nothing here beyond the
		// superclass call.
		if(resultCode == Activity.RESULT_OK && requestCode == UNBIND_REQUEST_CODE)
		{
			if(NetworkUtil.checkNetwork(getActivity()))
			{
				unbindDevice();
			}
			else
			{
				Toast.makeText(getActivity(), "无网络解除绑定失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
