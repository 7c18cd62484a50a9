package com.quaviro.sled.atcompile;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * Root of the app's Application classes. Its statics let code that only knows this package reach
 * the running application (Instance) and the main thread (uiHandler); they are set in onCreate.
 */
public class BaseApplication extends Application {

	public static BaseApplication Instance;
	public static Handler uiHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		Instance = this;
		uiHandler = new Handler(Looper.getMainLooper());
	}
}
