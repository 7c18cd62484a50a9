/*
 * Stand-in for the QQ open SDK's IUiListener (com.tencent.tauth), written from the app's calls in
 * QQShareImpl and QZoneShareImpl: the listener a share request reports its outcome to.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
