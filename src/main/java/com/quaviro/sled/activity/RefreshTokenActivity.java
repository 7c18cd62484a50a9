/*
 * Asks the user to log in again and returns a fresh access token. OK runs HttpRequestClient.login
 * on a worker thread, reads the stored token and finishes with RESULT_OK and an "accessToken"
 * extra. Failures post a toast and leave the screen open; cancel finishes with no result.
 * initListeners dereferences the views looked up in initViews, so initViews must run first.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.util.SharedPrefManager;

public class RefreshTokenActivity extends CMBaseActivity {
	
	protected View okView;
	protected View cancelView;
	protected View progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refresh_token_activity);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		okView = findViewById(R.id.ok_view);
		cancelView = findViewById(R.id.cancel_view);
		progressBar = findViewById(R.id.progress_bar);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		
		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String defaultErrorMsg = "登录失败！";
				progressBar.setVisibility(View.VISIBLE);
				// Login runs off the UI thread; setResult and finish are posted back to it through
				// runOnUiThread.
				new Thread(){
					public void run() {
						try {
							boolean result = HttpRequestClient.login();
							if (!result) {
								throw new CustomException(defaultErrorMsg);
							}
							// The token is read from SharedPrefManager after login rather than
							// taken from login's return value.
							String accessToken = SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token;
							
							final Intent data = new Intent();
							data.putExtra("accessToken", accessToken);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setResult(RESULT_OK, data);
									
									finish();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// A false login result becomes a CustomException, so both failure
							// paths show the formatted message, falling back to the default text.
							BaseApplication.Instance
									.postToast(CustomException.formatMessage(e, defaultErrorMsg), 1);
						}
					};
				}.start();
			}
		});
		
		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
	
}
