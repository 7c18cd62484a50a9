/*
 * Text-only entry of a flow history, placed inside the base entry frame. The caller fills the text
 * after construction, and calls setActive to recolor the entry when it is the current step.
 */
package com.quaviro.sled.listitem;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.quaviro.link.model.TWFlowHistoryModel;
import com.quaviro.link.model.TWProcInstModel;

/**
 * A flow-history entry that is only a line of text (start, end, waiting). Grey until setActive
 * marks it as the current step.
 */
public class TWFlowHistoryTextView extends TWBaseHistoryItemView {

	/**
	 * The only child of the frame; getTextView hands it out so callers can style it further.
	 */
	protected TextView textView;

	public TWFlowHistoryTextView(Context context, TWProcInstModel procInstModel, TWFlowHistoryModel historyModel) {
		super(context, procInstModel, historyModel);
		textView = new TextView(context);
		textView.setTextColor(Color.GRAY);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		// Converts 8 dp to pixels with the screen density for the top and bottom padding; at
		// density 2.0 this gives 16 px.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		textView.setPadding(0, pad, 0, pad);
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public TextView getTextView() {
		return textView;
	}

	/**
	 * Only the color changes, and nothing here turns it grey again, so an entry stays highlighted
	 * for the life of the view.
	 */
	public void setActive() {
		textView.setTextColor(Color.rgb(0x3d, 0x8b, 0xe8));
	}
}
