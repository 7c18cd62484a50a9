/*
 * Singleton that passes outgoing messages to APNSService as a start command with action
 * ACTION_APNS_SEND_MSG. Image, file, video and voice messages without a disk id are sent to
 * NewChatDiskFileLoader for upload instead.
 */
package com.quaviro.sled.apns;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatDiskFileLoader;
import com.quaviro.sled.util.LogPrint;

public class APNSManager {

    private Context mContext;
    
    private static APNSManager instance;
    
    private APNSManager(Context context) {
    	
        this.mContext = context;
    }
    
    /**
     * Keeps the first context it is given; later calls get the same instance whatever context they
     * pass.
     */
    public static APNSManager getInstance(Context context) {
    	if (instance == null) {
    		instance = new APNSManager(context);
    	}
    	return instance;
    }

    public void sendMessage(MessageModel msg) {
    	sendMessage(msg, null);
    }
    
    /**
     * A null msg does nothing; listener may be null.
     */
    public void sendMessage(MessageModel msg, NewChatDiskFileLoader.OnFileLoaderListener listener) {

        if(msg != null) {
        	
        	// Attachment types must be uploaded to disk before the message is sent
        	switch (msg.getMsgType()) {
			case BaseMessageModel.MSG_TYPE_IMAGE:
			case BaseMessageModel.MSG_TYPE_FILE:
			case BaseMessageModel.MSG_TYPE_VIDEO:
			case BaseMessageModel.MSG_TYPE_VOICE:{
				String diskUrl = msg.getDiskId();
				// A null or empty disk id returns early without starting the service.
				if(diskUrl == null || diskUrl.equals("")) {
					LogPrint.debug("disk id 为空，先上传文件再发送消息");
					
					NewChatDiskFileLoader.getInstance().uploadFile(msg, listener);
					
					return;
				}
				
				break;
			}
			}
        	
        	LogPrint.debug("send message: " + msg);
        	Intent intent = new Intent(CommonStatic.ACTION_APNS_SEND_MSG);
        	// Limits the intent to this app's own package.
        	intent.setPackage(BaseApplication.Instance.getPackageName());
            intent.putExtra("msg", msg);
            mContext.startService(intent);
            
            // Called once the intent is handed off, not when the server replies, with an empty
            // string and false.
            if(listener != null) {
            	listener.loadSuccess(msg, "", false);
            }
        }
    }
}
