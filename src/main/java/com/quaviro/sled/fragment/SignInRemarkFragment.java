/*
 * Remark screen for a sign-in, which takes the RemarkSignInModel passed in the intent's "model"
 * extra. It hands data loading, listener setup, activity results and the back action to a
 * SignInRemarkViewHolder.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.model.RemarkSignInModel;
import com.quaviro.sled.signin.R;

public class SignInRemarkFragment extends CMBaseFragment {

    RemarkSignInModel signInModel;

    SignInRemarkViewHolder viewHolder;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_remark, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The model must be read before the holder is created, because initData passes it straight
        // to the holder.
        signInModel = (RemarkSignInModel) getIntent().getSerializableExtra("model");
        viewHolder = new SignInRemarkViewHolder(getActivity());
        initData();
        initListener();
    }

    private void initData() {
        viewHolder.initData(signInModel);
    }

    private void initListener() {
        viewHolder.initListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The superclass handles the result first, then the holder gets the same result.
        viewHolder.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The back action is left entirely to the holder; the superclass back handling is not
        // called.
        viewHolder.finishActivity();
    }
}
