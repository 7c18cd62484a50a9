/*
 * Feeds the chat menu grid. getView reuses a ChatMenuItemView when the grid hands one back and
 * binds the model at that position, so the model list alone decides what the grid shows.
 */
package com.quaviro.sled.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quaviro.sled.view.ChatMenuItemView;

import java.util.List;

/**
 * Items of the chat's "+" menu grid: one ChatMenuItemView per menu model.
 */
public class MenuAdapter extends BaseAdapter {
	protected List<ChatMenuItemView.ChatMenuModel> dataList;

	public MenuAdapter(List<ChatMenuItemView.ChatMenuModel> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid, so getItem and getView, which read the list directly,
		// are not asked for a position.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMenuItemView itemView = convertView instanceof ChatMenuItemView ? (ChatMenuItemView) convertView
				: new ChatMenuItemView(parent.getContext());
		itemView.setModel(dataList.get(position));
		return itemView;
	}
}
