/*
 * Passes its arguments straight to CaldroidGridAdapter and overrides nothing, so the cells look
 * and behave like the library's default grid.
 */
package fragment;

import android.content.Context;

import com.caldroid.CaldroidGridAdapter;

import java.util.Map;

/**
 * 日程日历的日期格：每页一周（ScheduleCalendarFragment 设置 weekLength 1），选中日期与今天按 Caldroid
 * 的默认样式标出。
 */
public class MyCaldroidGridAdapter extends CaldroidGridAdapter {

	public MyCaldroidGridAdapter(Context context, int month, int year, Map<String, Object> caldroidData,
			Map<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
	}
}
