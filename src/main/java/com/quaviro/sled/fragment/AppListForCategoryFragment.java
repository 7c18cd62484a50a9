/*
 * Lists the apps of one category. The category model comes from the intent before the layout is
 * inflated, its name fills the title, and an AppListView subclass loads pages of that category's
 * apps by top and skip counts through AppBusiness before being added to the container.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.link.business.AppBusiness;
import com.quaviro.link.moel.AppCategoryModel;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.view.AppListView;

import java.util.List;

public class AppListForCategoryFragment extends CMBaseFragment {

	protected View backView;
	protected TextView titleView;
	protected ViewGroup listviewContainer;
	protected AppListView appListView;
	protected AppCategoryModel model;
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initData();
		return inflater.inflate(R.layout.app_list_for_category, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setViews();
		initListView();
	}
	
	protected void initData(){
		// setViews reads the category name from this, so the model extra must be present.
		model = (AppCategoryModel)getIntent().getSerializableExtra("model");
	}
	
	protected void initViews(){
		super.initViews();
		backView = findViewById(R.id.back_view);
		titleView = (TextView)findViewById(R.id.head_bar_title_view);
		listviewContainer = (ViewGroup)findViewById(R.id.listview_container_layout);
	}
	
	protected void setViews(){
		titleView.setText(model.getCategoryName());
	}
	
	protected void initListView(){
		appListView = new AppListView(getActivity()) {
			@Override
			protected List<AppModel> loadRemoteData(int top, int skip) {
				try {
					return AppBusiness.getAppListByCategory(model.getAppCategoryId(), top, skip);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		// Bound before being added to the container.
		appListView.bindListView();
		// The list fills the container in both directions.
		listviewContainer.addView(appListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
