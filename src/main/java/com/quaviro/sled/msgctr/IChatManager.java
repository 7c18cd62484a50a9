/*
 * Declares what a chat screen's controller offers to the rest of the message code: the identity
 * and type of the conversation partner, building, saving and sending messages, paging history from
 * local storage or the network, per-message actions such as resend, forward, download and voice
 * playback, progress queries for transfers, and scheduling work on the UI thread.
 */
package com.quaviro.sled.msgctr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import com.quaviro.sled.model.MessageModel;

public interface IChatManager {
    Context getContext();
    Activity getActivityInstance();
    String getTalkWithId();
    String getTalkWithName();
    String getTalkWithCompany();
    int getTalkTargetType();
    MessageModel generateMsg(String content, int msgType);
    void saveToDisk(MessageModel message);
    void sendMessage(final MessageModel message);
    void saveAndSendMessage(final MessageModel message);
    /**
     * Both history loads report their results through NewChatManager.OnLoadMessagesListener; the
     * network variant also receives the first visible item position of the list.
     */
    void loadLocalHistoryMsgs(String msgId, final long timestamp, final NewChatManager.OnLoadMessagesListener listener);
    void loadNetworkHistoryMsgs(String msgId, final int firstVisibleItem, final long timestamp, final NewChatManager.OnLoadMessagesListener listener);
    void resendMessage(MessageModel message);
    void deleteMessage(MessageModel message);
    void forwardMessage(MessageModel message);
    void downloadMessage(MessageModel message);
    void copyMessage(MessageModel message);
    void playVoice(MessageModel message);
    void isPlayingVoice(MessageModel message);
    void startActivity();
    void startActivity(final Intent intent);
    void startActivityForResult();
    int getMessageLoadingProgress(MessageModel message);
    /**
     * The same-named methods of NewChatDiskFileLoader return a running task's last percent, or -1
     * when no task exists for the message.
     */
    int isMessageLoading(MessageModel message);
    int isMessageUploading(MessageModel message);
    int isMessageDownloading(MessageModel message);
    void runOnUiThread(Runnable runnable);
    void runOnUiThread(Runnable runnable, long delayMillis);
    void showTxtFullScreen(SpannableStringBuilder content);
}
