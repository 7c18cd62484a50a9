package com.quaviro.sled.module.empty;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.module.ISignInApi;

import java.util.ArrayList;

public class EmptySignInApi extends EmptyApi implements ISignInApi {

    @Override
    String getModuleName() {
        // A fixed literal is returned, not a resource, so the name does not change with the app
        // locale.
        return "签到";
    }

    @Override
    public Intent makeSignInIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public void startSignIn(Context context) {
        doNothing();
    }

    @Override
    public void startSignIn(Context context, String fromGroupId, boolean gotoListAfterSendSuccess, ArrayList<String> toUsers, ArrayList<String> toGroups) {
        doNothing();
    }

    @Override
    public Intent makeSignInStartIntent(Context context, String fromGroupId, boolean gotoListAfterSendSuccess, ArrayList<String> toUsers, ArrayList<String> toGroups) {
        doNothing();
        return null;
    }

    @Override
    public void startSignInList(Context context) {
        doNothing();
    }

    @Override
    public void startSignInList(Context context, String groupId) {
        doNothing();
    }

    @Override
    public Intent makeSignInListIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public void startSignInDetail(Context context, String signInId) {
        doNothing();
    }
}
