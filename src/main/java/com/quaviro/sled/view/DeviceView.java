/*
 * Builds one row in a device list showing a device's type, with "(本机)" added when the device id
 * matches this device's generated unique id. The constructor inflates the row, fills it, then sets
 * a listener, and initView needs the title view that initLayout looks up. The background depends
 * on the row's rank among count rows.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.DeviceModel;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.DeviceUniqueIdFactory;

/**-------------------------------------------
 * 功能: 设备信息
 ---------------------------------------------*/
public class DeviceView extends LinearLayout {

	private Context mContext;
	private Activity mActivity;
	private TextView titleTv;
	private DeviceModel model;
	private ImageView arrowIv;
	private int count;
	private int rank;

	/**
	 * Builds an empty layout: no inflation, so there is no title and no model.
	 */
	public DeviceView(Context context) {
		super(context);
	}

	public DeviceView(Activity activity, Context context, DeviceModel model, int count, int rank) {
		super(context);
		this.mActivity = activity;
		this.mContext = context;
		this.model = model;
		this.count = count;
		this.rank = rank;
		initLayout();
		initView();
		initListener();
	}

	/**
	 * 加载基本布局
	 */
	private void initLayout() {
		LayoutInflater.from(mContext).inflate(R.layout.ui_myself_account_layout, this);
		titleTv = (TextView) findViewById(R.id.title_tv);
		arrowIv = (ImageView) findViewById(R.id.arrow);
		arrowIv.setVisibility(View.GONE);
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		titleTv.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
		// Requires a non-null device id from the model.
		if (model.getDevice_id().equals(DeviceUniqueIdFactory.generateDeviceUniqueId(mContext))) {
			titleTv.setText(model.getDevice_type() + "(本机)");
		} else {
			titleTv.setText(model.getDevice_type() + "");
		}
		// 设置item背景
		if (count == 1) {
			// 一项
			setBackgroundResource(ViewUtil.BG_RES2[0]);
		} else {
			// 至少为两项
			if (count >= 2 && rank == 0) {
				// 头
				setBackgroundResource(ViewUtil.BG_RES2[1]);
			} else {
				if (count >= 2 && rank == count - 1) {
					// 尾
					setBackgroundResource(ViewUtil.BG_RES2[3]);
				} else {
					// 中部
					setBackgroundResource(ViewUtil.BG_RES2[2]);
				}
			}
		}
	}

	/**
	 * 初始化侦听器
	 */
	private void initListener() {
		// Registering a listener also marks the row clickable.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
}
