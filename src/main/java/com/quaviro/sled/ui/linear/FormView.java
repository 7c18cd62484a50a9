/*
 * Draws a two-column key/value list from a message's JSON. The content string holds key and value
 * objects, which give each column's align and optional width, and a data array of objects with key
 * and value text. These become two ColumnInfos, whose widths are resolved before each pair is
 * drawn as one horizontal row. A missing required field stops render in its catch, leaving any
 * rows already added.
 */
package com.quaviro.sled.ui.linear;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 表格
public class FormView extends LinearLayout implements View.OnClickListener {
    protected MessageModel msgModel;
    protected JSONObject rootData;

    protected JSONObject content;

    /**
     * Column specs for the left and right columns; only align and width are read from them.
     */
    protected JSONObject key;
    protected JSONObject value;
    protected JSONArray data;

    protected ColumnInfo[] columnInfos;

    public FormView(Context context, MessageModel msgModel, JSONObject data) {
        super(context);
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        this.setOnClickListener(this);
        this.setOrientation(LinearLayout.VERTICAL);
        this.msgModel = msgModel;
        this.rootData = data;
        render();
    }

    protected void render() {
        try {
            content = new JSONObject(rootData.getString("content"));
            key = content.getJSONObject("key");
            value = content.getJSONObject("value");
            data = content.getJSONArray("data");
            // There are exactly two columns. Resolving widths gives equal weights when neither is
            // set, or the remainder when one is: a key width of "40%" leaves 60 for the value.
            columnInfos = new ColumnInfo[2];
            ColumnInfo columnInfo = new ColumnInfo();
            columnInfo.align = key.getString("align");
            if (key.has("width")) {
                String widthString = key.getString("width");
                columnInfo.setWidth(widthString);
            }
            columnInfos[0] = columnInfo;
            ColumnInfo columnInfo1 = new ColumnInfo();
            columnInfo1.align = value.getString("align");
            if (value.has("width")) {
                String widthString = value.getString("width");
                columnInfo1.setWidth(widthString);
            }
            columnInfos[1] = columnInfo1;
            ColumnInfo.calculateWidth(columnInfos);
            dataRender();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row is a key cell followed by a value cell, in the same text style as the grid but with
     * no header and no alternating background.
     */
    protected void dataRender() throws JSONException {
        int rowCount = data.length();
        for (int i = 0; i < rowCount; i++) {
            JSONObject dataRow = data.getJSONObject(i);
            LinearLayout layout = new LinearLayout(getContext());
            String text = dataRow.getString("key");
            ColumnInfo columnInfo = columnInfos[0];
            TextView tv = new TextView(getContext());
            columnInfo.formatToTextView(tv);
            tv.setText(text);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            // Because the width is wrap_content, the weights split only the row space left over
            // after the text is measured.
            LinearLayout.LayoutParams llp = genLP();
            if (columnInfo.width != null)
                llp.weight = columnInfo.width;
            layout.addView(tv, llp);
            text = dataRow.getString("value");
            columnInfo = columnInfos[1];
            tv = new TextView(getContext());
            columnInfo.formatToTextView(tv);
            tv.setText(text);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            llp = genLP();
            if (columnInfo.width != null)
                llp.weight = columnInfo.width;
            layout.addView(tv, llp);
            // A 1-pixel grey rule is placed above every row except the first.
            if (i != 0) {
                View view = new View(getContext());
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                view.setBackgroundColor(0xFFDDDDDD);
                addView(view);
            }
            addView(layout);
        }
    }

    protected LinearLayout.LayoutParams genLP() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        // Taps anywhere on the form run the action described by action_type and action_param in
        // the root data.
        BaseLinearItemView.invokeAction(getContext(), this.msgModel, rootData);
    }
}
