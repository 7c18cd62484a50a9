/*
 * Phone-number and verification-code input panel inflated from a layout, with a send-code button
 * that is blocked during a countdown. validMobile checks the number and posts a toast on failure.
 * verifyCodeCountdown disables the button and relabels it on each tick from a timer, and
 * stopVerifyCodeCountdown cancels that timer and resets the inputs.
 * verifyCodeCountDownSubscription is the state the two countdown methods share.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.util.PatternUtil;

import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.extension.RxCountDown;
import rx.schedulers.Schedulers;

public class MobileVerifyView extends FrameLayout {

	public EditText mobileView;
	public EditText verifyCodeView;
	public TextView getVerifyCodeView;
	public ImageView delView;
	public TextView tvMobileView;
	public TextView tvVerifyCodeView;
	
	/**
	 * The running countdown, kept so that a restart or stop can cancel it. It is null until the
	 * first countdown.
	 */
	protected Subscription verifyCodeCountDownSubscription;
	
	public MobileVerifyView(Context context) {
		super(context);
		
		initialize();
	}
	
	public MobileVerifyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}
	
	public MobileVerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initialize();
	}
	
	protected void initialize() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.mobile_verify_view, this);
		
		mobileView = (EditText) findViewById(R.id.mobile_view);
		verifyCodeView = (EditText) findViewById(R.id.verify_code_view);
		getVerifyCodeView = (TextView) findViewById(R.id.get_verify_code_view);
		delView = (ImageView) findViewById(R.id.search_bar_del_img_view);
		tvMobileView = (TextView) findViewById(R.id.tv_mobile_view);
		tvVerifyCodeView = (TextView) findViewById(R.id.tv_verify_code_view);
	}
	
	/**
	 * Returns false and posts a toast for an empty number or one that MOBILE_PATTERN rejects. The
	 * bypass reads the field through isTestMobile, not the argument, so when the field text starts
	 * with "99" any argument passes, even an empty one.
	 */
	public boolean validMobile(String mobile) {
		boolean result = true;
		
		if(!isTestMobile()) {
			if(TextUtils.isEmpty(mobile)) {
				BaseApplication.Instance.postToast("手机号不能为空", Toast.LENGTH_SHORT);
		        
		        result = false;
		    }
		    else if(!PatternUtil.MOBILE_PATTERN.matcher(mobile).matches()) {
		    	BaseApplication.Instance.postToast("手机号错误", Toast.LENGTH_SHORT);
		    	
		    	result = false;
		    }
		}
		
		return result;
	}
	
	public void verifyCodeCountdown() {
		getVerifyCodeView.setEnabled(false);
		
		// A running countdown is cancelled first, so a second press never leaves two timers
		// writing the label.
		if(verifyCodeCountDownSubscription != null) {
			if(!verifyCodeCountDownSubscription.isUnsubscribed()) {
				verifyCodeCountDownSubscription.unsubscribe();
			}
		}
		// Ticks are produced on a new thread and delivered on the main thread, because the label
		// and enabled state may only change there.
		verifyCodeCountDownSubscription = RxCountDown.countdown(0, 1, TimeUnit.SECONDS, 60)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Integer>() {

					@Override
					public void onCompleted() {
						// When the countdown completes, the original label returns and the button
						// can be pressed again.
						getVerifyCodeView.setText(getContext().getString(R.string.get_verify_code));
						getVerifyCodeView.setEnabled(true);
					}

					@Override
					public void onError(Throwable e) {
						
					}

					@Override
					public void onNext(Integer integer) {
						getVerifyCodeView.setText(String.format("(%s)重新获取", integer));
					}
				});
	}
	
	/**
	 * Undoes everything verifyCodeCountdown changed, then clears both fields and moves focus back
	 * to the number field. It works when the subscription is null or has already finished.
	 */
	public void stopVerifyCodeCountdown() {
		if(verifyCodeCountDownSubscription != null) {
			if(!verifyCodeCountDownSubscription.isUnsubscribed()) {
				verifyCodeCountDownSubscription.unsubscribe();
			}
		}
		
		getVerifyCodeView.setText(getContext().getString(R.string.get_verify_code));
		getVerifyCodeView.setEnabled(true);
		
		mobileView.setText(null);
		verifyCodeView.setText(null);
		mobileView.requestFocus();
	}
	
	protected boolean isTestMobile() {
		return getMobile().startsWith("99");
	}
	
	public String getMobile() {
		return mobileView.getText().toString();
	}
	
	public String getVerifyCode() {
		return verifyCodeView.getText().toString();
	}
	
	public void setTvMobileView(String text){
		tvMobileView.setText(text);
	}
	
	public void setTvVerifyCodeView(String text){
		tvVerifyCodeView.setText(text);
	}
	
	/**
	 * Nothing changes delView on focus until this is called. After that, focusing the code field
	 * hides delView, and leaving it shows delView only if the number field has text.
	 */
	public void isFocus(){
		verifyCodeView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					delView.setVisibility(View.INVISIBLE);
				} else {
					delView.setVisibility(TextUtils.isEmpty(mobileView.getText().toString()) ?
							View.INVISIBLE : View.VISIBLE);
				}
			}
		});
	}
}
