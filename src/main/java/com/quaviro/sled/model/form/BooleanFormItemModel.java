/*
 * Boolean field shown as a two-choice list whose value is the text "true" or "false"; without
 * configured options, setting() adds a yes/no pair with Chinese labels.
 */
package com.quaviro.sled.model.form;

import com.quaviro.sled.util.KeyValuePair;
import com.quaviro.sled.util.Util;

public class BooleanFormItemModel extends SingleChoiceFormItemModel {

    @Override
    public void setting() throws Exception {
        super.setting();
        if(data.size() == 0) {
            KeyValuePair<String, String> yes = new KeyValuePair<String, String>(Boolean.TRUE.toString(), "是");
            KeyValuePair<String, String> no  = new KeyValuePair<String, String>(Boolean.FALSE.toString(), "否");
            data.add(yes);
            data.add(no);
        }
    }

    @Override
    protected void setValueIfSameType(String v) {
        setValueIfStringHaveValue(v);
    }

    @Override
    protected void setValueIfStringHaveValue(String v) {
        // Text Util.getBoolean cannot read gets the false fallback; a Boolean input arrives here
        // through toString.
        Boolean b = Util.getBoolean(v, false);
        value = b ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
    }
}
