/*
 * Base for fields picked from a list: setting() turns the JSON options into key and label pairs in
 * data before applying the default.
 */
package com.quaviro.sled.model.form;

import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.KeyValuePair;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ChoiceFormItemModel<T> extends BaseFormItemModel<T> {
    protected ArrayList<KeyValuePair<String, String>> data = new ArrayList<>();
    public ChoiceFormItemModel(Class<?> valueClazz) {
        super(valueClazz);
    }


    public void setting() throws Exception {
        // Rebuilt on every call; super.setting() then applies the default, with or without
        // options.
        data.clear();
        if(getOptions() != null) {
            int len = getOptions().length();
            for(int i=0; i<len; i++) {
                // Each option must be a JSON object whose "value" becomes the key and "name" the
                // label, e.g. {"value":"1","name":"A"} gives key 1 and label A; an element that is
                // not an object throws out of setting().
                JSONObject o = getOptions().getJSONObject(i);
                String key = JsonUtil.getString(o, "value");
                String value = JsonUtil.getString(o, "name");
                data.add(new KeyValuePair(key, value));
            }
        }
        super.setting();

    }


    /**
     * Returns the live list, so a caller's changes show in the item.
     */
    public ArrayList<KeyValuePair<String, String>> getData() {
        return data;
    }
}
