package com.quaviro.sled.module;

public class MicroblogModule implements IModule {
	@Override
	public void setup() {
		// Registers a new MicroblogApi as the microblog API on setup.
		ModuleApiManager.setMicroblogApi(new MicroblogApi());
	}
}
