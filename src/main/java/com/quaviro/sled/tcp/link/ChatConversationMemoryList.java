package com.quaviro.sled.tcp.link;

import com.quaviro.sled.model.DChatConversationModel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The conversations kept in memory by ChatConversationManager. The push thread adds to it while
 * the message centre reads it, so iteration works on a snapshot.
 */
public class ChatConversationMemoryList extends CopyOnWriteArrayList<DChatConversationModel> {

	/**
	 * Pinned first (newest pin first), then newest last message first: DChatConversationModel's
	 * natural order.
	 */
	public void sort() {
		sort(null);
	}
}
