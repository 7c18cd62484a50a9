/*
 * Outgoing package that adds retry bookkeeping to DataPackage and serializes itself into the
 * layout ReceiveThread parses. SendThread reads the try count, the limit, the interval and the
 * last try time to decide when to resend, and moves the state to Success or Fail.
 */
package com.quaviro.sled.tcp.send;

import com.quaviro.sled.tcp.BitConverter;
import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.DataPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SendPackage extends DataPackage {
	public enum State{
		Sending,
		Success,
		Fail
	}
	protected int tryCount = 0;
	protected int maxTryCount = 1;
	protected long lastTryTime = 0;
	protected long tryInterval = 15000;
	protected State state = State.Sending;

	public SendPackage(byte commandCode, byte operateCode) {
		super(commandCode, operateCode);
	}

	public SendPackage(byte commandCode, byte operateCode, String content){
		super(commandCode, operateCode, content);
	}

	public int getTryCount() {
		return tryCount;
	}

	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}

	public int getMaxTryCount() {
		return maxTryCount;
	}

	public void setMaxTryCount(int maxTryCount) {
		this.maxTryCount = maxTryCount;
	}

	public long getLastTryTime() {
		return lastTryTime;
	}

	public void setLastTryTime(long lastTryTime) {
		this.lastTryTime = lastTryTime;
	}

	public long getTryInterval() {
		return tryInterval;
	}

	public void setTryInterval(long tryInterval) {
		this.tryInterval = tryInterval;
	}

	/**
	 * Layout: the marker 0x05, the command, the operate code and the segment count as one byte
	 * each, then each segment's encoded length followed by its bytes.
	 */
	public byte[] pack() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x05);
		out.write( getCommandCode() );
		out.write( getOperateCode() );
		out.write( getDataCount() );
		if(getDataCount() > 0){
			for(DataContent dataContent : getDataContents()){
				out.write(BitConverter.getBytes(dataContent.getLength()));
				out.write(dataContent.getData());
			}
		}
		out.flush();
		return out.toByteArray();
	}

	protected void success(){
		state = State.Success;
	}

	protected void fail(){
		state = State.Fail;
	}

	public State getState(){
		return state;
	}

	/**
	 * Sets a longer retry policy than the field defaults: up to 8 tries 5000 ms apart instead of 1
	 * try with a 15000 ms interval.
	 */
	public void reset(){
		tryCount = 0;
		maxTryCount = 8;
		lastTryTime = 0;
		tryInterval = 5000;
		state = State.Sending;
	}
}
