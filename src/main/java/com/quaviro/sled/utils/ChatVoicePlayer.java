/*
 * Plays one voice clip at a time and moves it between loudspeaker and earpiece using the proximity
 * sensor. playVoice ends the previous clip's listener, registers the sensor and starts on the
 * speaker. Later near or far readings restart the clip from the start in the other audio mode and
 * send a local broadcast. Completion, stopVoice and a new clip each unregister the sensor and
 * report the path to the current listener. The requests counter ties a delayed earpiece start to
 * the latest request. getAudioDuration measures files in whole seconds with its own player.
 */
package com.quaviro.sled.utils;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method.Action1;

import java.io.File;

public class ChatVoicePlayer implements SensorEventListener, OnCompletionListener {
    public static final int STYLE_EAR = 0;
    public static final int STYLE_SPEAKERPHONE = 1;
    public static final String ACTION_VOICE_SPEAKERPHONE = AppGlobal.packageName + ".ACTION_VOICE_SPEAKERPHONE";
    public static final String ACTION_VOICE_EAR = AppGlobal.packageName + ".ACTION_VOICE_EAR";

    private String lastPath;
    /**
     * Static, so one pending listener exists per process. playVoice reports to the old listener
     * before replacing it.
     */
    private static OnVoicePlayCompleteListener lastCompleteListener;
    private Context mContext;
    private SensorManager sensorMgr;
    private AudioManager audioMgr;
    private MediaPlayer mVoicePlayer;
    private Sensor sensor;
    private boolean isRegistSensor = false;
    protected int mode = STYLE_SPEAKERPHONE;
    private static ChatVoicePlayer instance;
    /**
     * The first sensor reading after each registration is dropped, so only later changes switch
     * the mode.
     */
    private boolean isFirstRegist = true;
    /**
     * A separate player for measuring, so getAudioDuration does not reset a clip that is playing.
     */
    private static MediaPlayer mVoiceDurationMeasurer;
    /** Counts starts and stops, so an earpiece start still waiting knows a later one came first. */
    private volatile int requests;

    private ChatVoicePlayer(Context context) {
        mContext = context;
        sensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public static ChatVoicePlayer getInstance(Context context) {
        if (instance == null) {
            instance = new ChatVoicePlayer(context);
        }
        return instance;
    }

    public MediaPlayer getVoicePlayer() {
        if (mVoicePlayer == null) {
            mVoicePlayer = new MediaPlayer();
        }
        return mVoicePlayer;
    }
    /**
     * This is the only place that sets STREAM_MUSIC, and it does so only when it creates the
     * player. A player created by getVoicePlayer keeps its default stream.
     */
    public void playVoice(String fileLocalPath, OnVoicePlayCompleteListener listener) throws Exception {
        if(mVoicePlayer == null){
            mVoicePlayer = new MediaPlayer();
            mVoicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        if (fileLocalPath == null) {
            LogPrint.error("error param");
            throw new Exception("fileLocalPath is null");
        }

        // The previous clip's listener is told its path ended before the new listener replaces it.
        if (lastCompleteListener != null) {
            lastCompleteListener.voicePlayComplete(lastPath);
        }
        lastCompleteListener = listener;

        lastPath = fileLocalPath;

        // Unregistering first keeps the listener from being registered twice.
        if (isRegistSensor) {
            sensorMgr.unregisterListener(this);
            isRegistSensor = false;
        }
        isFirstRegist = true;
        // registerListener returns false when it cannot register, and the flag then stays false.
        isRegistSensor = sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        // Each clip starts on the speaker, so the mode starts there too and the ear can switch it.
        mode = STYLE_SPEAKERPHONE;
        startPlayer(true);
    }

    public void stopVoice() {
        requests++;
        if (mVoicePlayer != null) {
            mVoicePlayer.stop();
        }
        if (lastCompleteListener != null) {
            lastCompleteListener.voicePlayComplete(lastPath);
            lastCompleteListener = null;
        }
        if (isRegistSensor) {
            sensorMgr.unregisterListener(this);
            isRegistSensor = false;
        }
        audioMgr.setMode(AudioManager.MODE_NORMAL);
    }

    private void startPlayer(boolean isSpeakerphoneOn) throws Exception {

        int streamMusic = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        LogPrint.debug("streamMusic:" + streamMusic);
        // A muted music stream is raised to its maximum before playing: a maximum of 15 gives 15.
        if(audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) == 0){
            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*1,AudioManager.FLAG_PLAY_SOUND);
        }
        // Each start takes a new number, and stopVoice also increments the counter. An earpiece
        // start made as 3 that wakes after a speaker switch has made 4 sees 3 != 4 and returns
        // without playing.
        final int request = ++requests;
        final Action1<Long> action = new Action1<Long>() {
            @Override
            public void invoke(Long delayMs) {
                try {
                    // 播放语音文件
                    mVoicePlayer.reset();
                    if(delayMs > 0){
                        Thread.sleep(delayMs);
                        // A stop, a switch back to the speaker or another clip during the wait
                        // leaves the player to that later request.
                        if(request != requests) return;
                    }
                    // lastPath is read when playback begins, so a clip started during the wait is
                    // the one played.
                    mVoicePlayer.setDataSource(lastPath);
                    mVoicePlayer.prepare();
                    mVoicePlayer.start();
                    mVoicePlayer.setOnCompletionListener(ChatVoicePlayer.this);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        if (isSpeakerphoneOn) {
            audioMgr.setMode(AudioManager.MODE_NORMAL);
            // The speaker path plays synchronously on the caller's thread with no delay.
            action.invoke(0l);
        } else {
            // The earpiece path switches to in-call mode and plays after 2000 ms on a new thread.
            audioMgr.setMode(AudioManager.MODE_IN_CALL);
            new Thread(){
                @Override
                public void run() {
                    action.invoke(2000l);
                }
            }.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogPrint.mark();
        if (isRegistSensor) {
            sensorMgr.unregisterListener(this);
            isRegistSensor = false;
        }
        if (lastCompleteListener != null) {
            lastCompleteListener.voicePlayComplete(lastPath);
            lastCompleteListener = null;
        }
        audioMgr.setMode(AudioManager.MODE_NORMAL);
        // Clearing lastPath means a later stopVoice reports null to a listener.
        lastPath = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
            return;
        }
        if (isFirstRegist) {
            isFirstRegist = false;
            return;
        }
        float distance = event.values[0];
        LogPrint.debug("max: " + sensor.getMaximumRange() + "; distance: " + distance);
        try {
            // A reading below the sensor's maximum range counts as near.
            if(distance < sensor.getMaximumRange()){
                // The mode checks make repeated near or far readings do nothing until the state
                // actually changes.
                if(mode == STYLE_SPEAKERPHONE ){
                    mode = STYLE_EAR;
                    startPlayer(false);
                    Intent intent = new Intent(ACTION_VOICE_EAR);
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                }
            } else{
                if(mode == STYLE_EAR){
                    mode = STYLE_SPEAKERPHONE;
                    startPlayer(true);
                    Intent intent = new Intent(ACTION_VOICE_SPEAKERPHONE);
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public static int getAudioDuration(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                if (mVoiceDurationMeasurer == null) {
                    mVoiceDurationMeasurer = new MediaPlayer();
                }
                mVoiceDurationMeasurer.reset();
                mVoiceDurationMeasurer.setDataSource(filePath);
                mVoiceDurationMeasurer.prepare();
                // The duration is rounded up to whole seconds: 60 400 ms gives 61, which is capped
                // to 60. 300 ms or 0 ms gives at least 1. A missing file or any error returns -1.
                double duraF = mVoiceDurationMeasurer.getDuration()/1000.0;
                int i = (int)Math.ceil(duraF);
                if(i < 1){
                    i = 1;
                }
                // Only exactly 61 is lowered, so 62 seconds and longer are returned unchanged.
                if(i == 61){
                    i = 60;
                }
                return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public interface OnVoicePlayCompleteListener {
        void voicePlayComplete(String filePath);
    }
}
