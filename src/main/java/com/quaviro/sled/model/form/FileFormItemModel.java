/*
 * File field whose value is a JSON array parsed from text and submitted as JSON text; text that is
 * not an array throws and the old value stays.
 */
package com.quaviro.sled.model.form;

import org.json.JSONArray;

public class FileFormItemModel extends BaseFormItemModel<JSONArray> {

    public FileFormItemModel() {
        super(JSONArray.class);
    }

    public void setValueIfStringHaveValue(String v) throws Exception {
        value = new JSONArray(v);
    }

    @Override
    public Object getValueForSubmit() {
        return value == null ? null : value.toString();
    }
}
