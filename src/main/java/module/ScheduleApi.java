/*
 * Implements the schedule module API: each call to getScheduleFragment returns a new
 * ScheduleFragment, typed as BaseFragment.
 */
package module;

import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.module.IScheduleApi;

import fragment.ScheduleFragment;

public class ScheduleApi implements IScheduleApi {

    public ScheduleApi(){

    }

    @Override
    public BaseFragment getScheduleFragment() {
        return new ScheduleFragment();
    }
}
