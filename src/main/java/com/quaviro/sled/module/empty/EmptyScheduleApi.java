package com.quaviro.sled.module.empty;

import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.module.IScheduleApi;

public class EmptyScheduleApi extends EmptyApi implements IScheduleApi {

    @Override
    String getModuleName() {
        return "Schedule";
    }

    @Override
    public BaseFragment getScheduleFragment() {
        // Returns null without calling doNothing(). Callers must not add or show a null fragment.
        return null;
    }
}
