/*
 * A list row that shows one user's name, organisation and photo inside a SlideView, with a
 * selector tinted and positioned for a normal, delete or choose look. initialize() inflates the
 * row layout and caches its child views. setModel() binds a DUserModel and colours the selector
 * from the mode field, and setMode() moves the slide view. Dragging is turned off on the slide
 * view, so its position only changes through setMode().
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

import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

public class ProjectUserListItemView extends FrameLayout {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_DELETE = 1;
	public static final int MODE_CHOOSE = 2;
	
	public SlideView slideView;
	public View itemView;
	public ImageView photoView;
	public TextView nameView;
	public DUserModel model;
	public TextView orgView;
	public CheckedTextView selectView;
	protected int mode;
	
	public ProjectUserListItemView(Context context) 
	{
		super(context);
		initialize();
	}
	
	public ProjectUserListItemView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize();
	}

	protected void initialize() 
	{
		LayoutInflater.from(getContext()).inflate(R.layout.project_user_list_item, this);
		
		slideView = (SlideView) findViewById(R.id.slide_view);
		itemView = findViewById(R.id.item_view);
		photoView = (ImageView) findViewById(R.id.photo_view);
		nameView = (TextView) findViewById(R.id.name_view);
		orgView = (TextView) findViewById(R.id.org_view);
		selectView = (CheckedTextView) findViewById(R.id.select_view);
		
		slideView.setCanDrag(false);
	}
	
	public void setModel(DUserModel model)
	{
		this.model = model;
		nameView.setText(model.getName());
		orgView.setText(model.getOrgName());
		
		// Only delete and choose modes change the selector background; in any other mode the
		// background the selector already has is kept.
		if(mode == MODE_DELETE)
			selectView.setBackgroundResource(R.drawable.ic_selected_red);
		else if(mode == MODE_CHOOSE)
			selectView.setBackgroundResource(R.drawable.ic_selected_green);
		

		setEnabled(true);
		// Loading the photo is handed to the contact module API along with the bound model.
		ModuleApiManager.getContactApi().setUserPhoto(photoView, model);
	}
	
	/**
	 * Delegates with isManager set to true, so in delete mode this overload leaves the slide
	 * position and the selector unchanged.
	 */
	public void setMode(int mode, Integer duration){
		this.setMode(mode, duration, true);
	}
	
	public void setMode(int mode, Integer duration, boolean isManager)
	{			
		setEnabled(true);
		switch (mode) {
			// Delete mode slides to item 0 and turns the selector red only when the caller is not
			// a manager.
			case MODE_DELETE:
				if(!isManager){
					slideView.setCurrentItem(0, duration);
					selectView.setBackgroundResource(R.drawable.ic_selected_red);
				}
				break;

			case MODE_CHOOSE:
				slideView.setCurrentItem(0, duration);
				selectView.setBackgroundResource(R.drawable.ic_selected_green);
				break;
	
			// MODE_NORMAL and any unrecognised value slide back to item 1.
			default:
				slideView.setCurrentItem(1, duration);
				break;
		}
	}
}
