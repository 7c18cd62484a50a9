package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaviro.sled.common.R;

/**
 * Bottom sheet of choices: an optional title, an optional message, one row per item and, if
 * asked for, a left and a right button. A tap closes the window and reports the item's position
 * to the listener, or the button's view id (R.id.left_btn, R.id.right_btn).
 */
public class CommonPopupWindow {

	public interface PopupWindowItemClickListener {
		void itemClick(int index);
	}

	protected Context context;
	protected PopupWindow popupWindow;

	public CommonPopupWindow(Context context) {
		this.context = context;
	}

	public void showPopupWindow(View parent, String title, String[] items, PopupWindowItemClickListener listener) {
		showPopupWindow(parent, title, false, null, items, false, true, null, null, listener);
	}

	/**
	 * @param showMsg whether msg is shown under the title
	 * @param showBtns whether the left and right buttons are shown (a button with an empty label
	 *        is still drawn)
	 * @param outsideTouchable whether a touch outside the window closes it
	 */
	public void showPopupWindow(View parent, String title, boolean showMsg, String msg, String[] items,
			boolean showBtns, boolean outsideTouchable, String leftText, String rightText,
			final PopupWindowItemClickListener listener) {
		dismiss();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.rgb(0xf2, 0xf2, 0xf2));

		if (!TextUtils.isEmpty(title))
			layout.addView(createRow(title, Color.GRAY, 14, null));
		if (showMsg && !TextUtils.isEmpty(msg))
			layout.addView(createRow(msg, Color.DKGRAY, 16, null));
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				final int index = i;
				layout.addView(createRow(items[i], Color.BLACK, 17, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						click(listener, index);
					}
				}));
			}
		}
		if (showBtns) {
			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			TextView left = createRow(leftText, Color.BLACK, 17, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					click(listener, R.id.left_btn);
				}
			});
			left.setId(R.id.left_btn);
			TextView right = createRow(rightText, Color.BLACK, 17, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					click(listener, R.id.right_btn);
				}
			});
			right.setId(R.id.right_btn);
			buttons.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			buttons.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			layout.addView(buttons);
		}

		popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(outsideTouchable);
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Shows the given content (built by the caller, with its own buttons) just above the anchor.
	 */
	public void showPasteImgWindow(View anchor, View content) {
		dismiss();
		popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		popupWindow.showAsDropDown(anchor, 0, -anchor.getHeight() - content.getMeasuredHeight());
	}

	public boolean isShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
	}

	protected void click(PopupWindowItemClickListener listener, int index) {
		dismiss();
		if (listener != null)
			listener.itemClick(index);
	}

	protected TextView createRow(String text, int color, int sp, View.OnClickListener listener) {
		TextView view = new TextView(context);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
		view.setPadding(pad, pad, pad, pad);
		view.setGravity(Gravity.CENTER);
		view.setText(text == null ? "" : text);
		view.setTextColor(color);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		if (listener != null) {
			view.setBackgroundColor(Color.WHITE);
			view.setOnClickListener(listener);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = 1;
		view.setLayoutParams(lp);
		return view;
	}
}
