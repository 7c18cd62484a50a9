/*
 * Turns a comma-separated id string, or an id array, into square avatar images laid left to right.
 * Each image is filled by the contact API. Every call removes the old images first, so the view
 * can be rebound when it is reused.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * A row of small avatars of the given users (at most MAX_COUNT shown).
 */
public class UsersPhotoView extends LinearLayout {

	public static final int MAX_COUNT = 5;

	public UsersPhotoView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public UsersPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/** One id, or several separated by commas. */
	public void setUserIds(String userIds) {
		// Null gives an empty row. Ids are trimmed in the loop, so "a, b" works.
		setUserIds(userIds == null ? new String[0] : userIds.split(","));
	}

	public void setUserIds(String[] userIds) {
		removeAllViews();
		// 28dp in pixels. The gap after each avatar is a sixth of it, for example 84px and 14px at
		// density 3.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
		int count = 0;
		for (String id : userIds) {
			// Blank ids are skipped before counting, so they don't use up a place.
			if (id == null || id.trim().length() == 0)
				continue;
			// Counts 0 to 4 pass, so the sixth valid id ends the loop.
			if (count++ >= MAX_COUNT)
				break;
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LayoutParams lp = new LayoutParams(size, size);
			lp.rightMargin = size / 6;
			addView(imageView, lp);
			ModuleApiManager.getContactApi().setUserPhoto(imageView, id.trim());
		}
	}
}
