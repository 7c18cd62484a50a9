/*
 * Reads the socket stream on its own thread and turns the bytes into ReceivePackage objects. Bytes
 * are appended to a buffer, and receive cycles through ReadStart, ReadData and ReadEnd: it parses
 * the header, hands the rest to the current package, then passes the finished package to
 * receivePackage. End of stream or any read failure stops the loop and goes to onError.
 */
package com.quaviro.sled.tcp.receive;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.tcp.Client;
import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.util.LogPrint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReceiveThread extends Thread{
	public enum State{
		ReadStart,
		ReadData,
		ReadEnd
	}
	protected ReceivePackage currentPkg;
	protected Client client;
	protected InputStream in;
	protected boolean isRunning = true;
	protected State state = State.ReadStart;
	protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ReceiveThread(Client client, InputStream in) {
		super(null, null, "ReceiveThread");
		this.client = client;
		this.in = in;
	}

	public void stopRun(){
		isRunning = false;
	}

	@Override
	public void run() {
		super.run();
		try{
			// This local array shadows the buffer field, and each read passes on only the count
			// bytes it filled.
			byte[] buffer = new byte[512];
			while( isRunning ){
				int count = in.read(buffer, 0, buffer.length);
				if(count == -1){
					throw new Exception("socket InputStream read -1.");
				}else {
					receive(buffer, 0, count);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			onError(e);
		}
	}

	public void receive(byte[] data, int offset, int len) throws IOException {
		buffer.write(data, offset, len);
		buffer.flush();
		byte[] tmpBuffer = buffer.toByteArray();
		int point = 0;
		// Header parsing waits for 4 bytes even when the optional leading 0x05 marker is absent,
		// in which case only 3 are parsed.
		if(state == State.ReadStart && (tmpBuffer.length - point) >= 4){
			if(tmpBuffer[point] == 0x05) {
				point ++;
			}
			byte cmd = tmpBuffer[point]; point ++;
			byte opt = tmpBuffer[point]; point ++;
			byte dataCount = tmpBuffer[point]; point ++;
			currentPkg = new ReceivePackage(cmd, opt);
			// A package with no segments is complete right after its header.
			if(dataCount == 0){
				currentPkg.setState(ReceivePackage.ReceiveState.End);
				state = State.ReadEnd;
			}else{
				DataContent[] dataContents = new DataContent[dataCount];
				currentPkg.setDataContents(dataContents);
				state = State.ReadData;
			}
		}
		if(state == State.ReadData){
			byte[] pkgData = new byte[tmpBuffer.length - point];
			System.arraycopy(tmpBuffer, point, pkgData, 0, pkgData.length);
			point += currentPkg.receive(pkgData);
			if(currentPkg.isFinish()){
				state = State.ReadEnd;
			}
		}
		if(state == State.ReadEnd){
			if(currentPkg.isFinish()){
				receivePackage(currentPkg);
				currentPkg = null;
			}
			state = State.ReadStart;
		}
		// When anything was consumed, the buffer is cleared and the leftover is fed back in, which
		// can start the next package from the same read. When nothing was consumed, the bytes stay
		// buffered until more arrive.
		if(point > 0) {
			buffer.reset();
			int residueLen = tmpBuffer.length - point;
			if (residueLen > 0) {
				receive(tmpBuffer, point, residueLen);
			}
		}
	}

	protected void receivePackage(ReceivePackage pkg){
		if(ATCompileUtil.LOG_PRINT_ENABLED) {
			String data = null;
			try{
				if(pkg.getDataCount() > 0)
					data = new String(pkg.getDataContents()[0].getData());
				String log = String.format("接收 -> cmd:%s,opt:%s,data:%s", pkg.getCommandCode(), pkg.getOperateCode(), data);
				LogPrint.debug("TCP", log);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	protected void onError(Exception e) {}
}
