/*
 * Builds a non-checkable row for each category. The click listener is set once, in the
 * constructor, and reads the model field at tap time, so a recycled row opens the category it was
 * last bound to. getView reuses convertView when it is already this type, otherwise it builds a
 * row, and binds the model either way.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.quaviro.link.moel.AppCategoryModel;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.AppListForCategoryFragment;

/**
 * Row of the market's category page: the category's name; a tap opens the apps of that category
 * (AppListForCategoryFragment, which reads the model from the "model" extra).
 */
public class AppCategoryListItemView extends AvatarRowView {

	protected AppCategoryModel model;

	public AppCategoryListItemView(final Activity activity) {
		super(activity, false);
		// The icon is the same for every category; only the name changes on each bind.
		photoView.setImageResource(R.drawable.service_category);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(activity, AppListForCategoryFragment.class);
				intent.putExtra("model", model);
				activity.startActivity(intent);
			}
		});
	}

	public void setModel(AppCategoryModel model) {
		this.model = model;
		nameView.setText(model.getCategoryName());
	}

	public static View getView(Activity activity, LayoutInflater inflater, View convertView, AppCategoryModel model) {
		AppCategoryListItemView view = convertView instanceof AppCategoryListItemView ? (AppCategoryListItemView) convertView
				: new AppCategoryListItemView(activity);
		view.setModel(model);
		return view;
	}
}
