package com.quaviro.sled.httpclient;

/**
 * The OData function envelope {"d":{"<function>":<value>}} read with Gson: d holds the function
 * results by name.
 */
public class DataResultWithD2<T> {

	protected T d;

	public T getD() {
		return d;
	}

	public void setD(T d) {
		this.d = d;
	}
}
