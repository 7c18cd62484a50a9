/*
 * Declares one setup hook; LauncherModule's setup registers its API with ModuleApiManager.
 */
package com.quaviro.sled.module;

public interface IModule {
	void setup();
}
