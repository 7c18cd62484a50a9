/*
 * Builds one clickable row per name, each holding an icon and a label, stacked vertically. A tap
 * ends the given activity and hands back the row's extra as its result.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.util.UnitConverter;

/**
 * Fixed choices shown above a selector's list (e.g. "全体成员"): a row with an icon and a name for
 * each. Tapping a row closes the selector with RESULT_OK and the row's extra text in the "extra"
 * extra.
 */
public class ContactSelectorSimpleExtraView extends LinearLayout {

	public ContactSelectorSimpleExtraView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * icons and extras are read at the same index as names, so each must have at least
	 * names.length entries. removeAllViews runs first, so a second call replaces the rows instead
	 * of appending to them.
	 */
	public void setDatas(final Activity activity, int[] icons, String[] names, final String[] extras) {
		removeAllViews();
		// 10 dp of padding and a 40 dp square icon, converted to pixels for the current screen
		// density.
		int padding = UnitConverter.dip2px(getContext(), 10);
		int iconSize = UnitConverter.dip2px(getContext(), 40);
		for (int i = 0; i < names.length; i++) {
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			row.setBackgroundColor(Color.WHITE);

			ImageView iconView = new ImageView(getContext());
			iconView.setScaleType(ImageView.ScaleType.FIT_XY);
			iconView.setImageResource(icons[i]);
			row.addView(iconView, new LayoutParams(iconSize, iconSize));

			TextView nameView = new TextView(getContext());
			nameView.setText(names[i]);
			nameView.setTextColor(Color.BLACK);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			nameView.setPadding(padding, 0, 0, 0);
			row.addView(nameView);

			// Copied into a final local so that each row's listener keeps its own value.
			final String extra = extras[i];
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					// The value is put as is, so a null entry in extras comes back as a missing
					// "extra".
					data.putExtra("extra", extra);
					activity.setResult(Activity.RESULT_OK, data);
					activity.finish();
				}
			});
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
