package com.quaviro.sled.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.model.BlogModel;

import java.util.List;

/**
 * Rows of "my projects": the project's name (the model's account name) and its time.
 */
public class MyProjectAdapter extends BGAdapter {
	protected Context context;
	protected List<BlogModel> data;

	public MyProjectAdapter(Context context, List<BlogModel> data) {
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
		MyJobAdatper.TitleTimeRow row = convertView instanceof MyJobAdatper.TitleTimeRow
				? (MyJobAdatper.TitleTimeRow) convertView : new MyJobAdatper.TitleTimeRow(context);
		BlogModel model = data.get(position);
		row.bind(model.getAccountName(), model.getPublishTime());
		return row;
	}

	@Override
	protected int getPaddingLeftDip() {
		return 14;
	}
}
