package com.quaviro.sled.apns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One frame of the legacy push agents: command, option and text blocks. On the wire it is 0x05,
 * cmd, opt, block count, then each block as a big-endian int32 length and its bytes, the layout
 * APNSConnector's reader takes apart.
 */
public class APNSMessage {
	private byte cmd;
	private byte opt;
	private String[] blocks;

	public APNSMessage(byte cmd, byte opt, String[] blocks) {
		this.cmd = cmd;
		this.opt = opt;
		this.blocks = blocks;
	}

	public byte cmd() {
		return cmd;
	}

	public String[] blocks() {
		return blocks;
	}

	public byte[] pack() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x05);
		out.write(cmd);
		out.write(opt);
		int count = blocks == null ? 0 : blocks.length;
		out.write(count);
		for (int i = 0; i < count; i++) {
			byte[] data = blocks[i] == null ? new byte[0] : blocks[i].getBytes();
			int len = data.length;
			out.write(new byte[]{(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
			out.write(data);
		}
		return out.toByteArray();
	}
}
