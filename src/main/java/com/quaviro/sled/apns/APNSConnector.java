/*
 * Connects over TCP to the host and port that the agent supplies, on a thread started by
 * connect(), then reads in a loop and feeds each chunk to an inner container. The container
 * rebuilds frames from those chunks and hands each complete message to the agent's onRecvMessage.
 * send() writes packed messages on the caller's thread. close() clears isRunning and closes the
 * socket, which ends the read loop. destroy() also sets isLoginOut, so run() drops the agent
 * instead of calling its onDisconnect.
 */
package com.quaviro.sled.apns;

import android.content.Intent;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.util.LogPrint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class APNSConnector implements Runnable {

	
	/**
	 * Largest slice send() passes to a single write call.
	 */
	static final int WRITE_LENGTH = 2 * 1024;
	private static final int BUFFER_LENGTH = 5 * 1024;
	
	private APNSAgent mAgent;
	
	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	/**
	 * Volatile because connect() and close() change it from other threads while the reader thread
	 * checks it on each loop.
	 */
	private volatile boolean isRunning = false;
	private String TAG = "APNSDataContainer";
	/**
	 * Set by destroy() before it closes; run() checks it once the loop ends.
	 */
	private boolean isLoginOut = false;

	public APNSConnector(APNSAgent agent) {
		mAgent = agent;
	}

	public void run() {

		byte[] buffer = new byte[BUFFER_LENGTH];
		APNSDataContainer dataContainer = new APNSDataContainer();

		try {
			String host = mAgent.getServerHost();
			int port = mAgent.getServerPort();

			LogPrint.debug("APNSConnector:connecting to Host: " + host + "; Port:"
					+ String.valueOf(port));
			mSocket = new Socket();
			// Gives up after 20 seconds; a timeout or refusal lands in the catch below.
			mSocket.connect(new InetSocketAddress(host, port), 20 * 1000);
			mSocket.setKeepAlive(true);
			mInputStream = mSocket.getInputStream();
			mOutputStream = mSocket.getOutputStream();
			
			// Sent only after both streams are open.
			Intent intent = new Intent(CommonStatic.ACTION_START_RECEIVE_OFF_LINE_MSG);
			CMBaseApplication.Instance.sendLocalBroadcast(intent);

			while (isRunning) {
				Arrays.fill(buffer, (byte) 0);

				LogPrint.debug("APNSConnector:start reading...");
				
				// Blocks until data arrives; close() on another thread makes it throw, and the
				// catch sees isRunning already false.
				int count = mInputStream.read(buffer);
				
				// End-of-stream ends the connection; short reads are buffered by the container.
				if (count == -1) {
					
					LogPrint.debug("APNSConnector:read -1 and break...");
					break;
				}
				
				LogPrint.debug(String.format("APNSConnector:read complete...(buffer count:%d)", count));

				// Only the first count bytes are passed on; the container keeps partial frames
				// between calls.
				dataContainer.putData(buffer, 0, count);
			}

		} catch (Exception e) {
			e.printStackTrace();
			
			// A false isRunning means close() asked for this exception, so the agent is neither
			// reset nor told.
			if(isRunning && mAgent != null) {
				mAgent.reset();
				mAgent.err(e);
			}
		}

		// Runs after a normal end, -1 or any exception, so the streams are closed before the agent
		// is told.
		close();
		if(!isLoginOut) {
			mAgent.onDisconnect();
		} else {
			LogPrint.debug("current account had been login out.");
			mAgent = null;
		}
	}
	
	/**
	 * Returns null for a null or empty array; bytes from start up to but not including end become
	 * two lowercase hex digits each, so 0x0A gives "0a".
	 */
	public static String bytesToHexString(byte[] src, int start, int end){
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = start; i < end; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
	

	public void connect() {
		// Setting the flag before starting the thread means at most one reader thread per running
		// cycle, and its loop sees true.
		if (!isRunning) {
			isRunning = true;
			new Thread(this).start();
		}
	}

	public boolean isConnected() {
		return mSocket != null && mSocket.isConnected();
	}

	public void close() {
		LogPrint.debug("close");
		isRunning = false;
		try {
			// Closing the socket first unblocks a read waiting in run(); an exception here is
			// logged and skips the closes after it.
			mSocket.close();
			mInputStream.close();
			mOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Nulled even on failure, so isConnected() reports false afterwards.
			mSocket = null;
		}
	}

	public void destroy(boolean isLoginOut) {
		
		this.isLoginOut = isLoginOut;
		
		LogPrint.debug("destroy");
		close();
	}

	protected void send(APNSMessage m) throws IOException {
		// No stream yet means connect has not completed on the reader thread.
		if (mOutputStream == null)
			throw new IOException();
		// Holding the stream lock keeps frames from concurrent callers from interleaving.
		synchronized (mOutputStream) {
			byte[] buff = m.pack();
			int length = buff.length;
			for (int i = 0; i < length;) {
				// The last slice takes what is left: 5000 bytes go out as 2048, 2048 and 904.
				int i1 = i + WRITE_LENGTH > length ? length - i : WRITE_LENGTH;
				mOutputStream.write(buff, i, i1);
				i += WRITE_LENGTH;
			}
			mOutputStream.flush();
		}
	}
	
	public static int bytesToInt(byte[] b, int offset) {
	    // Big-endian: bytes 00 00 01 02 at offset give 258; offset+3 must lie inside b.
	    return   b[offset+3] & 0xff |
	                   (b[offset+2] & 0xff) << 8 |
	                   (b[offset+1] & 0xff) << 16 |
	                   (b[offset] & 0xff) << 24;
	}

	/**
	 * Frame layout: byte 0 is 0x5, byte 1 cmd, byte 2 opt, byte 3 block count. Each of the count
	 * blocks is a big-endian payload length in 4 bytes, followed by the payload. Partial reads
	 * accumulate in baos until a frame is complete.
	 */
	class APNSDataContainer {
		
		/**
		 * The first payload starts here, after the 4-byte header and one 4-byte length.
		 */
		private static final int CONTENT_START_INDEX = 8;
		
		private byte cmd = 0;
		private byte opt = 0;
		private int pkgTotalNum = 0;
		private int pkgReadedNum = 0;
		private int pkgDataLen = 0;
		
		private ByteArrayOutputStream baos = new ByteArrayOutputStream();
		private String[] msgBlocks = null;

		/**
		 * Each call reparses everything buffered from the frame start, so an incomplete frame is
		 * simply tried again when more bytes arrive.
		 */
		public void putData(byte[] buffer, int offset, int length)
				throws IOException {
			
			LogPrint.debug("apns data container put data!");
			
			baos.write(buffer, offset, length);
			baos.flush();

			int dataSize = baos.size();
			if(dataSize >= 4) {
				byte[] tempBuffer = baos.toByteArray();
				// A bad start byte discards everything buffered, including any frames behind it.
				if(tempBuffer[0] != 0x5) {
					
					
					baos.reset();
					
					return;
				}
				
				cmd = tempBuffer[1];
				opt = tempBuffer[2];
				// Read as a signed byte, so a count of 0x80 or more is negative and takes the
				// no-block branch.
				pkgTotalNum = tempBuffer[3];
				if(pkgTotalNum > 0) {
					msgBlocks = new String[pkgTotalNum];
					// Each block is a 4-byte length and its payload; pkgLength ends the blocks read.
					int pkgLength = CONTENT_START_INDEX - 4;
					// Also stops when the next 4-byte length is not yet fully buffered.
					for(pkgReadedNum = 0; pkgReadedNum < pkgTotalNum && dataSize >= pkgLength + 4; pkgReadedNum++) {
						pkgDataLen = bytesToInt(tempBuffer, pkgLength);
						// Keeps pkgLength + 4 + pkgDataLen from overflowing int.
						if(pkgDataLen < 0 || pkgDataLen > Integer.MAX_VALUE - pkgLength - 4) {
							LogPrint.debug(TAG, "invalid package data length: " + pkgDataLen);
							baos.reset();
							return;
						}
						// The payload is incomplete; the blocks read so far are rebuilt on the
						// next call.
						if(dataSize < pkgLength + 4 + pkgDataLen) {
							break;
						}
						msgBlocks[pkgReadedNum] = new String(tempBuffer, pkgLength + 4, pkgDataLen);
						pkgLength += 4 + pkgDataLen;
					}
					// With header 05 01 00 01, length 00 00 00 03 and "abc", dataSize is 11 and
					// pkgLength ends at 4+4+3 = 11, so one block completes the message.
					if(pkgReadedNum == pkgTotalNum) {
						LogPrint.debug(TAG, "receive a message, pkg length is: " + pkgLength);

						APNSMessage apnsMsg = new APNSMessage(cmd, opt, msgBlocks);
						mAgent.onRecvMessage(apnsMsg);
						
						// Reset before recursing so the leftover bytes are parsed as a new frame
						// from index 0.
						baos.reset();
						if(dataSize > pkgLength) {
							LogPrint.debug(TAG, "There is data following the message! Remain data size: " + (dataSize - pkgLength));
							this.putData(tempBuffer, pkgLength, dataSize - pkgLength);
						}
					} else {
						LogPrint.debug(TAG, "receive data size can not make a message!");
					}
					
				} else {
					// A block count of zero or less is a bare 4-byte frame with no blocks.
					APNSMessage apnsMsg = new APNSMessage(cmd, opt, null);
					mAgent.onRecvMessage(apnsMsg);
					
					LogPrint.debug(TAG, "receive function message!");
					
					baos.reset();
					if(dataSize > 4) {
						LogPrint.debug(TAG, "There is data following the function message!");
						this.putData(tempBuffer, 4, dataSize - 4);
					}
				}
			}
		}
		
		/**
		 * Drops any partly received frame and the last parsed header and blocks.
		 */
		public void clear() {
			baos.reset();
			cmd = 0;
			opt = 0;
			msgBlocks = null;
			pkgDataLen = 0;
			pkgReadedNum = 0;
		}
	}

}
