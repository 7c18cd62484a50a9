/*
 * Owns one TCP connection to the push server. doConnect starts a thread that connects, notifies
 * the agent, reads the socket and passes the bytes to APNSDataContainer, which cuts them into
 * APNSMessage packets for NewApnsAgent.dealRecvOneMessage. The static flags hasRunning and
 * connecting and a static last-connect time are shared by every instance, so only one connection
 * is open or being attempted at a time. send writes packed messages in chunks. End of stream or a
 * write failure reports connectorDisconnect, and through it destroySocket clears hasRunning.
 */
package com.quaviro.sled.apns;

import android.content.Intent;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.setting.ServerSetting;
import com.quaviro.sled.util.LogPrint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class NewApnsConnector implements Runnable {
	private static final String TAG = "APNSDataContainer";
	private static final int READ_BUFFER_LENGTH = 5 * 1024;// 读数据包的最大值
	private static final int WRITE_BUFFER_LENGTH = 2 * 1024;// 写数据包的最大值
	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private boolean isRunning = false;
	/**
	 * Static, so a new connector sees an older one still connected; set after a successful connect
	 * and cleared only in destroySocket.
	 */
	public static AtomicBoolean hasRunning = new AtomicBoolean();
	private static final AtomicBoolean connecting = new AtomicBoolean();
	private NewApnsAgent mApnsAgent;
	/**
	 * Shared by all instances; an attempt within 5 s of the previous one is dropped.
	 */
	static long lastConnectTime = 0;

	public NewApnsConnector(NewApnsAgent agent) {
		mApnsAgent = agent;

		isRunning = true;
	}

	public void doConnect() {
		// compareAndSet claims the connecting flag, so two calls at the same moment start only one
		// thread; run releases the flag on every exit path.
		if (hasRunning.get() || !connecting.compareAndSet(false, true)) {
			LogPrint.debug("已经存在连接。。。");
			return;
		} else {
			new Thread(this).start();
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[READ_BUFFER_LENGTH];
		APNSDataContainer dataContainer = new APNSDataContainer();
		try {
			// 距离上次连接不足5秒则放弃本次连接
			if (System.currentTimeMillis() - lastConnectTime < 5 * 1000) {
				// A dropped attempt returns without a disconnect callback to the agent, so a retry
				// needs a later doConnect.
				connecting.set(false);
				return;
			}
			lastConnectTime = System.currentTimeMillis();
			// 建立socket连接
			String host = ServerSetting.BPNSServerIP;
			int port = ServerSetting.BPNSServerPort;
			LogPrint.debug("APNSConnector:connecting to Host: " + host
					+ "; Port:" + String.valueOf(port));

			// 设置连接的等待时间(20s)
			mSocket = new Socket();
			// Waits up to 20 s; a failure goes to the catch and ends as a disconnect.
			mSocket.connect(new InetSocketAddress(host, port), 20000);
			mSocket.setKeepAlive(true);

			// 获取socket连接的输入输出流
			mInputStream = mSocket.getInputStream();
			mOutputStream = mSocket.getOutputStream();

			// 连接socket成功 更新 hasRunning 值
			hasRunning.set(true);
			connecting.set(false);

			// 通知开始接收离线消息
			Intent intent = new Intent(CommonStatic.ACTION_START_RECEIVE_OFF_LINE_MSG);
			BaseApplication.Instance.sendOrderedBroadcast(intent, null);
			// A synthetic cmd 1 passed through the agent's dispatcher sends the verification
			// packet right after connecting.
			if (mApnsAgent != null) {
				mApnsAgent.connectSuccess();
				// 通知服务器验证ID
				mApnsAgent.dealRecvOneMessage(new APNSMessage(
						(byte) 1, (byte) 0, null));
			}

			while (isRunning) {
				Arrays.fill(buffer, (byte)0);
				LogPrint.debug("APNSConnector:start reading...");
				int count = mInputStream.read(buffer);

				// read returns -1 at end of stream; 0 is also treated as a closed connection.
				if (count == -1 || count == 0) {
					LogPrint.debug("APNSConnector:read -1 and break...");
					break;
				}
				LogPrint.debug(String.format(
						"APNSConnector:read complete...(buffer count:%d)",
						count));
				dataContainer.putData(buffer, 0, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any partial packet is discarded, so parsing on the next connection starts fresh.
		dataContainer.clear();
		connecting.set(false);
		
		if (mApnsAgent != null) {
			mApnsAgent.connectorDisconnect();
		}
	}

	/**
	 * Synchronized so that packets from the resend thread and the reader thread do not interleave.
	 * Writes in 2048-byte slices, where end is a count: a 5000-byte packet goes out as 2048 at 0,
	 * 2048 at 2048, then 904 at 4096.
	 */
	protected synchronized void send(APNSMessage m) {
		if (mOutputStream != null) {
			int forIndex = 0, end = 0;
			try {
				byte[] buff = m.pack();
				final int length = buff.length;
				for (int i = 0; i < length; i += WRITE_BUFFER_LENGTH) {
					forIndex = i;
					end = forIndex + WRITE_BUFFER_LENGTH;
					if (end > length) {
						end = length - forIndex;
					} else {
						end = WRITE_BUFFER_LENGTH;
					}

					mOutputStream.write(buff, forIndex, end);
				}
				mOutputStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed write stops the read loop and reports the disconnect at once.
				isRunning = false;
				
				if (mApnsAgent != null) {
					mApnsAgent.connectorDisconnect();
				}
			}
		}
	}

	/**
	 * 销毁socket连接
	 */
	public void destroySocket() {
		LogPrint.debug("destroySocket");
		isRunning = false;
		try {
			// If closing the socket throws, the stream closes are skipped, but finally still
			// clears mSocket and hasRunning so that doConnect can open a new connection.
			mSocket.close();
			mInputStream.close();
			mOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mSocket = null;
			hasRunning.set(false);
		}
	}
	
	/**
	 * Collects raw bytes until a whole packet is present. Layout: byte 0 is the start marker 5,
	 * then cmd, opt and block count, then for each block a 4-byte big-endian length and that many
	 * bytes.
	 */
	class APNSDataContainer {
		private static final int CONTENT_START_INDEX = 8;// 数据开始索引(有效数据的起始位置)
		private byte cmd = 0;
		private byte opt = 0;
		private int pkgTotalNum = 0;
		private int pkgReadedNum = 0;
		private int pkgDataLen = 0;
		private ByteArrayOutputStream baos = new ByteArrayOutputStream();
		private String[] msgBlocks = null;

		public APNSDataContainer() {

		}

		/**
		 * Parses the whole buffer again on each call. Example: bytes 5,3,0,1,0,0,0,2,'h','i' give
		 * cmd 3 and one block of length 2 at offsets 8–9; pkgLength ends at 10, the message is
		 * dispatched, the buffer is reset, and any bytes past 10 are fed back recursively. With
		 * only 9 bytes present the loop breaks, pkgReadedNum stays below the count, and the bytes
		 * wait for the next read.
		 */
		public void putData(byte[] buffer, int offset, int byteCount)
				throws IOException {
			LogPrint.debug(TAG, "把数据放入容器中");
			baos.write(buffer, offset, byteCount);
			baos.flush();

			// 数据头信息
			int currContainerSize = baos.size();
			// Fewer than 4 bytes wait for more data.
			if (currContainerSize >= 4) { // 数据的描述信息
				byte[] tempBuffer = baos.toByteArray();
				if (tempBuffer[0] == 5) {// 判断第一个字节是否等于起始标志5,后面三个字节是cmd，opt，包数。
					cmd = tempBuffer[1];
					opt = tempBuffer[2];
					// The count is a signed byte, so values above 127 become negative and take the
					// no-block branch.
					pkgTotalNum = tempBuffer[3];

					if (pkgTotalNum > 0) {
						msgBlocks = new String[pkgTotalNum];

						LogPrint.debug(TAG, "接收到的数据的长度: "
								+ currContainerSize);

						// 每个数据段是4个字节的数据长度加上数据，pkgLength是已读完的数据段的结束位置
						int pkgLength = CONTENT_START_INDEX - 4;
						for (pkgReadedNum = 0; pkgReadedNum < pkgTotalNum
								&& currContainerSize >= pkgLength + 4; pkgReadedNum++) {
							// 读取4个字节的数据长度
							pkgDataLen = bytesToInt(tempBuffer, pkgLength);
							// A negative length, or one that would overflow, discards every
							// buffered byte and throws, which ends the connector's read loop.
							if (pkgDataLen < 0
									|| pkgDataLen > Integer.MAX_VALUE - pkgLength - 4) {
								baos.reset();
								throw new IOException("invalid package length: " + pkgDataLen);
							}
							if (currContainerSize < pkgLength + 4 + pkgDataLen) {
								break;
							}
							msgBlocks[pkgReadedNum] = new String(tempBuffer,
									pkgLength + 4, pkgDataLen);
							LogPrint.debug("raw:" + msgBlocks[pkgReadedNum]);
							pkgLength += 4 + pkgDataLen;
						}

						LogPrint.debug(
								TAG,
								String.format(
										"接收到一条消息，当前的容器数据的大小为%d;该包长度%d",
										currContainerSize, pkgLength));

						// 包数据正常接收完毕
						if (pkgReadedNum == pkgTotalNum) {
							APNSMessage apnsMsg = new APNSMessage(cmd, opt,
									msgBlocks);

							if (mApnsAgent != null) {
								mApnsAgent.dealRecvOneMessage(apnsMsg);
							}

							baos.reset();

							// 粘包，递归解析后续的内容
							if (currContainerSize > pkgLength) {
								LogPrint.debug(TAG,
										"并且还有数据(粘包情况)，剩余的数据大小为: "
												+ (currContainerSize - pkgLength));
								putData(tempBuffer, pkgLength,
										currContainerSize - pkgLength);
							}
						}
					} else {
						// A block count of 0 marks a 4-byte command packet; bytes after its header
						// are parsed again as the next packet.
						APNSMessage apnsMsg = new APNSMessage(cmd, opt, null);
						if (mApnsAgent != null) {
							mApnsAgent.dealRecvOneMessage(apnsMsg);
						}
						LogPrint.debug(TAG, "接收到一条功能消息");
						baos.reset();
						if (currContainerSize > 4) {
							LogPrint.debug(TAG, "并且还有数据(粘包情况),把剩下的内容放回容器");
							putData(tempBuffer, 4, currContainerSize - 4);
						}
					}
				}
				else {
					// A first byte other than 5 drops everything buffered, including any valid
					// packet that follows.
					baos.reset();
				}
			}
		}

		/**
		 * 清空容器
		 */
		public void clear() {
			// pkgTotalNum is not reset here, but putData reads it again from each header.
			baos.reset();

			cmd = 0;
			opt = 0;
			msgBlocks = null;
			pkgDataLen = 0;
			pkgReadedNum = 0;
		}
	}
	
	/**
	 * Only logs; the agent's cmd 16 handler calls the service's method of this name, not this one.
	 */
	public void clearUnrepHeartBeatCount() {
		LogPrint.debug("clearUnrepHeartBeatCount");
	}

	////// 公用的方法 //////
	/**
	 * 字节数组(大端)从offset开始的4个字节转为整形
	 */
	public static int bytesToInt(byte[] b, int offset) {
		// Example: bytes 0,0,1,2 give 258; masking each byte with 0xff keeps sign extension out of
		// the result.
		return (b[offset + 3] & 0xff) | (b[offset + 2] & 0xff) << 8
				| (b[offset + 1] & 0xff) << 16 | (b[offset] & 0xff) << 24;
	}

	/**
	 * end is exclusive; each byte becomes two lowercase hex digits, with a leading 0 where needed,
	 * so 10 gives 0a; returns null for a null or empty array.
	 */
	public static String bytesToHexString(byte[] src, int start, int end) {
		StringBuilder stringBuilder = new StringBuilder("");
		String s = null;
		if (src != null && src.length > 0) {
			for (int i = start; i < end; i++) {
				int v = src[i] & 0xFF;
				String hv = Integer.toHexString(v);
				if (hv.length() < 2) {
					stringBuilder.append(0);
				}
				stringBuilder.append(hv);
			}
			s = stringBuilder.toString();
		}
		return s;
	}
}
