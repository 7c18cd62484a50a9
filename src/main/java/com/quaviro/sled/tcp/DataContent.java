package com.quaviro.sled.tcp;

/**
 * One data segment of a push frame: a length and its bytes. A segment being received starts with
 * length -1 until its 4-byte length has been read; its data array may then grow up to length.
 */
public class DataContent {
	protected int length = -1;
	protected byte[] data;

	public DataContent() {
	}

	public DataContent(byte[] data) {
		this.data = data;
		this.length = data.length;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
