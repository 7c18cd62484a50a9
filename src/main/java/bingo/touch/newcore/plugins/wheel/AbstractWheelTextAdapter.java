package bingo.touch.newcore.plugins.wheel;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies a WheelView's rows as text. A row is either the layout itemResource with its TextView
 * itemTextResource, or (itemResource 0) a plain TextView styled by configureTextView.
 */
public abstract class AbstractWheelTextAdapter {
	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResource;
	protected int itemTextResource;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, 0, 0);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
		inflater = LayoutInflater.from(context);
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/** The row for index, reusing cachedView when given; null for an index out of range. */
	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount())
			return null;
		View view = cachedView;
		if (view == null)
			view = itemResource == 0 ? new TextView(context) : inflater.inflate(itemResource, parent, false);
		TextView textView = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
		textView.setText(getItemText(index));
		if (itemResource == 0)
			configureTextView(textView);
		return view;
	}

	/** Styles a plain row: dark, centred, 18sp, one line. */
	protected void configureTextView(TextView view) {
		view.setTextColor(0xFF333333);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		view.setSingleLine();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
		view.setPadding(padding, padding, padding, padding);
	}
}
