package com.quaviro.sled.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that reports only real changes: realChanged runs once an edit has left the text
 * different from what it was before the edit.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

	protected String before;

	public abstract void realChanged(String s);

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		before = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String now = s.toString();
		if (!now.equals(before))
			realChanged(now);
	}
}
