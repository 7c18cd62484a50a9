/*
 * Base fragment that keeps an optional root view, lets subclasses detach it from its parent, and
 * offers empty hooks for subclasses to override.
 */
package com.quaviro.sled.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

public class OldBaseFragment extends Fragment {
	
	protected View rootView;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Detaches rootView from its current parent so the same view can be attached again; does
	 * nothing when rootView or its parent is null.
	 */
	protected void freedomRootView() {
		if(rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if(parent != null) {
				parent.removeView(rootView);
			}
		}
	}
	
	protected void initViews() {
		
	}
	
	protected void initListeners() {
		
	}	
	
	protected void initWithThemes() {

	}
}
