/*
 * Parses color strings such as "#FF0000" or "red" into ARGB ints. Empty or unparseable input
 * returns the given default, or transparent when none is given.
 */
package com.quaviro.sled.util;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtil {
    public static int parseColor(String colorString){
        return parseColor(colorString, Color.TRANSPARENT);
    }

    public static int parseColor(String colorString, int defaultColor){
        int color = defaultColor;
        try {
            color = !TextUtils.isEmpty(colorString)?Color.parseColor(colorString):defaultColor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }
}
