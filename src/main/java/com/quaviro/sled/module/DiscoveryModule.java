/*
 * Registers a new DiscoveryApi with ModuleApiManager when the module is set up.
 */
package com.quaviro.sled.module;

public class DiscoveryModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setDiscoveryApi(new DiscoveryApi());
    }
}
