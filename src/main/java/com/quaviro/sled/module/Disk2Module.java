/*
 * Registers a new Disk2Api with ModuleApiManager when the module is set up.
 */
package com.quaviro.sled.module;

public class Disk2Module implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setDisk2Api(new Disk2Api());
    }
}
