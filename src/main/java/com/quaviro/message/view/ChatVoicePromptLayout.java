/*
 * Shows one of three prompt panels for a voice recording (recording, cancelled or failed) and
 * passes the live voice level to the mic wave. Each state method hides the other two panels and
 * sets the shared content text.
 */
package com.quaviro.message.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.ui.ChatMicWave;

public class ChatVoicePromptLayout extends FrameLayout {
    protected View promptLayoutRecording;
    protected TextView promptRecordContent;
    protected ChatMicWave chatMicWave;
    protected View promptLayoutRecordFailed;
    protected View promptLayoutRecordCancel;
    public ChatVoicePromptLayout(Context context) {
        super(context);
        initialize();
    }

    public ChatVoicePromptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ChatVoicePromptLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    protected void initialize () {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflates the layout into this view, so the lookups below find its children. Every state
        // method depends on those ids being present.
        layoutInflater.inflate(R.layout.chat_voice_prompt_layout, this);
        promptLayoutRecording = findViewById(R.id.chat_prompt_layout_recording);
        promptLayoutRecordFailed = findViewById(R.id.chat_prompt_layout_record_failed);
        promptLayoutRecordCancel = findViewById(R.id.chat_prompt_layout_record_cancel);
        promptRecordContent = (TextView) findViewById(R.id.chat_prompt_record_content);
        chatMicWave = (ChatMicWave) findViewById(R.id.chat_mic_wave);
    }

    public void recordeError(String error) {
        // The text background is left as the previous state set it.
        promptRecordContent.setText(error);
        promptLayoutRecording.setVisibility(View.GONE);
        promptLayoutRecordCancel.setVisibility(View.GONE);
        promptLayoutRecordFailed.setVisibility(View.VISIBLE);
    }

    public void recordeCancel() {
        promptRecordContent.setText(R.string.msgctr_chat_release_finger_to_cancel_msg);
        // Only the cancel state sets this background; recordeBegin and recording clear it again by
        // passing null.
        promptRecordContent.setBackgroundResource(R.drawable.chat_recorder_prompt_content_bg);
        promptLayoutRecording.setVisibility(View.GONE);
        promptLayoutRecordFailed.setVisibility(View.GONE);
        promptLayoutRecordCancel.setVisibility(View.VISIBLE);
    }
    public void recordeBegin() {
        promptRecordContent.setText(R.string.msgctr_chat_finger_scroll_up_to_cancel_msg);
        promptRecordContent.setBackgroundDrawable(null);
        promptLayoutRecordCancel.setVisibility(View.GONE);
        promptLayoutRecordFailed.setVisibility(View.GONE);
        promptLayoutRecording.setVisibility(View.VISIBLE);
    }
    /**
     * Sets the same text, background and panels as recordeBegin.
     */
    public void recording() {
        promptRecordContent.setText(R.string.msgctr_chat_finger_scroll_up_to_cancel_msg);
        promptRecordContent.setBackgroundDrawable(null);
        promptLayoutRecordCancel.setVisibility(View.GONE);
        promptLayoutRecordFailed.setVisibility(View.GONE);
        promptLayoutRecording.setVisibility(View.VISIBLE);
    }
    public void setWave(float mVoiceValue) {
        // Passes the level to ChatMicWave.setWave without changing it.
        chatMicWave.setWave(mVoiceValue);
    }
}
