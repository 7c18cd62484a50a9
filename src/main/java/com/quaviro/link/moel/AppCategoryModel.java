/*
 * Holds a category's id and display name behind getters only; being Serializable, it can be put in
 * a Bundle or written to a stream.
 */
package com.quaviro.link.moel;

import java.io.Serializable;

/**
 * An app market category (market.getAppCategorys).
 */
public class AppCategoryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String appCategoryId;
    protected String categoryName;

    public String getAppCategoryId() {
        return appCategoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
