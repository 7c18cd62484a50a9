/*
 * Binds a DAccountModel to a checkable AvatarRowView row and keeps the model, so the picker can
 * read it back through getModel.
 */
package com.quaviro.sled.view;

import android.content.Context;

import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * Service-account row of the contact picker: avatar, name, description and a check mark
 * (checkedView).
 */
public class AccountSelectorListItemView extends AvatarRowView {

	protected DAccountModel model;

	public AccountSelectorListItemView(Context context) {
		super(context, true);
	}

	public DAccountModel getModel() {
		return model;
	}

	public void setModel(DAccountModel model) {
		this.model = model;
		nameView.setText(model.getName());
		setDescription(model.getDescription());
		// The check mark follows model.isChecked() only at bind time, so a changed flag shows only
		// after another setModel.
		checkedView.setChecked(model.isChecked());
		ModuleApiManager.getContactApi().setAvatar(photoView, 5, model.getAccountId(), model.getName());
	}
}
