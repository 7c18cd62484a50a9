package com.quaviro.sled.util;

import java.io.Serializable;

/**
 * A key with its value (a choice's stored value and its shown text in forms).
 */
public class KeyValuePair<K, V> implements Serializable {

	protected K key;
	protected V value;

	public KeyValuePair() {
	}

	public KeyValuePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}
}
