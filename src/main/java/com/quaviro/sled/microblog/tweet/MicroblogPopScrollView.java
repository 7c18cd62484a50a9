/*
 * Builds a fixed-height scrolling popup menu with one centered 30dp text row per label, one-pixel
 * dividers between rows and a white background pointing up or down by direction. Entries whose
 * trimmed text equals one fixed label get no row. A tap reports the entry's index in itemsArray.
 * VIEW_HEIGHT is computed for the caller and also applied as this view's own height, so rows
 * beyond maxLine are reached by scrolling.
 */
package com.quaviro.sled.microblog.tweet;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaviro.sled.microblog.R;
import com.quaviro.sled.util.UnitConverter;

public class MicroblogPopScrollView extends ScrollView {
	public static final int DIRECTION_UP = 0;
	public static final int DIRECTION_DOWN = 1;

	/**
	 * Receives the index of the tapped label in the caller's array.
	 */
	public static interface ItemClickListener {
		void itemClick(int i);
	}
	
	public int VIEW_HEIGHT;
	public int getViewHeight() {
		return VIEW_HEIGHT;
	}
	
	public MicroblogPopScrollView(Context context, 
			int direction, String[] itemsArray, int width, int maxLine, ItemClickListener listener) {
		super(context);
		int margin = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 4);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		if (itemsArray != null) {
			int h = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 30);
			// Height counts all rows, the rows skipped below are subtracted, and the result is
			// capped at min(items, maxLine) rows; 8dp of padding is added at the end. For 5 items
			// with maxLine 3 at density 2, that is 3 × 60 + 16 = 196 px.
			int min = itemsArray.length < maxLine ? itemsArray.length : maxLine;
			VIEW_HEIGHT = itemsArray.length * h;
			
			FrameLayout.LayoutParams tvlp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, h);
			FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, 1);
			
			
			for (int i = 0; i < itemsArray.length; i++) {
				String name = itemsArray[i];
				if (name != null && name.trim().equals("部门")) {
					VIEW_HEIGHT -= h;
					continue;
				}
				
				TextView v = new TextView(context);
				v.setTextSize(14);
				v.setText(name);
				v.setTextColor(getResources().getColor(R.color.dark_grey));
				v.setGravity(Gravity.CENTER);
				// The tag holds the array index, not the child position, since skipped entries and
				// divider views shift child positions.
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
				
				// One params object is shared by every row, so all rows get the same 4dp side and
				// 2dp vertical margins.
				tvlp.setMargins(margin, margin/2, margin, margin/2);
				layout.addView(v, tvlp);
				
				// No divider follows the last array entry; if that entry is skipped, the previous
				// row's divider ends the list.
				if (i != itemsArray.length - 1) {
					View line = new View(context);
					line.setBackgroundColor(getContext().getResources().getColor(R.color.blog_list_line));
					layout.addView(line, lineLp);
				}
			}
			if (VIEW_HEIGHT > min * h)
				VIEW_HEIGHT = min * h;
		} else {
			VIEW_HEIGHT = 0;
		}
		
		// Adds the 4dp top and bottom padding set below.
		VIEW_HEIGHT += margin*2;
		// Over-scroll glow is turned off on releases newer than API level 9.
		if (Build.VERSION.SDK_INT > 9)
			setOverScrollMode(OVER_SCROLL_NEVER);
		
		if (direction == DIRECTION_DOWN)
			setBackgroundResource(R.drawable.mb_pop_menu_white_down);
		else if (direction == DIRECTION_UP)
			setBackgroundResource(R.drawable.mb_pop_menu_white_up);
		
		this.addView(layout, width, LinearLayout.LayoutParams.WRAP_CONTENT);
		setPadding(0, margin, 0, margin);
		
		// Fixes the popup to width by VIEW_HEIGHT, so content taller than maxLine rows scrolls
		// inside it.
		LayoutParams lp = new LayoutParams(width, VIEW_HEIGHT);
		setLayoutParams(lp);
	}

	
}
