/*
 * Rx flatMap step that passes a DataResult on unchanged when isS() is true, and otherwise ends the
 * stream with a DataResultException carrying the result's getM() message.
 */
package com.quaviro.sled.rx;

import com.quaviro.sled.httpclient.DataResult;

import rx.Observable;
import rx.functions.Func1;

public class DataResultFlatMap<T> implements Func1<DataResult<T>, Observable<DataResult<T>>> {

    @Override
    public Observable<DataResult<T>> call(DataResult<T> listDataResult) {
        if(!listDataResult.isS())
            return Observable.error(new DataResultException(listDataResult.getM(), listDataResult));
        return Observable.just(listDataResult);
    }

}
