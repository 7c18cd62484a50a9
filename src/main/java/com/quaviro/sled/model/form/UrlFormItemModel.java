/*
 * A text form item that also requires any non-empty value to be a web address matching
 * LINK_PATTERN.
 */
package com.quaviro.sled.model.form;

import android.text.TextUtils;

import com.quaviro.sled.util.OObject;

import java.util.regex.Pattern;

public class UrlFormItemModel extends TextFormItemModel {

    public static final Pattern LINK_PATTERN = Pattern.compile("(http(s)?://([-;:&=\\+\\$,\\w]+@{1})?([-A-Za-z0-9\\.]+)+:?(\\d+)?((/[-\\+~%/\\.\\w]+)?\\??([-\\+=&;%@\\.\\w]+)?#?([\\w]+)?)?)");

    @Override
    public boolean validate(OObject<String> errorMsg) {
        // Required and length errors from the base check are reported first.
        if(!super.validate(errorMsg))
            return false;

        // An empty optional value skips the pattern. Pattern.matches needs the whole value to
        // match, so a URL embedded in other text fails.
        if(!TextUtils.isEmpty(value)
                && !Pattern.matches(LINK_PATTERN.pattern(), value)) {
            errorMsg.set("非法的网络地址！");
            return false;
        }
        return true;
    }
}
