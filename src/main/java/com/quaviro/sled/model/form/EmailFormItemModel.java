/*
 * Text field that also checks the value against PatternUtil.EMAIL_PATTERN.
 */
package com.quaviro.sled.model.form;

import android.text.TextUtils;

import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.PatternUtil;

import java.util.regex.Pattern;

public class EmailFormItemModel extends TextFormItemModel {

    @Override
    public boolean validate(OObject<String> errorMsg) {
        if(!super.validate(errorMsg))
            return false;

        // An empty value skips the pattern, leaving required to super.validate; a non-empty value
        // must match as a whole.
        if(!TextUtils.isEmpty(value)) {
            if (!Pattern.matches(PatternUtil.EMAIL_PATTERN.pattern(), value)) {
                errorMsg.set("非法的邮箱地址！");
                return false;
            }
        }
        return true;
    }
}
