package com.quaviro.sled.view;

import android.content.Context;

import com.quaviro.sled.util.Method;

/**
 * CommonDialog with a single button: it closes the dialog and runs the action, if any.
 */
public class CommonDialogSingle extends CommonDialog {

	public CommonDialogSingle(Context context) {
		super(context);
	}

	public void showCommonDialog(String title, boolean isEdit, String msg, String buttonText,
			Method.Action1<String> action, boolean cancelable) {
		showCommonDialog(title, isEdit, msg, null, buttonText, action, null, cancelable);
	}
}
