package com.quaviro.sled.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.util.Method;

/**
 * Confirm or input dialog. The right button confirms: the dialog closes and the confirm action
 * gets the entered text (input mode) or the message (confirm mode). The left button closes the
 * dialog and runs the cancel action, if any. In input mode showError shows the dialog again with
 * the entered text kept and the error under it, so the caller can reject an input.
 */
public class CommonDialog {

	public static final String DEFAULT_CANCEL_TEXT = "取消";
	public static final String DEFAULT_OK_TEXT = "确定";

	protected Context context;
	protected AlertDialog dialog;
	protected EditText editText;
	protected TextView errorView;
	protected String hint;
	protected String text;

	public CommonDialog(Context context) {
		this.context = context;
	}

	public CommonDialog setHint(String hint) {
		this.hint = hint;
		return this;
	}

	public CommonDialog setText(String text) {
		this.text = text;
		return this;
	}

	public AlertDialog getDialog() {
		return dialog;
	}

	public EditText getEditText() {
		return editText;
	}

	public void showCommonDialog(String title, String msg, Method.Action1<String> okAction) {
		showCommonDialog(title, false, msg, DEFAULT_CANCEL_TEXT, DEFAULT_OK_TEXT, okAction, null, true);
	}

	public void showCommonDialog(String title, boolean isEdit, Method.Action1<String> okAction) {
		showCommonDialog(title, isEdit, null, DEFAULT_CANCEL_TEXT, DEFAULT_OK_TEXT, okAction, null, true);
	}

	/**
	 * @param cancelText text of the left button; null or empty leaves only the OK button
	 */
	public void showCommonDialog(String title, boolean isEdit, String msg, String cancelText,
			Method.Action1<String> okAction) {
		showCommonDialog(title, isEdit, msg, cancelText, DEFAULT_OK_TEXT, okAction, null, true);
	}

	public void showCommonDialog(String title, boolean isEdit, String msg, String okText,
			Method.Action1<String> okAction, Method.Action cancelAction) {
		showCommonDialog(title, isEdit, msg, DEFAULT_CANCEL_TEXT, okText, okAction, cancelAction, true);
	}

	public void showCommonDialog(String title, boolean isEdit, String msg, String cancelText, String okText,
			Method.Action1<String> okAction, Method.Action cancelAction) {
		showCommonDialog(title, isEdit, msg, cancelText, okText, okAction, cancelAction, true);
	}

	/**
	 * @param cancelText text of the left button; null or empty leaves only the right button
	 * @param cancelable whether back and a touch outside close the dialog (without any action)
	 */
	public void showCommonDialog(String title, final boolean isEdit, final String msg, String cancelText, String okText,
			final Method.Action1<String> okAction, final Method.Action cancelAction, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!TextUtils.isEmpty(title))
			builder.setTitle(title);
		if (isEdit) {
			builder.setView(createInputView(msg));
		} else if (msg != null) {
			builder.setMessage(msg);
		}
		builder.setPositiveButton(TextUtils.isEmpty(okText) ? DEFAULT_OK_TEXT : okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				String value = isEdit ? editText.getText().toString() : msg;
				d.dismiss();
				if (okAction != null)
					okAction.invoke(value);
			}
		});
		if (!TextUtils.isEmpty(cancelText)) {
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
					if (cancelAction != null)
						cancelAction.invoke();
				}
			});
		}
		builder.setCancelable(cancelable);
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.show();
	}

	protected View createInputView(String msg) {
		int pad = dp(16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad / 2, pad, 0);
		if (!TextUtils.isEmpty(msg)) {
			TextView msgView = new TextView(context);
			msgView.setText(msg);
			layout.addView(msgView);
		}
		editText = new EditText(context);
		editText.setSingleLine(true);
		configInput(editText);
		if (hint != null)
			editText.setHint(hint);
		if (text != null) {
			editText.setText(text);
			editText.setSelection(text.length());
		}
		layout.addView(editText);
		errorView = new TextView(context);
		errorView.setTextColor(Color.rgb(0xd0, 0x30, 0x30));
		errorView.setVisibility(View.GONE);
		layout.addView(errorView);
		return layout;
	}

	/** Input settings of the edit box; subclasses change the input type. */
	protected void configInput(EditText editText) {
	}

	public void showError(String error) {
		if (dialog == null)
			return;
		if (errorView != null) {
			errorView.setText(error);
			errorView.setVisibility(View.VISIBLE);
		}
		if (!dialog.isShowing())
			dialog.show();
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	protected int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}
}
