package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * Contact list row of a user: avatar, name and, as asked, the post description or the mobile
 * number on a second line.
 */
public class UserListItemView extends LinearLayout {

	public static final int NO_DESCRIPTION = 0;
	public static final int POST_DESCRIPTION = 1;
	public static final int MOBILE_DESCRIPTION = 2;

	protected AvatarRowView rowView;
	protected DUserModel model;
	protected int descriptionType = POST_DESCRIPTION;

	public UserListItemView(Context context) {
		super(context);
		initialize();
	}

	public UserListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setOrientation(VERTICAL);
		rowView = new AvatarRowView(getContext(), isCheckable());
		addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A tap opens the user's card; lists with their own action set another listener.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (model != null)
					ModuleApiManager.getContactApi().startContactUserCardActivity(getContext(), model.getUserId());
			}
		});
	}

	protected boolean isCheckable() {
		return false;
	}

	public void setDescriptionType(int descriptionType) {
		this.descriptionType = descriptionType;
		if (model != null)
			setModel(model);
	}

	public DUserModel getModel() {
		return model;
	}

	public void setModel(DUserModel model) {
		this.model = model;
		rowView.nameView.setText(model.getName());
		if (descriptionType == POST_DESCRIPTION)
			rowView.setDescription(model.getPostDescription());
		else if (descriptionType == MOBILE_DESCRIPTION)
			rowView.setDescription(model.getMobile());
		else
			rowView.setDescription(null);
		ModuleApiManager.getContactApi().setAvatar(rowView.photoView, 1, model.getUserId(), model.getName());
	}

	/**
	 * Adapter helper: reuses convertView when it is a UserListItemView. A null model gives an
	 * empty row.
	 */
	public static View getView(Context context, View convertView, DUserModel model) {
		return getView(context, convertView, model, POST_DESCRIPTION);
	}

	public static View getView(Context context, View convertView, DUserModel model, int descriptionType) {
		UserListItemView view = model != null && convertView instanceof UserListItemView ? (UserListItemView) convertView : new UserListItemView(context);
		view.descriptionType = descriptionType;
		if (model != null)
			view.setModel(model);
		return view;
	}
}
