/*
 * Registers a new SignInApi with ModuleApiManager when the module is set up.
 */
package com.quaviro.sled.module;

public class SignInModule implements IModule {

	@Override
	public void setup() {
		ModuleApiManager.setSignInApi(new SignInApi());
	}

}
