/*
 * Integer field that limits input to a number keyboard and requires any non-blank text to parse as
 * a long before NumberFormItemView's own validation runs.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.text.InputType;

import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.StringUtil;

/**
 * 整数表单字段值视图
 */
public class IntegerFormItemView extends NumberFormItemView {

	public IntegerFormItemView(Context context) {
		super(context);
	}

	@Override
	public void setting(BaseFormItemModel model) throws Exception {
		super.setting(model);
		// Set after super.setting so it replaces whatever input type the parent configured.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	protected boolean validate(OObject<String> errorMsg) {
		boolean returnValue = true;
		String value = editText.getText().toString();
		if (!StringUtil.isNullOrWhiteSpace(value)) {
			try {
				// Rejects decimals and values outside the long range, such as "1.5". Blank text
				// skips this check entirely.
				Long.valueOf(Long.parseLong(value));
			} catch (Exception ex) {
				ex.printStackTrace();
				returnValue = false;
				errorMsg.set("无效的整数！");
			}
		}
		// The parent's validation runs only after the integer check passes, so the integer error
		// message is never overwritten.
		if (returnValue) {
			returnValue = super.validate(errorMsg);
		}
		return returnValue;
	}

	
}
