/*
 * Voice message content whose audio file comes from the base file logic. It has a lazily resolved
 * status and a playback flag.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.AudioUtil;

import java.io.File;

public class VoiceMessageContent extends FileStorageMessageContent {

    public static enum VoiceStatus {
        INIT,
        OK,
        FAIL
    }

    protected VoiceStatus voiceStatus = VoiceStatus.INIT;
    /**
     * Not exposed, so playback state lives only on this instance and is not part of the JSON
     * content.
     */
    protected boolean isPlaying;

    /**
     * The only constructor, which takes an entity. It is the constructor the factory's reflective
     * lookup calls.
     */
    public VoiceMessageContent(DMessageModel msgEntity) {
        super(msgEntity);
    }

    public int getDuration() {
        File file = getFile();
        // Duration is read from the file on every call and is never stored.
        return AudioUtil.getAudioDuration(BaseApplication.Instance, file.getAbsolutePath());
    }

    @Override
    public String getBrief() {
        return "[语音]";
    }

    public VoiceStatus getVoiceStatus() {
        // Only INIT is re-checked, becoming OK once the file exists. Other states stay until
        // setVoiceStatus changes them.
        if (voiceStatus == VoiceStatus.INIT && getFile().exists()) {
            voiceStatus = VoiceStatus.OK;
        }
        return voiceStatus;
    }

    public void setVoiceStatus(VoiceStatus voiceStatus) {
        this.voiceStatus = voiceStatus;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(boolean playing) {
        isPlaying = playing;
    }
}
