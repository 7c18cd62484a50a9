/*
 * A Serializable subclass of BlogModel that declares no fields or table of its own.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

public class BlogForwardModel extends BlogModel implements Serializable {

	private static final long serialVersionUID = 8205802953608452613L;
}
