/*
 * A multi-select form item whose value is a list of chosen option keys. Text input is split into
 * keys. Validation and display compare those keys against the option pairs, and submission joins
 * the keys back with commas.
 */
package com.quaviro.sled.model.form;

import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.KeyValuePair;
import com.quaviro.sled.util.OObject;

import java.util.ArrayList;

public class MultiChoiceFormItemModel extends ChoiceFormItemModel<ArrayList<String>> {

    public MultiChoiceFormItemModel() {
        super(ArrayList.class);

        this.value = new ArrayList<String>();
    }

    @Override
    public ArrayList<KeyValuePair<String, String>> getData() {
        return (ArrayList)data;
    }

    @Override
    public Object getValueForSubmit() {
        return ArrayUtil.join(value, ",");
    }

    @Override
    public boolean validate(OObject<String> errorMsg) {
        // Keys that match no option do not count, so a required item passes only when at least one
        // real option key is selected.
        if(isRequired()) {
            boolean hasChoose = false;
            for(KeyValuePair<String, String> pair : data) {
                if(value.contains(pair.getKey())) {
                    hasChoose = true;
                    break;
                }
            }
            if(!hasChoose) {
                errorMsg.set(makeRequiredErrorMsg());
                return false;
            }
        }
        return true;
    }

    @Override
    protected void setValueIfStringHaveValue(String v) {
        String[] items = v.split(",|，|;|；");
        for(String n : items)
            this.value.add(n);
    }

    @Override
    public String getDisplayValue() {
        // Labels are collected in option order, not in the order the keys were chosen.
        ArrayList<String> list = new ArrayList<String>();
        for(KeyValuePair<String, String> pair : data) {
            if(value.contains(pair.getKey())) {
                list.add(pair.getValue());
            }
        }
        return ArrayUtil.join(list, ",");
    }
}
