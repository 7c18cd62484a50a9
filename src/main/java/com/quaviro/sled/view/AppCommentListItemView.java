/*
 * Fills a non-checkable avatar row from an AppCommentModel. getView reuses a convertView of this
 * type or builds a new row, then binds it.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.quaviro.link.moel.AppCommentModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * Row of an app's comments: the commenter's avatar and name with the star rating, the comment
 * and its date.
 */
public class AppCommentListItemView extends AvatarRowView {

	protected AppCommentModel model;

	public AppCommentListItemView(Activity activity) {
		super(activity, false);
	}

	public void setModel(AppCommentModel model) {
		this.model = model;
		StringBuilder stars = new StringBuilder();
		// Five star glyphs, filled for each step below getAppLevel: level 3 gives ★★★☆☆, level 0
		// or less gives all hollow, and 5 or more gives all filled.
		for (int i = 0; i < 5; i++)
			stars.append(i < model.getAppLevel() ? '\u2605' : '\u2606');
		nameView.setText(model.getUserName() + "  " + stars);
		// A null date yields an empty string, so the second line holds the content alone, without
		// a trailing newline.
		String date = model.getCreatedDate() == null ? "" : AppGlobal.sdf1.format(model.getCreatedDate());
		setDescription(model.getContent() + (date.length() > 0 ? "\n" + date : ""));
		// This lifts the single-line setting AvatarRowView gives the second line, so long comments
		// wrap.
		descriptionView.setSingleLine(false);
		ModuleApiManager.getContactApi().setAvatar(photoView, 1, model.getUserId(), model.getUserName());
	}

	public static View getView(Activity activity, LayoutInflater inflater, View convertView, AppCommentModel model) {
		AppCommentListItemView view = convertView instanceof AppCommentListItemView ? (AppCommentListItemView) convertView
				: new AppCommentListItemView(activity);
		view.setModel(model);
		return view;
	}
}
