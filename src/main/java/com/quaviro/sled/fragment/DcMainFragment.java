package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.discovery.R;
import com.quaviro.sled.view.CommonMenuLayout;

/**
 * The 发现 tab: the discovery menu of the config (Discovery, menu type main), built by CommonMenuLayout from
 * menuRes "main_discovery". This tab's badge text (set when a new blog message comes in, cleared when the blog
 * list reloads) is shown as the dot of the 动态 (DcMicroBlog) row, refreshed whenever the tab comes back.
 */
public class DcMainFragment extends TabItemFragment {

	protected CommonMenuLayout menuLayout;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dc_main_fragment, null);
	}

	@Override
	protected void initViews() {
		super.initViews();
		menuLayout = (CommonMenuLayout) findViewById(R.id.menu_layout);
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		menuLayout.refreshDcDynamicText();
	}
}
