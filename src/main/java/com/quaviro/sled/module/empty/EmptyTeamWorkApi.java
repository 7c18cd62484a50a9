package com.quaviro.sled.module.empty;

import android.content.Context;

import com.quaviro.sled.module.ITeamWorkApi;

import java.util.ArrayList;

/**
 * Implements ITeamWorkApi with no collaboration screens. Each start call, including startForm,
 * only calls doNothing().
 */
public class EmptyTeamWorkApi extends EmptyApi implements ITeamWorkApi {

    @Override
    String getModuleName() {
        return "自由协作";
    }

    @Override
    public void startForm(Context context, String procCode, String procId) {
        doNothing();
    }

    @Override
    public void startMySelfWork(Context context) {
        doNothing();
    }

    @Override
    public void startMySelfWork(Context context, String procId, ArrayList<String> noReadTaskIdList) {
        // procId and noReadTaskIdList are ignored, so no task's unread state changes.
        doNothing();
    }

    @Override
    public void startTodoListActivity(Context context) {
        doNothing();
    }
}
