/*
 * Registers a new DiskApi with ModuleApiManager when the module is set up.
 */
package com.quaviro.sled.module;

public class DiskModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setDiskApi(new DiskApi());
    }
}
