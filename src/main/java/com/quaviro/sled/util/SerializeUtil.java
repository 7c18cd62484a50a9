/*
 * Converts serializable objects to bytes with ObjectOutputStream and back with ObjectInputStream.
 * The Base64 methods and clone are built on toBytes and fromBytes.
 */
package com.quaviro.sled.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to bytes and Base64 text, and deep copies through it.
 */
public class SerializeUtil {

	public static byte[] toBytes(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		try {
			out.writeObject(obj);
		} finally {
			// Closing flushes the object stream's buffered data into the byte array, so
			// toByteArray is read only after close.
			out.close();
		}
		return bytes.toByteArray();
	}

	public static Object fromBytes(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static String objectToBase64(Object obj) throws IOException {
		// Base64.DEFAULT inserts line breaks into long output; objectFromBase64 decodes with the
		// same flag and accepts them.
		return Base64.encodeToString(toBytes(obj), Base64.DEFAULT);
	}

	public static Object objectFromBase64(String base64) throws IOException, ClassNotFoundException {
		return fromBytes(Base64.decode(base64, Base64.DEFAULT));
	}

	/**
	 * A deep copy of a serializable object.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T clone(T obj) throws IOException, ClassNotFoundException {
		// Every object reachable from obj must be serializable, or toBytes throws
		// NotSerializableException. Because the graph is rebuilt from bytes, the copy's mutable
		// fields are separate from the original's.
		return (T) fromBytes(toBytes(obj));
	}
}
