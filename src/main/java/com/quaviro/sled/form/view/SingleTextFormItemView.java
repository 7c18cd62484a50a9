/*
 * Switches the edit box built by the parent text field to single-line mode, giving a one-line
 * field that subclasses refine further.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.view.View;

/**
 * One-line text field (SingleLineText, Email, Url).
 */
public class SingleTextFormItemView extends TextFormItemView {

	public SingleTextFormItemView(Context context) {
		super(context);
	}

	@Override
	public View createContentView() {
		View convertView = super.createContentView();
		editText.setSingleLine(true);
		return convertView;
	}
}
