/*
 * Holds a single TextView row that shows a message date formatted by DateUtil.getDateContent.
 */
package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

public class ChatMessageDateViewHolder extends RecyclerView.ViewHolder {
	protected TextView textView;
	protected Date date;
	
	public ChatMessageDateViewHolder(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.chat_msg_date_view, null));
		textView = (TextView) itemView;
	}
	
	/**
	 * The row is made visible again before formatting because a recycled holder may have been
	 * hidden; if formatting throws ParseException, the row is hidden instead.
	 */
	public void setDate(Date date) {
		this.date = date;
		itemView.setVisibility(View.VISIBLE);
		try {
			textView.setText(DateUtil.getDateContent(date.getTime(), true));
		} catch (ParseException e) {
			e.printStackTrace();
			itemView.setVisibility(View.GONE);
		}
	}
}
