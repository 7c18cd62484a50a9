/*
 * A generic host that creates a fragment from the class passed in the intent's "class" extra and
 * adds it to a FrameLayout content view. makeIntent builds that intent, optionally aimed at a
 * subclass, and subclasses can override initFragment to pick the fragment another way. Once the
 * fragment exists, its class name starts a Lotuseed page-view timing.
 */
package com.quaviro.sled.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;
import com.lotuseed.android.Lotuseed;

public class NormalFragmentActivity extends CMBaseActivity {
	protected View containerView;
	protected Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		containerView = new FrameLayout(this);
		// The id must be set before the transaction adds the fragment to this container.
		containerView.setId(R.id.normal_fragment_content_id);
		setContentView(containerView);
		initFragment();
		
		// fragment stays null when instantiation failed, so no timing starts.
		if(fragment != null && fragment.getClass().getName() != null){
			Lotuseed.onPageViewBegin(fragment.getClass().getName());//记录页面统计时长
		}
	}
	
	protected void initFragment()
	{
		Class<?> clazz = (Class<?>) getIntent().getSerializableExtra("class");
		initWithFragmentClass(clazz);
	}

	protected void initWithFragmentClass(Class<?> clazz) {
		try {
			// Needs a public no-arg constructor; any exception, including a null or non-Fragment
			// class, shows a toast and leaves the container empty.
			fragment = (Fragment) clazz.newInstance();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.normal_fragment_content_id, fragment);
			// Allows the commit to go through even after the activity's state has been saved.
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
			CMBaseApplication.Instance.postToast("Fragment初始化出错!", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public static Intent makeIntent(Context context, Class<? extends Fragment> clazz)
	{
		Intent intent = new Intent(context, NormalFragmentActivity.class);
		// Class is Serializable, so it travels as an extra and is read back with
		// getSerializableExtra.
		intent.putExtra("class", clazz);
		return intent;
	}
	
	public static Intent makeIntent(Context context, Class<? extends NormalFragmentActivity> activityClazz, Class<? extends Fragment> fragmentClazz)
	{
		Intent intent = new Intent(context, activityClazz);
		intent.putExtra("class", fragmentClazz);
		return intent;
	}
}
