package com.quaviro.sled.view;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * CommonDialog whose input box takes a password (the text is hidden while typed).
 */
public class CommonDialogEdit extends CommonDialog {

	public CommonDialogEdit(Context context) {
		super(context);
	}

	@Override
	protected void configInput(EditText editText) {
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
}
