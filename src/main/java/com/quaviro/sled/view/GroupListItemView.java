/*
 * A contact row for one DGroupModel. setModel fills the inherited name line, the second line (null
 * when notes are off) and the avatar through the contact API. The static getView helpers reuse
 * convertView when it already is a GroupListItemView, as list-adapter recycling expects, and
 * otherwise build a new row.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * Contact list row of a group: avatar, name and, if asked, its notes on a second line.
 */
public class GroupListItemView extends AvatarRowView {

	protected DGroupModel model;

	public GroupListItemView(Context context) {
		super(context, false);
	}

	public DGroupModel getModel() {
		return model;
	}

	public void setModel(DGroupModel model, boolean showNotes) {
		this.model = model;
		nameView.setText(model.getName());
		setDescription(showNotes ? model.getNotes() : null);
		ModuleApiManager.getContactApi().setAvatar(photoView, 2, model.getGroupId(), model.getName());
	}

	public static View getView(Activity activity, View convertView, DGroupModel model) {
		// Notes are shown by default.
		return getView(activity, convertView, model, true);
	}

	public static View getView(Activity activity, View convertView, DGroupModel model, boolean showNotes) {
		GroupListItemView view = convertView instanceof GroupListItemView ? (GroupListItemView) convertView : new GroupListItemView(activity);
		view.setModel(model, showNotes);
		return view;
	}
}
