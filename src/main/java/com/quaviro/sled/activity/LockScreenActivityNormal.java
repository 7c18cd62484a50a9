/*
 * Opens LockScreenFragment in a normal fragment activity after setting the intent's "onLock" extra
 * to true.
 */
package com.quaviro.sled.activity;

import com.quaviro.sled.fragment.LockScreenFragment;

public class LockScreenActivityNormal extends NormalFragmentActivity {

	@Override
	protected void initFragment() {
		getIntent().putExtra("onLock", true);
		this.initWithFragmentClass(LockScreenFragment.class);
	}

}
