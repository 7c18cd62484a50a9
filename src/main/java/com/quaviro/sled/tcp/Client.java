/*
 * Runs a reconnecting TCP client on top of SendThread: the run loop connects while the state is
 * UnConnect and calls doOnce while Connected. A successful connect hands the output stream to the
 * sending side and starts a ReceiveThread whose packages and errors are forwarded back here. Any
 * error calls reconnect, which closes everything and sets UnConnect so the next pass reconnects.
 * Once stopRun sets Stop, no later state change is accepted and the loop closes the connection on
 * exit.
 */
package com.quaviro.sled.tcp;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.tcp.receive.ReceiveThread;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.tcp.send.SendThread;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;

/*
 * 消息包有发送次数上限，重连前会重置消息最大次数=原最大次数-已发送次数
 */
public class Client<T extends SendPackage> extends SendThread<T> {
	
	//消息发送次数每达到该值的倍数，就强制断开并重连
	protected int tryCountForReconnect = 2;
	/**
	 * The socket and both streams are closed and nulled together by actualClose.
	 */
	protected Socket socket;
	protected OutputStream out;
	protected InputStream in;

	protected String ip;
	protected int port;
	protected ReceiveThread receiveThread;
	/**
	 * Written by this loop and, through onError and reconnect, by the receive thread.
	 */
	protected State state = State.UnConnect;
	
	/**
	 * Read by doConnect to space out connect attempts.
	 */
	protected long lastConnectTime;
	
	public Client(String ip, int port) {
		LogPrint.debug("TCP", "socket client ip:" + ip + "; port:" + port);
		this.ip = ip;
		this.port = port;
	}
	
	public void reconnect(){
		try {
			actualClose();
			changeState(State.UnConnect);
    	} catch (Exception e) {
    		e.printStackTrace();
    		onError(e);
    	}
	}
	
	@Override
	public void stopRun() {
		changeState(State.Stop);
	}
	
	/**
	 * Each resource is nulled after it is closed, so a repeated call skips whatever is already
	 * closed.
	 */
	protected void actualClose() throws IOException {
		if (receiveThread != null) {
			receiveThread.stopRun();
			receiveThread = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
		if (in != null) {
			in.close();
			in = null;
		}
		if (out != null) {
			out.close();
			out = null;
		}
	}
	
    public void run(){
    	while (state != State.Stop) {
    		try {
    			if (state == State.UnConnect) {
    				actualClose();
    				doConnect();
    			} else if (state == State.Connected){
					doOnce();
				}
				// An exception skips this sleep; after a failed connect, the 8-second check in
				// doConnect keeps the following passes from reaching doConnectCore.
				Thread.sleep(interval);
			} catch (Exception e) {
				e.printStackTrace();
				onError(e);
			}
    	}
		try {
			actualClose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    protected void doConnect() throws Exception {
		// Returns without changing state when the last attempt was under 8000 ms ago or the
		// network is UNABLE, so the loop simply tries again.
		if(System.currentTimeMillis() - lastConnectTime >= 8000
				&& NetworkUtil.getNetworkState(BaseApplication.Instance) != NetworkUtil.NetworkState.UNABLE) {
			doConnectCore();
		}
	}
    
    protected void doConnectCore() throws Exception {
    	try{
    		lastConnectTime = System.currentTimeMillis();
    		flush();
    		LogPrint.debug("TCP", String.format("doConnect -> ip:%s , port:%s", ip, port));
    		changeState(State.Connecting);
    		socket = new Socket();
    		// Waits at most 10 seconds for the connection.
    		socket.connect(new InetSocketAddress(ip,port),10000);
			socket.setKeepAlive(true);
    		in = socket.getInputStream();
    		out = socket.getOutputStream();
    		setOut(out);
    		receiveThread = new ReceiveThread(Client.this, in){
    			@Override
    			protected void receivePackage(ReceivePackage pkg) {
    				super.receivePackage(pkg);
    				Client.this.receivePackage(pkg);
    			}
    			
    			@Override
    			protected void onError(Exception e) {
    				super.onError(e);
    				Client.this.onError(e);
    			}
    		};
    		receiveThread.start();
    		// Connected is set only after the receive thread has started.
    		changeState(State.Connected);
    	}catch (Exception ex) {
    		// Each queued package uses up one try, so tries 2 of max 3 becomes 3; a package
    		// already at its max is removed and passed to sendFail.
    		synchronized (pkgList) {
    			Iterator<T> it = pkgList.iterator();
				while (it.hasNext()) {
					T tmp = it.next();
					if (tmp.getTryCount() < tmp.getMaxTryCount()) {
						tmp.setTryCount(tmp.getTryCount() + 1);
					} else {
						it.remove();
						sendFail(tmp);
					}
				}
			}
    		changeState(State.UnConnect);
			// Rethrown so the run loop's catch calls onError, which reconnects.
			throw ex;
		}
	}
    
	protected void outStreamWrite(T sendPkg, long time) throws Exception{
		// With tryCountForReconnect 2, a package on its second try forces a reconnect; every
		// queued package is cut from max 5 and tries 2 to max 3 and tries 0, unless its max is
		// Integer.MAX_VALUE.
		if(sendPkg.getTryCount() > 0 && sendPkg.getTryCount() % tryCountForReconnect == 0){
			for (T pkg : pkgList) {
				if(pkg.getMaxTryCount() != Integer.MAX_VALUE)
					pkg.setMaxTryCount(pkg.getMaxTryCount() - pkg.getTryCount());
				pkg.setTryCount(0);
			}
			throw new Exception(String.format("package reTry over %s time", tryCountForReconnect));
		}else{
			super.outStreamWrite(sendPkg, time);		
		}
	};
    
    /**
     * Hook for subclasses; by default received packages are ignored.
     */
    protected void receivePackage(ReceivePackage pkg) {}
	
	protected void onError(Exception e) {
		reconnect();
	};
    
    protected void changeState(State state) {
    	// Once Stop is set it is never replaced, so a reconnect arriving after stopRun cannot
    	// restart the loop.
    	if(this.state != State.Stop){
    		LogPrint.debug("TCP", "Client change state -> " + state);
    		this.state = state;
    	}
	}
    
    public State getClientState() {
		return state;
	}
    
    public enum State{
    	UnConnect,
    	Connecting,
    	Connected,
    	Stop,
    }
}
