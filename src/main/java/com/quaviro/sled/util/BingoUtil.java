package com.quaviro.sled.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands a URL to whichever installed app handles ACTION_VIEW for it, and shows a toast when no app
 * can.
 */
public class BingoUtil {

	/**
	 * Opens the URL in another app (the device's browser).
	 */
	public static void openUrlWithOtherApp(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the activity start from a context that is not an Activity, such as a
		// service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Shown only when no installed activity handles the Intent.
			Toast.makeText(context, "没有可以打开该链接的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
