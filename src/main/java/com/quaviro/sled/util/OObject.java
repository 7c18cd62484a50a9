package com.quaviro.sled.util;

/**
 * A holder for one value, used as an out parameter and to hand a value out of an inner class.
 */
public class OObject<T> {

	protected T value;

	public OObject() {
	}

	public OObject(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
