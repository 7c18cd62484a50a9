/*
 * A list row for an organization that shows an avatar, a name and a checkbox, filled from a
 * DOrganizationModel. getView() follows the adapter recycling pattern: it reuses a passed-in row
 * or builds a new one, then rebinds it. A tap on the wider check area is forwarded to the
 * checkbox's own click handling.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.module.ModuleApiManager;

public class OrganizationSelectorListItemView extends FrameLayout {

protected ImageView photoView;
	
	protected TextView nameView;
	
	protected DOrganizationModel model;
	
	public CheckedTextView checkedView;

	public View checkClickLayout;
	
	public OrganizationSelectorListItemView(Context context) {
		super(context);
		initialize();
	}

	public OrganizationSelectorListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void initialize() {
		LayoutInflater.from(getContext()).inflate(R.layout.contact_organization_selector_list_item, this);
		
		photoView = (ImageView) findViewById(R.id.photo_view);
		nameView = (TextView) findViewById(R.id.name_view);
		checkedView = (CheckedTextView) findViewById(R.id.checked_view);
		checkClickLayout = findViewById(R.id.check_click_layout);
		
		checkClickLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Forwards the tap so the larger area behaves like a tap on the checkbox itself.
				checkedView.performClick();
			}
		});
	}
	
	public void setModel(DOrganizationModel model) {
		this.model = model;
		nameView.setText(model.getName());
		// Set from the model on every bind, so a recycled row does not carry over the previous
		// item's check state.
		checkedView.setChecked(model.isChecked());
		ModuleApiManager.getContactApi().setAvatar(photoView, 4, model.getOrgId(), model.getName());
	}
	
	/**
	 * A non-null convertView must be an OrganizationSelectorListItemView, since it is cast without
	 * a check.
	 */
	public static View getView(Context context, View convertView, DOrganizationModel model) {
		if(convertView == null)
			convertView = new OrganizationSelectorListItemView(context);
		OrganizationSelectorListItemView view = (OrganizationSelectorListItemView) convertView;
		view.setModel(model);
		return convertView;
	}
}
