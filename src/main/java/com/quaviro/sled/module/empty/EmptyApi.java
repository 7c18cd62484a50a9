/*
 * Gives each module class one way to report a call as unsupported: a short toast that names the
 * module returned by getModuleName.
 */
package com.quaviro.sled.module.empty;

import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;

public abstract class EmptyApi {

    protected void doNothing() {
        CMBaseApplication.Instance.postToast(String.format("不支持%s模块！", getModuleName()), Toast.LENGTH_SHORT);
    }

    /**
     * Package-private and abstract, so only classes in this package can implement it and become
     * concrete.
     */
    abstract String getModuleName();
}
