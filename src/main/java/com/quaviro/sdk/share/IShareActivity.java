/*
 * Gives a share object the two Activity callbacks through which a channel app's reply arrives.
 */
package com.quaviro.sdk.share;

import android.content.Intent;

/**
 * 分享结果回传：宿主Activity把onNewIntent和onActivityResult转给分享对象，
 * 平台返回的结果才能到达回调。
 */
public interface IShareActivity {

	public void onNewIntent(Intent intent);

	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
