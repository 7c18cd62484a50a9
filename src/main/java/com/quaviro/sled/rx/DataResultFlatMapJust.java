/*
 * Rx flatMap step that turns a DataResult into a one-item stream of its getR() payload, without
 * checking isS().
 */
package com.quaviro.sled.rx;

import com.quaviro.sled.httpclient.DataResult;

import rx.Observable;
import rx.functions.Func1;

public class DataResultFlatMapJust<T> implements Func1<DataResult<T>, Observable<T>> {
    @Override
    public Observable<T> call(DataResult<T> listDataResult) {
        return Observable.just(listDataResult.getR());
    }
}
