/*
 * Turns the inherited one-line field into a phone number field by giving its edit box the phone
 * input type.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.text.InputType;
import android.view.View;

/**
 * Telephone number field: one line with the phone keyboard.
 */
public class TelephoneFormItemView extends SingleTextFormItemView {

	public TelephoneFormItemView(Context context) {
		super(context);
	}

	@Override
	public View createContentView() {
		View convertView = super.createContentView();
		// Set after the parent's setup, so this type is the one that holds.
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		return convertView;
	}
}
