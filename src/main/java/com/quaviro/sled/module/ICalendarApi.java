package com.quaviro.sled.module;

import android.content.Context;

/**
 * Calendar module.
 */
public interface ICalendarApi {
	/**
	 * 日程列表
	 * @param isMyself 只看自己的日程
	 */
	void gotoListActivity(Context context, boolean isMyself);
}
