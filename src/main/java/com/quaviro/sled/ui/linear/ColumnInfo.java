/*
 * Holds one table column's title, alignment and optional width, and turns those widths into layout
 * weights for the grid and form views. Widths are relative numbers, so "30%" and 30 give the same
 * weight.
 */
package com.quaviro.sled.ui.linear;

import android.view.Gravity;
import android.widget.TextView;

import com.quaviro.sled.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ColumnInfo {
    String title;
    String align = "center";

    public void formatToTextView(TextView tv) {
        if (align.equalsIgnoreCase("left"))
            tv.setGravity(Gravity.LEFT);
        else if (align.equalsIgnoreCase("right"))
            tv.setGravity(Gravity.RIGHT);
        else
            tv.setGravity(Gravity.CENTER);
    }

    Float width;

    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Null or blank input leaves width unset. A trailing % is dropped, so "25%" becomes 25; text
     * that is not a number makes parseFloat throw to the caller.
     */
    public void setWidth(String widthString) {
        if (!StringUtil.isNullOrWhiteSpace(widthString)) {
            String s = widthString.trim();
            if (s.endsWith("%"))
                s = s.substring(0, s.length() - 1);
            width = Float.parseFloat(s);
        }
    }

    /**
     * Fills in missing widths. If none are set, every column gets 1. If one is missing and the
     * rest sum under 100, it gets the remainder: 30 and 45 leave 25. If several are missing, each
     * gets the mean of the set ones: 30 and 20 give 25 apiece.
     */
    public static void calculateWidth(ColumnInfo[] columns) {
        List<ColumnInfo> undefinedList = new ArrayList<>();
        float totalWidth = 0;
        for (ColumnInfo col : columns) {
            if (col.width == null) {
                undefinedList.add(col);
            } else {
                totalWidth += col.width;
            }
        }
        if (undefinedList.size() == columns.length) {
            for (ColumnInfo col : columns) {
                col.width = (float) 1;
            }
            // every column now has an equal weight, nothing left to distribute
            undefinedList.clear();
        }
        if (undefinedList.size() == 1 && totalWidth < 100) {
            undefinedList.get(0).setWidth(100 - totalWidth);
        } else if (undefinedList.size() > 1) {
            float avg = (totalWidth / (columns.length - undefinedList.size()));
            for (ColumnInfo col : undefinedList) {
                col.setWidth(avg);
            }
        }
    }
}
