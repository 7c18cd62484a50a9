package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quaviro.sled.model.DUserModel;

/**
 * UserListItemView with a separator line under it, inset to the text (lists of mixed rows draw
 * their own lines; the last row hides it).
 */
public class UserListItemViewWithDivider extends UserListItemView {

	protected SplitLineView splitLineView;

	public UserListItemViewWithDivider(Context context) {
		super(context);
	}

	public UserListItemViewWithDivider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initialize() {
		super.initialize();
		splitLineView = new SplitLineView(getContext());
		splitLineView.setPaddingLeft((int) (62 * getResources().getDisplayMetrics().density));
		addView(splitLineView, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
	}

	public static View getView(Context context, View convertView, DUserModel model, int descriptionType) {
		UserListItemViewWithDivider view = convertView instanceof UserListItemViewWithDivider
				? (UserListItemViewWithDivider) convertView : new UserListItemViewWithDivider(context);
		view.splitLineView.setVisibility(VISIBLE);
		view.descriptionType = descriptionType;
		view.setModel(model);
		return view;
	}
}
