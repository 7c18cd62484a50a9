/*
 * Registers a new TeamWorkApi with ModuleApiManager when the module is set up.
 */
package com.quaviro.sled.module;

public class TeamWorkModule implements IModule {

	@Override
	public void setup() {
		ModuleApiManager.setTeamWorkApi(new TeamWorkApi());
	}

}
