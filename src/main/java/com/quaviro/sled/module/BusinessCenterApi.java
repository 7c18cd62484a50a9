/*
 * Provides the business center module API: it creates the fragment for embedding, opens it in
 * NormalFragmentActivity, and triggers the at-or-approval check through the fragment's singleton
 * handler.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.fragment.BusinessCenterFragment;

public class BusinessCenterApi implements IBusinessCenterApi {

    @Override
    public BaseFragment getBusinessCenterFragment() {
        // Returns a new fragment on each call, so no instance is shared between hosts.
        return new BusinessCenterFragment();
    }

    @Override
    public void startBusinessCenter(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, BusinessCenterFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void getHasAtOrApproval() {
        BusinessCenterFragment.getAtOrApprovalHandler.getInstance().getHasAtOrApprovalHandler();
    }
}
