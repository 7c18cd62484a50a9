/*
 * Builds on AvatarRowView (passing false to its constructor). It colours the inherited photo view
 * as a flat orange block and appends a grey 22sp arrow after the inherited children. setModel
 * keeps the team and shows its name; a null model fails on getName.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import com.quaviro.sled.model.DiskTeamModel;

/**
 * Row of the disk's team list: a folder mark, the team's name and a "›".
 */
public class Disk2TeamItemView extends AvatarRowView {

	protected DiskTeamModel model;

	public Disk2TeamItemView(Context context) {
		super(context, false);
		photoView.setBackgroundColor(Color.rgb(0xf5, 0xb9, 0x3c));
		TextView arrow = new TextView(context);
		arrow.setText("\u203a");
		arrow.setTextColor(Color.GRAY);
		arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		addView(arrow);
	}

	public DiskTeamModel getModel() {
		return model;
	}

	public void setModel(DiskTeamModel model) {
		this.model = model;
		nameView.setText(model.getName());
	}
}
