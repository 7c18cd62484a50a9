package com.quaviro.sled.activity;

import com.quaviro.sled.fragment.BlogFromSharedFragment;

/**
 * Hosts BlogFromSharedFragment, which sends content shared into the app (or by the share action
 * "ShareToMessage") to a chat chosen by the user.
 */
public class BlogFromSharedActivityNormal extends NormalFragmentActivity {

	@Override
	protected void initFragment() {
		this.initWithFragmentClass(BlogFromSharedFragment.class);
	}

}
