/*
 * Registers a new LauncherApi with ModuleApiManager whenever setup is called.
 */
package com.quaviro.sled.module;

public class LauncherModule implements IModule {

	@Override
	public void setup() {
		ModuleApiManager.setLauncherApi(new LauncherApi());
	}

}
