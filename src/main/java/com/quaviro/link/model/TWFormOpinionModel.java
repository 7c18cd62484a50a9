package com.quaviro.link.model;

/**
 * A stock opinion text offered when approving.
 */
public class TWFormOpinionModel {

    protected String content;

    public String getContent() {
        return content;
    }
}
