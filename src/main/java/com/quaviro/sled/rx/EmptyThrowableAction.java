/*
 * Error callback that ignores every Throwable, for subscribers that need an onError doing nothing.
 */
package com.quaviro.sled.rx;

import rx.functions.Action1;

public class EmptyThrowableAction implements Action1<Throwable> {
    @Override
    public void call(Throwable throwable) {

    }
}
