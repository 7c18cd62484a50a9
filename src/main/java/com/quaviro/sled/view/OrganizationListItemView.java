/*
 * Builds a vertical row for one organization: an avatar row with an added grey arrow, then a
 * one-pixel separator. getView reuses a convertView that is already this class, else creates one,
 * then makes the separator visible and binds the model; binding sets the name and asks the contact
 * API for the avatar.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * Contact list row of an organization (department): avatar, name and a "›", with a separator line
 * under it that the list may hide on its last row.
 */
public class OrganizationListItemView extends LinearLayout {

	protected AvatarRowView rowView;
	protected SplitLineView splitLineView;
	protected DOrganizationModel model;

	public OrganizationListItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		rowView = new AvatarRowView(context, false);
		android.widget.TextView arrow = new android.widget.TextView(context);
		arrow.setText("\u203a");
		arrow.setTextSize(22);
		arrow.setTextColor(android.graphics.Color.GRAY);
		rowView.addView(arrow);
		addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		splitLineView = new SplitLineView(context);
		// 62 dp is turned into pixels with the screen density, so density 2 gives 124 px.
		splitLineView.setPaddingLeft((int) (62 * getResources().getDisplayMetrics().density));
		addView(splitLineView, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
	}

	public DOrganizationModel getModel() {
		return model;
	}

	public void setModel(DOrganizationModel model) {
		this.model = model;
		rowView.nameView.setText(model.getName());
		ModuleApiManager.getContactApi().setAvatar(rowView.photoView, 4, model.getOrgId(), model.getName());
	}

	public static View getView(Context context, View convertView, DOrganizationModel model) {
		OrganizationListItemView view = convertView instanceof OrganizationListItemView
				? (OrganizationListItemView) convertView : new OrganizationListItemView(context);
		// This is reset on every bind, because a reused row may still have its separator hidden.
		view.splitLineView.setVisibility(VISIBLE);
		view.setModel(model);
		return view;
	}
}
