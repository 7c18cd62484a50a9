/*
 * Declares one factory that builds the Intent for the app's main screen.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

public interface ILauncherApi {
	Intent makeMainActivityIntent(Context context);
}
