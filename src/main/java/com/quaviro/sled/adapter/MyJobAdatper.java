/*
 * Shows each BlogModel as a two-line row. getView2, called from BGAdapter.getView, reuses or
 * builds a TitleTimeRow and binds the account name and publish time. The separator starts 14 dp
 * in. MyProjectAdapter uses all of this unchanged.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.BlogModel;

import java.util.List;

/**
 * Rows of "my jobs": the job's name (the model's account name) and its time.
 */
public class MyJobAdatper extends BGAdapter {
	protected Context context;
	protected List<BlogModel> data;

	public MyJobAdatper(Context context, List<BlogModel> data) {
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
		TitleTimeRow row = convertView instanceof TitleTimeRow ? (TitleTimeRow) convertView : new TitleTimeRow(context);
		BlogModel model = data.get(position);
		row.bind(model.getAccountName(), model.getPublishTime());
		return row;
	}

	@Override
	protected int getPaddingLeftDip() {
		return 14;
	}

	/** A title over a grey date and time. */
	static class TitleTimeRow extends LinearLayout {
		final TextView titleView;
		final TextView timeView;

		TitleTimeRow(Context context) {
			super(context);
			setOrientation(VERTICAL);
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
			// The left padding is a sixth wider than the rest: at 12 dp on a density of 2, that is
			// 24 + 4 = 28 px against 24 px.
			setPadding(pad + pad / 6, pad, pad, pad);
			titleView = new TextView(context);
			titleView.setTextColor(Color.BLACK);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			addView(titleView);
			timeView = new TextView(context);
			timeView.setTextColor(Color.GRAY);
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			addView(timeView);
		}

		void bind(String title, long time) {
			titleView.setText(title);
			// A time of zero or less leaves the second line empty rather than showing the epoch.
			// Otherwise the millisecond time is shown as date, hour and minute on a 24-hour clock.
			timeView.setText(time > 0 ? DateFormat.format("yyyy-MM-dd kk:mm", time) : "");
		}
	}
}
