/*
 * A plain editable text form field. The model's display value is shown in an EditText, typed text
 * is copied back to the model only in fillValueWithViews, and focus changes are forwarded as
 * tFocus/tUnFocus.
 */
package com.quaviro.sled.form.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.view.ViewUtil;

public class TextFormItemView extends BaseFormItemView {
	protected EditText editText;
	public TextFormItemView(Context context) {
		super(context);
	}

	@Override
	protected void initialize() {
		super.initialize();
	}

	@Override
	public View createContentView() {
		View convertView = inflate(getContext(), R.layout.form_item_text_view, null);
		editText=(EditText)convertView.findViewById(R.id.text_view);
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					tFocus();
				else {
					tUnFocus();
				}
			}
		});
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// In read-only mode, a cut-off value can still be read in full through a dialog
				// showing the display value.
				if(isReadOnly && ViewUtil.isElipsized(editText)){
					new AlertDialog.Builder(getContext()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setTitle("全显示").setMessage(model.getDisplayValue()).show();
				}
			}
		});
		return convertView;
	}

	@Override
	public void setting(BaseFormItemModel model) throws Exception {
		super.setting(model);
		// A non-empty summary becomes the hint shown while the field is empty.
		if(!TextUtils.isEmpty(model.getSummary()))
			editText.setHint(model.getSummary());
	}
	
	@Override
	protected void setViews() {
		editText.setText(model.getDisplayValue());
	}

	@Override
	public void fillValueWithViews() {
		model.setValue(editText.getText().toString());
	}
	
	@Override
	public void readOnly() {
		super.readOnly();
		// Removing focusability stops editing. The click listener above stays, so the full-value
		// dialog still works.
		editText.setFocusable(false);
		editText.setOnTouchListener(null);
		editText.setOnKeyListener(null);
	}
}
