/*
 * Decimal field parsed with Double.parseDouble and submitted as its Double.toString text.
 */
package com.quaviro.sled.model.form;

import com.quaviro.sled.util.OObject;

public class DoubleFormItemModel extends BaseFormItemModel<Double> {

	public DoubleFormItemModel() {
		super(Double.class);
	}

	@Override
	public Object getValueForSubmit() {
		return value == null ? null : value.toString();
	}

	public void setValueIfStringHaveValue(String v) {
		value = Double.parseDouble(v);
	}
	
	@Override
	public boolean validate(OObject<String> errorMsg) {
		if(isRequired() && value == null) {
			errorMsg.set(makeRequiredErrorMsg());
			return false;
		}
		
		// Length counts the characters of Double.toString: 1234.5 gives "1234.5", 6 characters, so
		// it fails a length of 5.
		if(value != null && getLength() > 0 && value.toString().length() > getLength()) {
			errorMsg.set(makeMaxLengthErrorMsg());
			return false;
		}
		return true;
	}
}
