/*
 * Opens sign-in screens, each hosted in NormalFragmentActivity. Before building a main or list
 * screen intent, each method sets SignInMainFragment's static group id, to null when no group is
 * given, so a group from an earlier launch is not carried into an unrelated one. startSignInDetail
 * instead loads the record on a worker thread and opens the detail screen only once it arrives.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.business.SignInBusiness;
import com.quaviro.sled.fragment.SignInDetailFragment;
import com.quaviro.sled.fragment.SignInListMainFragment;
import com.quaviro.sled.fragment.SignInMainFragment;
import com.quaviro.sled.model.DSignInModel;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;

public class SignInApi implements ISignInApi{

	@Override

	public Intent makeSignInIntent(Context context) {
		SignInMainFragment.setFromGroupId(null);
		return NormalFragmentActivity.makeIntent(context, SignInMainFragment.class);
	}

	@Override
	public void startSignIn(Context context) {
		SignInMainFragment.setFromGroupId(null);
		Intent intent = NormalFragmentActivity.makeIntent(context, SignInMainFragment.class);
		context.startActivity(intent);
	}

	@Override
	public void startSignIn(Context context, String fromGroupId,
			boolean gotoListAfterSendSuccess, ArrayList<String> toUser,
			ArrayList<String> toGroup) {
		// The group id is set here and again inside makeSignInStartIntent; both calls store the
		// same value.
		SignInMainFragment.setFromGroupId(fromGroupId);
		Intent intent = makeSignInStartIntent(context, fromGroupId, gotoListAfterSendSuccess, toUser, toGroup);
		context.startActivity(intent);
		
	}

	@Override
	public Intent makeSignInStartIntent(Context context, String fromGroupId, boolean gotoListAfterSendSuccess,
			ArrayList<String> toUser, ArrayList<String> toGroup) {
		SignInMainFragment.setFromGroupId(fromGroupId);
		Intent intent = NormalFragmentActivity.makeIntent(context, SignInMainFragment.class);
		intent.putExtra("gotoListAfterSendSuccess", gotoListAfterSendSuccess);
		// Null lists are simply omitted; a non-null user list goes under both "checkinUser" and
		// "messageUser", and a group list likewise under both group keys.
		if(toUser != null){
			intent.putExtra("checkinUser", toUser);
			intent.putExtra("messageUser", toUser);
		}
		if(toGroup != null){
			intent.putExtra("checkinGroup", toGroup);
			intent.putExtra("messageGroup", toGroup);
		}
		
		return intent;
	}

	@Override
	public Intent makeSignInListIntent(Context context) {
		// Like startSignInList, this resets the group id.
		SignInMainFragment.setFromGroupId(null);
		return NormalFragmentActivity.makeIntent(context, SignInListMainFragment.class);
	}

	@Override
	public void startSignInList(Context context) {
		startSignInList(context, null);
		
	}

	@Override
	public void startSignInList(Context context, String groupId) {
		SignInMainFragment.setFromGroupId(groupId);
		Intent intent = NormalFragmentActivity.makeIntent(context, SignInListMainFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public void startSignInDetail(final Context context, final String signId) {
		// The dialog cannot be cancelled, so it blocks the screen until the worker thread's result
		// is posted back.
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在获取签到信息..");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		new Thread(){
			@Override
			public void run() {
				// The result is posted via runOnUiThread on context cast to Activity, so context
				// must be an Activity; dismissing the dialog and starting the screen then run on
				// the UI thread, and a null model shows a failure toast instead.
				final DSignInModel signInModel = SignInBusiness.getSiginInDetail(signId);
				
				((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();
						if(signInModel != null){
							Intent intent = NormalFragmentActivity.makeIntent(context, SignInDetailFragment.class);
							intent.putExtra("model", signInModel);
							context.startActivity(intent);
						}else{
							Toast.makeText(context, "获取签到详情失败!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			};
		}.start();
		
	}

}
