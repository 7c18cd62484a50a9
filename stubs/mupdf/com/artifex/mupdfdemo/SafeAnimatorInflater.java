// Stand-in for the MuPDF demo's SafeAnimatorInflater (com.artifex.mupdfdemo), written from the
// app's calls (view/PDFView). MuPDF itself is not served; see README.
package com.artifex.mupdfdemo;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.view.View;

/** Loads an animator resource and plays it on the view at once. */
public class SafeAnimatorInflater {
	private View view;

	public SafeAnimatorInflater(Activity activity, int animation, View view) {
		this.view = view;
		Animator animator = AnimatorInflater.loadAnimator(activity, animation);
		animator.setTarget(view);
		animator.start();
	}
}
