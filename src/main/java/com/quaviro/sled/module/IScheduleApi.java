/*
 * Declares one accessor that supplies the schedule screen as a BaseFragment.
 */
package com.quaviro.sled.module;

import com.quaviro.sled.fragment.BaseFragment;

public interface IScheduleApi {
	/**
	 * 获取schedule的主界面Fragment
	 */
	BaseFragment getScheduleFragment();
}
