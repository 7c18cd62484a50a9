package com.quaviro.sled.fragment;

import android.view.View;

/**
 * Last step of a to-do: finishes the process ("finish") or the user's part of a countersign
 * ("countersign"), as the caller's flowType extra says. No next handler is chosen; only the
 * opinion is required, and copies may still be sent.
 */
public class TWSubmitEndFragment extends TWSubmitNextFragment {

    @Override
    protected void initViews() {
        super.initViews();
        flowType = prevFlowType;
        sendToLayout.setVisibility(View.GONE);
        counterSignLayout.setVisibility(View.GONE);
    }

    @Override
    protected void displaySendToView() {
    }

    @Override
    protected boolean checkData() {
        return checkComment();
    }
}
