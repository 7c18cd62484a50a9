/*
 * Declares a message processor whose process call can be preceded by a listener returning a
 * boolean and followed by one returning nothing.
 */
package com.quaviro.sled.apns.processor;

import com.quaviro.sled.model.MessageModel;

public interface ProcessInterface {
	public static interface BeforProcessListener{
		public boolean process(MessageModel bean);
	}
	public static interface FinishProcessListener{
		public void process(MessageModel bean);
	}
	public void setBeforProcessListener(BeforProcessListener listener);
	public void setFinishProcessListener(FinishProcessListener listener);

	public boolean process(MessageModel msgModel);
}
