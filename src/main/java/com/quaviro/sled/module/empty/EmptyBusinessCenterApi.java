/*
 * Implements IBusinessCenterApi without the business center module. Its actions post the "not
 * supported" toast.
 */
package com.quaviro.sled.module.empty;

import android.content.Context;

import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.module.IBusinessCenterApi;

public class EmptyBusinessCenterApi extends EmptyApi implements IBusinessCenterApi {

    @Override
    String getModuleName() {
        return "BusinessCenter";
    }

    /**
     * Returns null without a toast, so the caller must handle having no fragment to show.
     */
    @Override
    public BaseFragment getBusinessCenterFragment() {
        return null;
    }

    @Override
    public void startBusinessCenter(Context context) {
        doNothing();
    }

    @Override
    public void getHasAtOrApproval() {
        doNothing();
    }
}
