package com.quaviro.sled.tcp;

import android.text.TextUtils;

/**
 * Holds a command byte, an operate byte and optional data contents; the String constructor wraps
 * the text's bytes in a single DataContent.
 */
public class DataPackage {
	protected byte commandCode;
	protected byte operateCode;
	protected DataContent[] dataContents;
	
	public DataPackage(byte commandCode, byte operateCode) {
		this(commandCode, operateCode, null);
	}
	
	public DataPackage(byte commandCode, byte operateCode, String data) {
		this.commandCode = commandCode;
		this.operateCode = operateCode;
		setDataContent(data);
	}
	
	public void setDataContent(String data) {
		// Null or empty data leaves dataContents as it was, which is null for a new package, so
		// getDataCount returns 0.
		if(!TextUtils.isEmpty(data)) {
			// getBytes uses the platform default charset.
			DataContent dataContent = new DataContent(data.getBytes());
			this.dataContents = new DataContent[]{dataContent};
		}
	}
	
	public byte getCommandCode() {
		return commandCode;
	}
	public void setCommandCode(byte commandCode) {
		this.commandCode = commandCode;
	}
	public byte getOperateCode() {
		return operateCode;
	}
	public void setOperateCode(byte operateCode) {
		this.operateCode = operateCode;
	}
	public int getDataCount() {
		return dataContents == null ? 0 : dataContents.length;
	}
	public DataContent[] getDataContents() {
		return dataContents;
	}
	public void setDataContents(DataContent[] dataContents) {
		this.dataContents = dataContents;
	}
}
