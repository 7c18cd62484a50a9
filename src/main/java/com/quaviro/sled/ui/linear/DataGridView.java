/*
 * Builds a read-only table from a message's JSON. The content string is parsed into optional
 * column specs and rows, and each column becomes a ColumnInfo. Widths are resolved, then a header
 * row and the data rows are added as horizontal LinearLayouts inside this vertical one. All of
 * this runs once from the constructor, and render, headRender and dataRender rely on fields set in
 * that order. Tapping anywhere on the grid runs the action described in the root data.
 */
package com.quaviro.sled.ui.linear;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 表格
public class DataGridView extends LinearLayout implements View.OnClickListener {
    protected MessageModel msgModel;
    protected JSONObject rootData;

    protected JSONObject content;

    protected JSONArray column = null;
    protected JSONArray data = null;
    /**
     * The larger of the column spec count and the longest data row; it sizes columnInfos and the
     * number of cells per row.
     */
    protected int colCount = 0;

    /**
     * Background for odd-indexed rows, that is the second, fourth and so on; oddColor is used for
     * rows 0, 2 and 4.
     */
    protected int evenColor = 0xffF9F9F9;
    protected int oddColor = 0xffFFFFFF;

    protected ColumnInfo[] columnInfos;
    /**
     * Set when any column has a non-empty title; only then is a header row drawn.
     */
    protected boolean hasHead;

    public DataGridView(Context context, MessageModel msgModel, JSONObject data) {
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
            hasHead = false;
            // The content value is itself JSON text, so it is parsed a second time here.
            content = new JSONObject(rootData.getString("content"));
            if (content.has("column")) {
                column = content.getJSONArray("column");
                colCount = Math.max(colCount, column.length());
            }
            if (content.has("data")) {
                data = content.getJSONArray("data");
                int len = data.length();
                for (int i = 0; i < len; i++) {
                    JSONArray record = data.getJSONArray(i);
                    colCount = Math.max(colCount, record.length());
                }
            }
            columnInfos = new ColumnInfo[colCount];
            // Any failure for column i falls back to a default ColumnInfo: centered, no title, no
            // width. This includes the case where there is no column array at all.
            for (int i = 0; i < colCount; i++) {
                try {
                    JSONObject colItem = column.getJSONObject(i);
                    ColumnInfo columnInfo = new ColumnInfo();
                    columnInfo.title = JsonUtil.getString(colItem, "title");
                    // align is required; if it is missing, the exception discards this column's
                    // title and width and the default is used.
                    columnInfo.align = colItem.getString("align");
                    if (!TextUtils.isEmpty(columnInfo.title)) {
                        hasHead = true;
                    }
                    if (colItem.has("width")) {
                        String widthString = colItem.getString("width");
                        columnInfo.setWidth(widthString);
                    }
                    columnInfos[i] = columnInfo;
                } catch (Exception e) {
                    e.printStackTrace();
                    columnInfos[i] = new ColumnInfo();
                }
            }
            // Must run before headRender and dataRender so that every cell reads a resolved
            // weight.
            ColumnInfo.calculateWidth(columnInfos);
            headRender();
            dataRender();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void headRender() {
        if (hasHead) {
            LinearLayout layout = new LinearLayout(getContext());
            for (int i = 0; i < colCount; i++) {
                ColumnInfo columnInfo = columnInfos[i];
                TextView tv = new TextView(getContext());
                columnInfo.formatToTextView(tv);
                TextPaint tp = tv.getPaint();
                tp.setFakeBoldText(true);
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                tv.setText(columnInfo.title);
                // Width is wrap_content, so the weights only share out the space left after the
                // text is measured, not the full row width.
                LinearLayout.LayoutParams llp = genLP();
                if (columnInfo.width != null)
                    llp.weight = columnInfo.width;
                layout.addView(tv, llp);
            }
            addView(layout);

            // A 2-pixel grey rule separates the header from the first data row.
            View view = new View(getContext());
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
            view.setBackgroundColor(0xFFDDDDDD);
            addView(view);
        }
    }

    protected void dataRender() throws JSONException {
        int rowCount = data.length();
        for (int i = 0; i < rowCount; i++) {
            JSONArray dataRow = data.getJSONArray(i);
            LinearLayout layout = new LinearLayout(getContext());
            layout.setBackgroundColor((i % 2 == 0) ? oddColor : evenColor);
            for (int j = 0; j < colCount; j++) {
                // getString throws if a row is shorter than colCount; the exception reaches
                // render's catch, so no later rows are added.
                String text = dataRow.getString(j);
                ColumnInfo columnInfo = columnInfos[j];
                TextView tv = new TextView(getContext());
                columnInfo.formatToTextView(tv);
                tv.setText(text);
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                LinearLayout.LayoutParams llp = genLP();
                if (columnInfo.width != null)
                    llp.weight = columnInfo.width;
                layout.addView(tv, llp);
            }
            // Rules go between rows only, so the first data row sits directly under the header
            // rule, or at the top when there is no header.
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
        // Tapping the grid runs the action named by action_type and action_param in the root data,
        // not anything from a single row.
        BaseLinearItemView.invokeAction(getContext(), this.msgModel, rootData);
    }
}
