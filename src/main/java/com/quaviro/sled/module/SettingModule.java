/*
 * Registers a new SettingApi with ModuleApiManager when the module is set up.
 */
package com.quaviro.sled.module;

public class SettingModule implements IModule {

	@Override
	public void setup() {
		ModuleApiManager.setSettingApi(new SettingApi());
	}

}
