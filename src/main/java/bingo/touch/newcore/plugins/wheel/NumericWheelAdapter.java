/*
 * Turns each row index into minValue plus the index, written with format or as a plain decimal.
 */
package bingo.touch.newcore.plugins.wheel;

import android.content.Context;

/**
 * Wheel rows showing the numbers minValue..maxValue, written with format (e.g. "%02d") when given.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: 0 to 59 gives 60 rows, and index 7 with "%02d" reads "07".
		return maxValue - minValue + 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		int value = minValue + index;
		return format == null ? Integer.toString(value) : String.format(format, value);
	}
}
