/*
 * Offers static helpers that hide or show the soft keyboard through the platform input method
 * service. The service is fetched from the application context on first use and cached.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.view.View;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;

public class InputMethodManager {
	protected static android.view.inputmethod.InputMethodManager imm;
	public static android.view.inputmethod.InputMethodManager getInputMethodManager(){
		// Fetched on the first call and reused afterwards.
		if(imm == null)
			imm = (android.view.inputmethod.InputMethodManager)BaseApplication.Instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		return imm;
	}
	
	public static void hideSoftInputFromWindow(){
		// Does nothing when no activity is current. Otherwise it hides the keyboard for the window
		// that holds that activity's root view.
		if(BaseActivity.currentActivity != null)
			getInputMethodManager().hideSoftInputFromWindow(
					BaseActivity.currentActivity.rootView.getWindowToken(), android.view.inputmethod.InputMethodManager.RESULT_UNCHANGED_SHOWN); 
	}
	
	public static void showSoftInput(View view){
		showSoftInput(view, 0);
	}
	
	private static void showSoftInput (View view, int flags){
		getInputMethodManager().showSoftInput(view, flags);
	}
	
}
