/*
 * Exception that keeps the DataResult it was raised for, so an error handler can read the whole
 * failed result and not just its message.
 */
package com.quaviro.sled.rx;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult;

public class DataResultException extends CustomException {

    protected DataResult dataResult;

    public DataResultException(String detailMessage, DataResult dataResult) {
        super(detailMessage);
        this.dataResult = dataResult;
    }

    public DataResult getDataResult() {
        return dataResult;
    }

}
