/*
 * Builds the picker row by asking the base class for a checkable AvatarRowView, then keeps a
 * handle to that row's check view. Binding a model fills name, description and avatar through the
 * base class, then copies the model's checked flag onto the mark.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

import com.quaviro.sled.model.DUserModel;

/**
 * User row of the contact picker: a UserListItemView with a check mark (checkedView) that shows
 * the model's checked state.
 */
public class UserSelectorListItemView extends UserListItemView {

	/**
	 * Must stay without an initializer: initialize runs inside the base constructor, before this
	 * class's field initializers, and an explicit value here would overwrite the one set there.
	 */
	public CheckedTextView checkedView;

	public UserSelectorListItemView(Context context) {
		super(context);
	}

	public UserSelectorListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initialize() {
		super.initialize();
		checkedView = rowView.checkedView;
	}

	@Override
	protected boolean isCheckable() {
		// The base initialize reads this while constructing, so the AvatarRowView is created with
		// its check mark.
		return true;
	}

	@Override
	public void setModel(DUserModel model) {
		super.setModel(model);
		// The model must not be null, because both the base binding and isChecked read it.
		checkedView.setChecked(model.isChecked());
	}

	public static View getView(Context context, View convertView, DUserModel model, int descriptionType) {
		UserSelectorListItemView view = convertView instanceof UserSelectorListItemView
				? (UserSelectorListItemView) convertView : new UserSelectorListItemView(context);
		// The field is set directly, before setModel, so the second line uses the new type without
		// the extra rebind that setDescriptionType would do.
		view.descriptionType = descriptionType;
		view.setModel(model);
		return view;
	}
}
