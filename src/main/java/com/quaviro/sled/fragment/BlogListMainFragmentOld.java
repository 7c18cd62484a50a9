/*
 * Screen hosting a remote blog list configured from the launching intent. onCreateView2 reads the
 * title, url, blog keys and extra params, then onViewCreated shows the title and installs a
 * ParamsListFragment into list_layout. That fragment merges the intent's params into its request
 * parameters through initParams, reading them from this screen via its main reference.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.microblog.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogListMainFragmentOld extends CMBaseFragment {
	protected String title;
	protected String url;
	protected String blogKey;
	protected String baseBlogKey;
	protected HashMap<String, String> params;
	protected View backView;
	protected TextView titleView;
	
	/**
	 * Created with a reference back to this screen so it can read params when building requests.
	 */
	protected RemoteBlogListFragment blogListFragment = new ParamsListFragment(this);

	/** The list, with the intent's params: a public static class, as the support library's fragment manager requires of a fragment. */
	public static class ParamsListFragment extends RemoteBlogListFragment {
		private BlogListMainFragmentOld main;

		public ParamsListFragment() {
		}

		ParamsListFragment(BlogListMainFragmentOld main) {
			this.main = main;
		}

		@Override
		protected void initParams(JSONObject params) throws JSONException {
			// The base parameters are filled first, then each intent param is put over them, so a
			// key present in both takes the intent's value.
			super.initParams(params);
			for (Map.Entry<String, String> p : main.params.entrySet()) {
				params.put(p.getKey(), p.getValue());
			}
		}
	}

	@Override
	protected View onCreateView2(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		// Extras are read before inflating, so setViews and initListFragment later see them.
		initDatas();
		return paramLayoutInflater.inflate(getLayoutId(), null);
	}
	
	protected int getLayoutId(){
		// Subclasses can supply another layout; it must still provide the back view, the title
		// view and list_layout.
		return R.layout.blog_list_main_fragment_old;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setViews();
		initListFragment();
	}

	protected void initDatas() {
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		blogKey = intent.getStringExtra("blogKey");
		baseBlogKey = intent.getStringExtra("baseBlogKey");
		// The intent's serializable map; ParamsListFragment forwards its entries.
		params = (HashMap<String, String>)intent.getSerializableExtra("params");
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		backView = findViewById(R.id.back_view);
		titleView = (TextView) findViewById(R.id.head_bar_title_view);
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
	
	protected void setViews() {
		titleView.setText(title);
	}

	protected void initListFragment() {
		// The three-argument setting is used only when baseBlogKey is non-empty; null or "" takes
		// the two-argument form.
		if(TextUtils.isEmpty(baseBlogKey))
			blogListFragment.setting(url, blogKey);
		else
			blogListFragment.setting(url, blogKey, baseBlogKey);
		// loadData is called before the transaction is committed. commitAllowingStateLoss lets the
		// commit go ahead even after state is saved instead of throwing.
		blogListFragment.loadData();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.list_layout, blogListFragment);
		ft.commitAllowingStateLoss();
	}
}
