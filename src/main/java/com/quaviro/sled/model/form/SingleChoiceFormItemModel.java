/*
 * A single-select form item that holds one option key as a string. It submits the key itself and
 * displays the label of the matching option.
 */
package com.quaviro.sled.model.form;

import android.text.TextUtils;

import com.quaviro.sled.util.KeyValuePair;
import com.quaviro.sled.util.OObject;

public class SingleChoiceFormItemModel extends ChoiceFormItemModel<String> {

    public SingleChoiceFormItemModel() {
        super(String.class);
    }

    @Override
    public Object getValueForSubmit() {
        return this.value;
    }

    @Override
    public boolean validate(OObject<String> errorMsg) {
        // A null or empty value fails only when the item is required.
        if (isRequired() && TextUtils.isEmpty(value)) {
            errorMsg.set(makeRequiredErrorMsg());
            return false;
        }
        return true;
    }

    @Override
    public String getDisplayValue() {
        // The first option whose key equals the value wins. A null or unmatched value yields an
        // empty string.
        for(KeyValuePair<String, String> pair : getData()) {
            if(pair.getKey().equals(this.value)) {
                return pair.getValue();
            }
        }
        return "";
    }
}
