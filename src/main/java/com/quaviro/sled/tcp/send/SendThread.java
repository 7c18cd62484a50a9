/*
 * Sends queued packages over an output stream and resends them until they are confirmed or run out
 * of tries. sendPackage only queues a package; every interval ms the run loop moves queued
 * packages into pkgList and writes those whose retry interval has passed. sendSuccess removes a
 * package and marks it done, while a package out of tries is dropped and marked failed. setOut
 * must be called before start, and any exception ends the loop and goes to onError.
 */
package com.quaviro.sled.tcp.send;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.util.HexUtil;
import com.quaviro.sled.util.LogPrint;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SendThread<T extends SendPackage> extends Thread {
	protected OutputStream out;
	protected boolean isRunning = true;
	protected long interval = 1000;
	protected Queue<T> addBufferQueue = new ConcurrentLinkedQueue<>();
	protected List<T> pkgList = new ArrayList<T>();

	public SendThread() {
		super(null, null, "SendThread");
	}

	public void stopRun(){
		isRunning = false;
	}

	public void setOut(OutputStream out){
		this.out = out;
	}

	@Override
	public void run() {
		super.run();
		try{
			while( isRunning ){
				doOnce();
				Thread.sleep(interval);
			}
		}catch (Exception e){
			e.printStackTrace();
			onError(e);
		}
	}

	protected void doOnce() throws Exception{
		synchronized (pkgList) {
			flush();
			if (pkgList.size() == 0) return;
			long timeNow = System.currentTimeMillis();
			final Iterator<T> iterator = pkgList.iterator();
			while (iterator.hasNext()){
				T sendPackage = iterator.next();
				if(sendPackage.getState() == SendPackage.State.Sending) {
					// lastTryTime starts at 0, so a new package is sent on its first pass. With
					// the defaults it is sent once, then found out of tries 15000 ms later and
					// marked failed.
					if (timeNow - sendPackage.lastTryTime > sendPackage.tryInterval) {
						if (sendPackage.getTryCount() < sendPackage.getMaxTryCount()) {
							outStreamWrite(sendPackage, timeNow);
						} else {
							iterator.remove();
							sendFail(sendPackage);
						}
					}
				}else{
					//消息状态标记为失败或成功就立即从队列中移除
					iterator.remove();
				}
			}
			out.flush();
		}
	}

	protected void flush(){
		synchronized (pkgList) {
			while (true) {
				T pkg = addBufferQueue.poll();
				if (pkg == null) break;
				// A package submitted again is moved to the end instead of being listed twice.
				if (pkgList.contains(pkg)) pkgList.remove(pkg);
				pkgList.add(pkg);
			}
		}
	}

	public void sendPackage(T pkg){
		synchronized (addBufferQueue) {
			addBufferQueue.offer(pkg);
		}
	}

	public void sendSuccess(T pkg){
		synchronized (pkgList) {
			pkgList.remove(pkg);
		}
		pkg.success();
	}

	protected void sendFail(T pkg){
		pkg.fail();
	}

	protected void outStreamWrite(T pkg, long doTime) throws Exception{
		pkg.lastTryTime = doTime;
		byte[] data = pkg.pack();
		out.write(data, 0, data.length);
		out.flush();
		pkg.setTryCount(pkg.getTryCount() + 1);
		pkg.setLastTryTime(doTime);
		if(ATCompileUtil.LOG_PRINT_ENABLED) {
			LogPrint.debug("TCP", "发送 -> " + HexUtil.bytes2HexString(data));
		}
	}

	protected void onError(Exception e) {}
}
