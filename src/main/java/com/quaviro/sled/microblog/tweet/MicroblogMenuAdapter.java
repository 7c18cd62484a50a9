/*
 * Adapter for a fixed menu of five items that pairs an icon with a label by index. A cell is built
 * once as a vertical layout and reused, and each call refills its icon, label and tag for the
 * position.
 */
package com.quaviro.sled.microblog.tweet;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.microblog.R;
import com.quaviro.sled.util.UnitConverter;

/**
 * The composer's "more" menu. Each cell is tagged with its icon's drawable id, which is how
 * MicroblogEditActivity tells the items apart.
 */
public class MicroblogMenuAdapter extends BaseAdapter {

	/**
	 * ICONS and NAMES are paired by index. getCount uses ICONS.length, so NAMES must have at least
	 * as many entries or getView throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] ICONS = {
			R.drawable.mb_item_disk_file_selector,
			R.drawable.mb_item_local_file_selector,
			R.drawable.mb_item_at_selector,
			R.drawable.mb_item_topic_selector,
			R.drawable.mb_item_long_wb_selector };
	private static final String[] NAMES = { "网盘文件", "本地文件", "@联系人", "话题", "长动态" };

	@Override
	public int getCount() {
		return ICONS.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the drawable id itself, boxed as an Integer, not the label.
		return ICONS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		// A recycled cell is reused as is. A new cell gets the icon as child 0 and the label as
		// child 1, which the lines after this block rely on.
		LinearLayout cell = (LinearLayout) convertView;
		if (cell == null) {
			cell = new LinearLayout(context);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER);
			int padding = (int) UnitConverter.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 8);
			cell.setPadding(0, padding, 0, padding);
			// The icon view is square, sized with the same conversion as the padding.
			int size = (int) UnitConverter.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 48);
			ImageView icon = new ImageView(context);
			cell.addView(icon, new LinearLayout.LayoutParams(size, size));
			TextView name = new TextView(context);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			name.setTextColor(context.getResources().getColor(R.color.dark_grey));
			name.setGravity(Gravity.CENTER);
			cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		((ImageView) cell.getChildAt(0)).setImageResource(ICONS[position]);
		((TextView) cell.getChildAt(1)).setText(NAMES[position]);
		// Set on every call, not only when the cell is created, because a recycled cell still
		// carries the tag of its previous position.
		cell.setTag(ICONS[position]);
		return cell;
	}
}
