/*
 * Implements ICalendarApi without the calendar module. Opening the list only posts the "not
 * supported" toast, which names the module with a Chinese label.
 */
package com.quaviro.sled.module.empty;

import android.content.Context;

import com.quaviro.sled.module.ICalendarApi;

public class EmptyCalendarApi extends EmptyApi implements ICalendarApi {

    @Override
    String getModuleName() {
        return "日程";
    }

    @Override
    public void gotoListActivity(Context context, boolean isMyself) {
        doNothing();
    }
}
