/*
 * Contract for the business center: querying reminders, starting it as a screen, or providing it
 * as a BaseFragment.
 */
package com.quaviro.sled.module;

import android.content.Context;

import com.quaviro.sled.fragment.BaseFragment;

public interface IBusinessCenterApi {
	
	/**
	 * 通过申请列表的请求来查询提醒
	 */
	public void getHasAtOrApproval();
	
	/**
	 * 启动业务中心
	 */
	public void startBusinessCenter(Context context);
	
	public BaseFragment getBusinessCenterFragment(); 
}
