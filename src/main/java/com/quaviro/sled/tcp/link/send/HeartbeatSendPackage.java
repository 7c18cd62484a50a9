package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.send.SendPackage;

/**
 * Heartbeat; the retry interval equals the heartbeat interval, with at most 2 tries.
 */
public class HeartbeatSendPackage extends SendPackage {
    protected long sendHeartbeatInterval;
    public HeartbeatSendPackage(long i){
        super((byte)(0x6), (byte)0x0);
        sendHeartbeatInterval = i;
        this.setTryInterval(sendHeartbeatInterval);
        this.setMaxTryCount(2);
    }

    @Override
    public void reset(){
        state = SendPackage.State.Sending;
        this.setTryCount(0);
        this.setMaxTryCount(2);
        this.setTryInterval(sendHeartbeatInterval);
    }

    @Override
    protected void fail(){
        super.fail();
    }
}
