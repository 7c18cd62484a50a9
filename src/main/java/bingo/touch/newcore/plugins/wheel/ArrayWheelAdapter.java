/*
 * Feeds a wheel one text row per array element via toString; the array is held uncopied, so later
 * changes to it show up.
 */
package bingo.touch.newcore.plugins.wheel;

import android.content.Context;

/**
 * Wheel rows showing the items of an array.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return items[index].toString();
	}
}
