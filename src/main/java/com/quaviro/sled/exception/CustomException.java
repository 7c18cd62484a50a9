/*
 * Checked exception carrying a plain message. formatMessage returns e's message only when e is a
 * CustomException, and the supplied default otherwise, including when e is null.
 */
package com.quaviro.sled.exception;

public class CustomException extends Exception{
    public CustomException(String detailMessage) {
        super(detailMessage);
    }

    private static final long serialVersionUID = 6580137351746349419L;

    public static String formatMessage(Throwable e, String defaultMessage){
        String message = defaultMessage;
        if(e instanceof CustomException){
            message = e.getMessage();
        }
        return message;
    }

}
