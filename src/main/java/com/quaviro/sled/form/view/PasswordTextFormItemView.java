/*
 * Turns the inherited one-line field into a password field whose typed characters are masked.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.text.InputType;
import android.view.View;

/**
 * Password field: one line, typed characters hidden.
 */
public class PasswordTextFormItemView extends SingleTextFormItemView {

	public PasswordTextFormItemView(Context context) {
		super(context);
	}

	@Override
	public View createContentView() {
		View convertView = super.createContentView();
		// setInputType replaces the whole type, so only the text class and password variation
		// remain.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return convertView;
	}
}
