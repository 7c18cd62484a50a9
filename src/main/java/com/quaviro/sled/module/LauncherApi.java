/*
 * Implements ILauncherApi by returning an explicit Intent that targets MainActivity from the given
 * Context.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.MainActivity;

public class LauncherApi implements ILauncherApi {

	@Override
	public Intent makeMainActivityIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}
	
}
