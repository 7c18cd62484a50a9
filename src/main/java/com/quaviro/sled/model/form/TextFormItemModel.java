/*
 * A free-text form item, checked for required content and an optional maximum length, and
 * submitted as entered.
 */
package com.quaviro.sled.model.form;

import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.StringUtil;

public class TextFormItemModel extends BaseFormItemModel<String> {

    public TextFormItemModel() {
        super(String.class);
    }

    @Override
    public Object getValueForSubmit() {
        return this.value;
    }

    @Override
    public boolean validate(OObject<String> errorMsg) {
        // Fails whenever StringUtil.isNullOrWhiteSpace reports the value, not only when it is
        // null.
        if (isRequired() && StringUtil.isNullOrWhiteSpace(value)) {
            errorMsg.set(makeRequiredErrorMsg());
            return false;
        }

        // A length of zero or less turns the limit off. With a limit of 10, an 11-character value
        // fails, and a null value passes.
        if (getLength() > 0 && value != null && value.length() > getLength()) {
            errorMsg.set(makeMaxLengthErrorMsg());
            return false;
        }
        return true;
    }
}
