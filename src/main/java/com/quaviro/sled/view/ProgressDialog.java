package com.quaviro.sled.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaviro.sled.util.Method;

/**
 * Modal busy dialog: a spinner and a message while work runs. success/error swap the spinner for
 * a result mark and the result text, then close the dialog after a short pause and run, in order,
 * the action set with setCompleteAction and the action passed to the call (either may be null).
 */
public class ProgressDialog extends Dialog {

	/** How long a success or error result stays on screen before the dialog closes. */
	public static final long RESULT_SHOW_MILLIS = 1000;

	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected ProgressBar progressBar;
	protected TextView resultView;
	protected TextView messageView;
	protected Method.Action completeAction;

	public ProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int pad = dp(20);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(pad, pad, pad, pad);
		layout.setMinimumWidth(dp(120));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.argb(0xdd, 0x22, 0x22, 0x22));
		bg.setCornerRadius(dp(8));
		layout.setBackgroundDrawable(bg);

		progressBar = new ProgressBar(context);
		layout.addView(progressBar, new LinearLayout.LayoutParams(dp(40), dp(40)));

		resultView = new TextView(context);
		resultView.setTextColor(Color.WHITE);
		resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		resultView.setGravity(Gravity.CENTER);
		resultView.setVisibility(View.GONE);
		layout.addView(resultView);

		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		messageView.setGravity(Gravity.CENTER);
		messageView.setPadding(0, dp(10), 0, 0);
		messageView.setText("请稍候...");
		layout.addView(messageView);

		setContentView(layout);
		if (getWindow() != null)
			getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
	}

	protected int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
	}

	public void setMessage(final String message) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				messageView.setText(message);
			}
		});
	}

	public String getMessage() {
		return messageView.getText().toString();
	}

	/** Action run once the dialog closes after success or error, before the call's own action. */
	public void setCompleteAction(Method.Action completeAction) {
		this.completeAction = completeAction;
	}

	public void success(String message, Method.Action action) {
		finish("\u2714", message, action);
	}

	public void error(String message, Method.Action action) {
		finish("\u2716", message, action);
	}

	protected void finish(final String mark, final String message, final Method.Action action) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				resultView.setText(mark);
				resultView.setVisibility(View.VISIBLE);
				messageView.setText(message);
				if (!isShowing()) {
					try {
						show();
					} catch (RuntimeException e) {
						// the window's activity is gone: only the actions remain to run
					}
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							dismiss();
						} catch (RuntimeException e) {
							// already detached
						}
						Method.Action complete = completeAction;
						completeAction = null;
						if (complete != null)
							complete.invoke();
						if (action != null)
							action.invoke();
					}
				}, RESULT_SHOW_MILLIS);
			}
		});
	}

	@Override
	public void show() {
		progressBar.setVisibility(resultView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		super.show();
	}

	protected void runOnUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			handler.post(r);
	}
}
