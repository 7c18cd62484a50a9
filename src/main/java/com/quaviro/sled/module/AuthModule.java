package com.quaviro.sled.module;

/**
 * Registers a fresh AuthApi each time setup runs.
 */
public class AuthModule implements IModule{
    @Override
    public void setup() {
        ModuleApiManager.setAuthApi(new AuthApi());
    }
}
