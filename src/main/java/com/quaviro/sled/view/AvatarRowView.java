package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;

/**
 * Contact-style row shared by the user, group, organization and account list items: avatar, name,
 * an optional grey second line and, for pickers, a check mark at the right (checkedView: a blue ✓
 * when checked, a grey ○ when not; the row's click decides).
 */
public class AvatarRowView extends LinearLayout {

	public ImageView photoView;
	public TextView nameView;
	public TextView descriptionView;
	public CheckedTextView checkedView;

	public AvatarRowView(Context context, boolean checkable) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.WHITE);
		setPadding(dp(12), dp(10), dp(12), dp(10));

		photoView = new ImageView(context);
		photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		photoView.setId(R.id.photo_view);
		addView(photoView, new LayoutParams(dp(40), dp(40)));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setPadding(dp(10), 0, dp(8), 0);
		nameView = new TextView(context);
		nameView.setId(R.id.name_view);
		nameView.setTextColor(Color.BLACK);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		nameView.setSingleLine(true);
		nameView.setEllipsize(TextUtils.TruncateAt.END);
		texts.addView(nameView);
		descriptionView = new TextView(context);
		descriptionView.setTextColor(Color.GRAY);
		descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		descriptionView.setSingleLine(true);
		descriptionView.setVisibility(GONE);
		texts.addView(descriptionView);
		addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		if (checkable) {
			checkedView = new CheckedTextView(context) {
				@Override
				public void setChecked(boolean checked) {
					super.setChecked(checked);
					setText(checked ? "\u2714" : "\u25cb");
					setTextColor(checked ? Color.rgb(0x3d, 0x8b, 0xe8) : Color.GRAY);
				}
			};
			checkedView.setId(R.id.checked_view);
			checkedView.setGravity(Gravity.CENTER);
			checkedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			checkedView.setMinWidth(dp(32));
			checkedView.setChecked(false);
			addView(checkedView);
		}
	}

	protected int dp(float v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	/** Shows text as the second line, or hides the line when it is empty. */
	public void setDescription(String text) {
		descriptionView.setText(text);
		descriptionView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
	}
}
