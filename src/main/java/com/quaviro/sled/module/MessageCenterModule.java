/*
 * Registers a new MessageCenterApi with ModuleApiManager on setup.
 */
package com.quaviro.sled.module;

public class MessageCenterModule implements IModule {
    @Override
    public void setup() {
        ModuleApiManager.setMsgCenterApi(new MessageCenterApi());
    }
}
