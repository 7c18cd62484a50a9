/*
 * Integer field parsed with Integer.parseInt and submitted as decimal text; text such as "12.5"
 * fails to parse and setValue keeps the old value.
 */
package com.quaviro.sled.model.form;

import com.quaviro.sled.util.OObject;

public class IntegerFormItemModel extends BaseFormItemModel<Integer> {

	public IntegerFormItemModel() {
		super(Integer.class);
	}

	@Override
	public Object getValueForSubmit() {
		return value == null ? null : value.toString();
	}

	@Override
	public void setValueIfStringHaveValue(String v) throws Exception {
		value = Integer.parseInt(v);
	}

	@Override
	public boolean validate(OObject<String> errorMsg) {
		if(isRequired() && value == null) {
			errorMsg.set(makeRequiredErrorMsg());
			return false;
		}
		
		if(value != null) {
			// Length counts characters including a minus sign: -123 has 4, so it fails a length of
			// 3.
			if(getLength() > 0 && value.toString().length() > getLength()) {
				errorMsg.set(makeMaxLengthErrorMsg());
				return false;
			}

			if(value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
				errorMsg.set("数据长度溢出！");
				return false;
			}
		}
		return true;
	}
}
