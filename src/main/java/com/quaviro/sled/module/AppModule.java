/*
 * Registers a new AppApi as the app API in ModuleApiManager.
 */
package com.quaviro.sled.module;

public class AppModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setAppApi(new AppApi());
    }
}
