package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A mail of the inbox, as the mail module lists it.
 */
public class EmailInboxModel implements Serializable {
    private static final long serialVersionUID = 1L;


}
