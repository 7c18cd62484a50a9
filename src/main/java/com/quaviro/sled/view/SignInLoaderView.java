package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Loader row at the bottom of the sign-in list (the logo loader; the list hides the logo once
 * records are shown).
 */
public class SignInLoaderView extends LogoLoaderView {

	public SignInLoaderView(Context context) {
		super(context);
	}

	public SignInLoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
