package com.quaviro.sled.model.form;

import com.quaviro.sled.AppGlobal;

import java.text.SimpleDateFormat;

/**
 * Date-only field ("Date"): shown as yyyy-MM-dd unless fieldTypeParams give a format, and
 * submitted as yyyy-MM-dd.
 */
public class DateFormItemModel extends DatetimeFormItemModel {

    @Override
    protected SimpleDateFormat getDefaultDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public Object getValueForSubmit() {
        return value == null ? null : AppGlobal.sdf2.format(value);
    }
}
