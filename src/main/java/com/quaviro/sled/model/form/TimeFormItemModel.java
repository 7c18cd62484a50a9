package com.quaviro.sled.model.form;

import java.text.SimpleDateFormat;

/**
 * Time-of-day field ("Time"): shown and submitted in its display format, HH:mm unless
 * fieldTypeParams give one.
 */
public class TimeFormItemModel extends DatetimeFormItemModel {

    @Override
    protected SimpleDateFormat getDefaultDateFormat() {
        return new SimpleDateFormat("HH:mm");
    }

    /**
     * A stored time such as "09:30" is read in the display format first; full dates and epoch
     * milliseconds go the datetime way.
     */
    @Override
    public void setValueIfStringHaveValue(String v) throws Exception {
        try {
            value = getDateFormat().parse(v);
        } catch (Exception e) {
            super.setValueIfStringHaveValue(v);
        }
    }

    @Override
    public Object getValueForSubmit() {
        return value == null ? null : getDateFormat().format(value);
    }
}
