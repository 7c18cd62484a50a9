package com.quaviro.sled.view;

import java.util.Collection;

/**
 * One page loaded by a PageLoaderView: the data and its size (the number of rows it holds; 0
 * means the end was reached).
 */
public class PageLoaderData<T> {
	protected T data;
	protected int size;

	public PageLoaderData(T data) {
		this.data = data;
		if (data instanceof Collection)
			size = ((Collection<?>) data).size();
		else if (data instanceof Object[])
			size = ((Object[]) data).length;
		else
			size = data == null ? 0 : 1;
	}

	public PageLoaderData(T data, int size) {
		this.data = data;
		this.size = size;
	}

	public T getData() {
		return data;
	}

	public int getSize() {
		return size;
	}
}
