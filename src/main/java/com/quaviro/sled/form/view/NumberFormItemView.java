package com.quaviro.sled.form.view;

import android.content.Context;
import android.text.InputType;

import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.StringUtil;

/**
 * 数字表单字段值视图: one line with the number keyboard; typed text must be a number.
 */
public class NumberFormItemView extends SingleTextFormItemView {

	public NumberFormItemView(Context context) {
		super(context);
	}

	@Override
	public void setting(BaseFormItemModel model) throws Exception {
		super.setting(model);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	@Override
	protected boolean validate(OObject<String> errorMsg) {
		String value = editText.getText().toString();
		// Blank input is left to the model's required check.
		if (!StringUtil.isNullOrWhiteSpace(value)) {
			try {
				Double.parseDouble(value.trim());
			} catch (Exception ex) {
				errorMsg.set("无效的数字！");
				return false;
			}
		}
		return super.validate(errorMsg);
	}
}
