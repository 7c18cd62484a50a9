package com.quaviro.sled.form.view;

import android.content.Context;
import android.text.Html;

/**
 * Rich text field (RichText). The value is HTML: a read-only field shows it rendered, an editable
 * one edits its text as stored.
 */
public class RichTextFormItemView extends MultiTextFormItemView {

	public RichTextFormItemView(Context context) {
		super(context);
	}

	@Override
	protected void setViews() {
		if (isReadOnly)
			editText.setText(Html.fromHtml(model.getDisplayValue()));
		else
			super.setViews();
	}

	@Override
	public void fillValueWithViews() {
		// The rendered text of a read-only field is not its HTML value, so it is not read back.
		if (!isReadOnly)
			super.fillValueWithViews();
	}

	@Override
	public void readOnly() {
		super.readOnly();
		setViews();
	}
}
