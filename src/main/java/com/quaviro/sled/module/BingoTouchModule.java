/*
 * Registers a new BingoTouchApi in ModuleApiManager.
 */
package com.quaviro.sled.module;

public class BingoTouchModule implements IModule{

    @Override
    public void setup() {
        ModuleApiManager.setBingoTouchApi(new BingoTouchApi());
    }
}
