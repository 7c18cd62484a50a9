/*
 * Declares a chat activity type that inherits NormalFragmentActivity's behavior unchanged.
 */
package com.quaviro.sled.activity;

public class ChatFragmentActivity extends NormalFragmentActivity{
}
