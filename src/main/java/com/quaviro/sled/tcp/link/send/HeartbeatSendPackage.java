/*
 * Heartbeat packet with an empty option byte, a retry interval equal to the heartbeat interval and
 * at most two tries.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;

public class HeartbeatSendPackage extends SendPackage {
    protected long sendHeartbeatInterval;
    public HeartbeatSendPackage(long i){
        super(MessageClient.CMD_HEART_BEAT, MessageClient.OPT_EMPTY);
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
