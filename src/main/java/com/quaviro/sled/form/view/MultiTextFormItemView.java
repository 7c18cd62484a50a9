package com.quaviro.sled.form.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * Multi-line text field (MultiLineText): at least three lines, growing with its text.
 */
public class MultiTextFormItemView extends TextFormItemView {

	public MultiTextFormItemView(Context context) {
		super(context);
	}

	@Override
	public View createContentView() {
		View convertView = super.createContentView();
		editText.setSingleLine(false);
		editText.setMinLines(3);
		editText.setGravity(Gravity.TOP | Gravity.LEFT);
		return convertView;
	}
}
