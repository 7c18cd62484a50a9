/*
 * Date and time field: input text is parsed to a Date, shown in a per-field format and submitted
 * in the app-wide AppGlobal.sdf1 format, so display and submission can differ.
 */
package com.quaviro.sled.model.form;

import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DatetimeFormItemModel extends BaseFormItemModel<Date> {
    private SimpleDateFormat dateFormat;

    public DatetimeFormItemModel() {
        super(Date.class);
    }

    public void setting() throws Exception {
        super.setting();
    }

    public SimpleDateFormat getDateFormat() {
        // Built once and cached, from the "format" entry of fieldTypeParams when present and
        // non-empty, else getDefaultDateFormat(); later changes to fieldTypeParams do not reach
        // it.
        if(dateFormat == null) {
            SimpleDateFormat sdf = null;
            JSONObject fieldTypeParams = getFieldTypeParams();
            if(fieldTypeParams != null && !fieldTypeParams.equals(JSONObject.NULL)) {
                String formatString = JsonUtil.getString(fieldTypeParams, "format");
                if(!TextUtils.isEmpty(formatString))
                    sdf = new SimpleDateFormat(formatString);
            }
            if(sdf == null)
                sdf = getDefaultDateFormat();

            dateFormat = sdf;
        }

        return dateFormat;

    }

    /**
     * Hook that lets subclasses give another fallback pattern.
     */
    protected SimpleDateFormat getDefaultDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }


    public void setValueIfStringHaveValue(String v) throws Exception {
        try {
            // Util.getDate is tried first; the field's own format is used only when it throws, and
            // if that also fails the exception reaches setValue, which keeps the old value.
            value = Util.getDate(v);
        } catch (Exception e) {
            value = getDateFormat().parse(v);
        }
    }

    @Override
    public String getDisplayValue() {
        String result = "";
        if(value != null) {
            result = getDateFormat().format(value);
        }

        return result;
    }

    @Override
    public Object getValueForSubmit() {
        return value == null ? null : AppGlobal.sdf1.format(value);
    }

    @Override
    public boolean validate(OObject<String> errorMsg) {
        // Only required is checked; length is not used here.
        if(isRequired() && value == null) {
            errorMsg.set(makeRequiredErrorMsg());
            return false;
        }
        return true;
    }
}
