/*
 * Shows one group as a checkable avatar row; setModel keeps the model for getModel and copies its
 * name, checked flag and avatar into the inherited views.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.widget.CheckedTextView;

import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * Group row of the contact picker: avatar, name and a check mark (checkedView).
 */
public class GroupSelectorListItemView extends AvatarRowView {

	protected DGroupModel model;

	public GroupSelectorListItemView(Context context) {
		super(context, true);
	}

	public DGroupModel getModel() {
		return model;
	}

	public void setModel(DGroupModel model) {
		this.model = model;
		// The model must not be null, because its name and ids are read straight away.
		nameView.setText(model.getName());
		checkedView.setChecked(model.isChecked());
		ModuleApiManager.getContactApi().setAvatar(photoView, 2, model.getGroupId(), model.getName());
	}
}
