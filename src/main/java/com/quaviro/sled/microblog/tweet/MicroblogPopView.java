/*
 * Builds a non-scrolling popup menu as a vertical LinearLayout, with one 30dp row per label,
 * dividers between rows and a white background chosen by direction. Entries whose trimmed text
 * equals one fixed label get no row. A tap reports the entry's index in itemsArray. VIEW_HEIGHT
 * gives callers a height figure that has no row cap.
 */
package com.quaviro.sled.microblog.tweet;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.microblog.R;
import com.quaviro.sled.util.UnitConverter;

public class MicroblogPopView extends LinearLayout {
	public static final int DIRECTION_UP = 0;
	public static final int DIRECTION_DOWN = 1;
	
	public static interface ItemClickListener {
		void itemClick(int i);
	}
	
	public int VIEW_HEIGHT;
	public int getViewHeight() {
		return VIEW_HEIGHT;
	}
	
	public MicroblogPopView(Context context, 
			int direction, String[] itemsArray, int width, ItemClickListener listener) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutParams lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		if (direction == DIRECTION_DOWN)
			setBackgroundResource(R.drawable.mb_pop_menu_white_down);
		else if (direction == DIRECTION_UP)
			setBackgroundResource(R.drawable.mb_pop_menu_white_up);
		
		if (itemsArray != null) {
			int margin0 = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_PX, 2);
			int margin = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 4);
			int h1 = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 30);
			// Starts at all rows and loses 30dp per skipped entry; for three labels at density 2
			// it is 180 px, with divider lines and padding not counted.
			VIEW_HEIGHT = itemsArray.length * h1;
			
			LayoutParams tvlp = new LayoutParams(
					LayoutParams.MATCH_PARENT, h1);
			LayoutParams lineLp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, 1);
			
			for (int i = 0; i < itemsArray.length; i++) {
				String name = itemsArray[i];
				if (name != null && name.trim().equals("部门")) {
					VIEW_HEIGHT -= h1;
					continue;
				}
				
				TextView v = new TextView(context);
				v.setTextSize(14);
				v.setText(name);
				v.setTextColor(getResources().getColor(R.color.dark_grey));
				v.setGravity(Gravity.CENTER);
				// The array index is kept because skipped entries and divider views shift child
				// positions.
				v.setTag(i);
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							int tag = (Integer) v.getTag();
							listener.itemClick(tag);
						}
					}
				});
				v.setBackgroundResource(R.drawable.mb_popwin_item_selector);
				
				// Rows get side margins only, and the shared params object gives every row the
				// same values.
				tvlp.setMargins(margin, 0, margin, 0);
				addView(v, tvlp);
				
				if (i != itemsArray.length - 1) {
					View line = new View(context);
					line.setBackgroundColor(getContext().getResources().getColor(R.color.blog_list_line));
					addView(line, lineLp);
				}
			}
			// Padding is set only when there are items; with none, the view is empty and
			// VIEW_HEIGHT is 0.
			setPadding(margin, margin, margin, margin);
		} else {
			VIEW_HEIGHT = 0;
		}
	}
}
