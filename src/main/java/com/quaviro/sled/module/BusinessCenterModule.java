/*
 * Registers a new BusinessCenterApi in ModuleApiManager.
 */
package com.quaviro.sled.module;

public class BusinessCenterModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setBusinessCenterApi(new BusinessCenterApi());
    }
}
