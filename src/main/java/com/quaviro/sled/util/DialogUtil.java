package com.quaviro.sled.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {

	/**
	 * A message box with one button that closes it.
	 */
	public static AlertDialog showDialog(Context context, String title, String message, String buttonText) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonText, null)
				.show();
	}
}
