/*
 * Holds the single field id constant `_all`, fixed at 0.
 */
package com.quaviro.sled;

public class BR {

  public static final int _all = 0;
}
