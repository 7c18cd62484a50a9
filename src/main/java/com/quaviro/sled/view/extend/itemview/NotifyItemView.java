/*
 * Adds a badge TextView to the GotoItemView row during initView, then lets refreshNotify change
 * only its text and visibility. It can be called on every count update without rebuilding
 * anything.
 */
package com.quaviro.sled.view.extend.itemview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Menu row with a red count badge before the arrow. refreshNotify shows the text in the badge;
 * empty text or "0" hides it.
 */
public class NotifyItemView extends GotoItemView {
	protected TextView notifyView;

	public NotifyItemView(Context context) {
		super(context);
	}

	public NotifyItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {
		super.initView();
		notifyView = new TextView(getContext());
		notifyView.setTextColor(Color.WHITE);
		notifyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		notifyView.setGravity(Gravity.CENTER);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		notifyView.setPadding(pad, 0, pad, 0);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.rgb(0xf0, 0x3c, 0x3c));
		// The corner radius is twice the 5dp side padding, which is 10dp, giving the badge rounded
		// ends.
		bg.setCornerRadius(pad * 2);
		notifyView.setBackgroundDrawable(bg);
		notifyView.setVisibility(GONE);
		// super.initView has just added the arrow as the last child, so index getChildCount() - 1
		// places the badge right before it.
		addView(notifyView, getChildCount() - 1);
	}

	public void refreshNotify(String text) {
		// Null, "" and "0" all hide the badge. Any other text, such as "99+", is shown as given.
		// Clearing the text while hidden leaves no stale count.
		boolean show = !TextUtils.isEmpty(text) && !"0".equals(text);
		notifyView.setText(show ? text : "");
		notifyView.setVisibility(show ? VISIBLE : GONE);
	}
}
