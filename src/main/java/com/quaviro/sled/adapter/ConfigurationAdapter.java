/*
 * Lists server configurations, one plain text row per map, showing its "title" value.
 * BGAdapter.getView calls getView2 here and adds the row separator, inset 14 dp so it starts where
 * the row text starts.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the server configuration list: each map's "title" (the server name).
 */
public class ConfigurationAdapter extends BGAdapter {
	protected Context context;
	protected List<HashMap<String, String>> data;

	public ConfigurationAdapter(Context context, List<HashMap<String, String>> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView2(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only if it is a TextView. Padding, colour and size are set
		// again every time, so reused and new rows look the same.
		TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
		textView.setPadding(pad, pad, pad, pad);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setText(data.get(position).get("title"));
		return textView;
	}

	@Override
	protected int getPaddingLeftDip() {
		return 14;
	}
}
