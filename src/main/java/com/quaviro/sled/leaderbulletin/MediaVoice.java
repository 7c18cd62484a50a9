/*
 * Records voice as numbered AMR segments in a temp directory, plays them back in order, and joins
 * them into one file. One shared instance holds a single recorder, a single player, and a timer
 * that reports elapsed milliseconds to a listener every 10 ms. It also holds a proximity listener
 * that restarts the current segment on the earpiece or the speaker and broadcasts which one.
 * Recording writes voice_N.amr using voiceCount. Playback moves currIndex from 0 up to voiceCount
 * through onCompletion. playSeq cancels delayed starts that are still pending when playback is
 * paused, stopped or restarted.
 */
package com.quaviro.sled.leaderbulletin;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import com.quaviro.mynative.MediaJNI;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MediaVoice implements SensorEventListener, MediaPlayer.OnCompletionListener {
	public final static int STYLE_EAR = 0;
	public final static int STYLE_SPEAKERPHONE = 1;

	public static String TEMP_VOICE_SAVE_PATH = AppGlobal.sdcardDir
			+ "TEMPVOICE";
	/**
	 * Both the number of segments and the index of the next segment; getMediaCount recomputes it
	 * from the directory.
	 */
	public int voiceCount = 0;

	private SensorManager sensorMgr;
	private AudioManager audioMgr;
	private Sensor sensor;

	private boolean isRegistSensor = false;
	/**
	 * Set on each sensor registration so that the first proximity event after it is skipped.
	 */
	private boolean isFirstRegist = true;
	/**
	 * Set by pausePlayer so that startPlayer resumes the paused player instead of restarting at
	 * segment 0.
	 */
	private boolean isPause = false;

	private Context mContext;
	private static MediaVoice instance;

	private Timer mTimer;
	private TimerTask timerTask;
	private Method.Action1<Long> timerListener;
	private Method.Action playerCompleteListener;
	/**
	 * Elapsed milliseconds, despite the name, added up by the timer task.
	 */
	private long currSecond = 0;
	/**
	 * Timer period in ms, and also the amount added to currSecond on each tick.
	 */
	private long timeUtil = 10;

	public static final String ACTION_VOICE_EAR="com.quaviro.link.ACTION_VOICE_EAR";
	public static final String ACTION_VOICE_SPEAKERPHONE="com.quaviro.link.ACTION_VOICE_SPEAKERPHONE";

	private MediaRecorder mRecorder;
	private MediaPlayer mVoicePlayer;


	private MediaVoice(Context context) {
		mContext = context;
		sensorMgr = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		audioMgr = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	/**
	 * Created lazily without synchronization; the first caller's context is kept for the life of
	 * the instance.
	 */
	public static MediaVoice getInstance(Context context) {
		if (instance == null) {
			instance = new MediaVoice(context);
		}
		return instance;
	}

	static {
		// Runs once at class load, creating only the last directory level.
		File file = new File(TEMP_VOICE_SAVE_PATH);
		if (!file.exists()) {
			file.mkdir();
		}
	}

	public int getMediaCount() {
		File dir = new File(TEMP_VOICE_SAVE_PATH);
		// Every entry in the directory counts as a segment, so three leftover files make the next
		// recording voice_3.amr.
		voiceCount = dir.list().length;
		currSecond = 0;
		LogPrint.debug(voiceCount);
		return voiceCount;
	}

	public void startRecorder() {
		try {
			// The path uses voiceCount before the increment, so segments are 0-based and the first
			// one is voice_0.amr.
			startRecorder(generateVoicePath(voiceCount));
			LogPrint.debug("startRecorder..." + voiceCount);
			// This is skipped when startRecorder throws, so a failed start does not leave a gap in
			// numbering.
			voiceCount++;// 1,2,3
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startRecorder(String tempName) throws Exception {
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		}

		// reset returns the reused recorder to idle; MediaRecorder requires this order of source,
		// format, encoder, file, prepare, start.
		mRecorder.reset();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(tempName);
		mRecorder.prepare();
		mRecorder.start();
		// currSecond is not reset here, so time adds up across segments until getMediaCount or
		// deleteVoice resets it.
		startTimer();
	}

	private String generateVoicePath(int i) {
		return TEMP_VOICE_SAVE_PATH + "/voice_" + i + ".amr";
	}

	public void stopRecorder() {
		if (mRecorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid audio was captured;
				// it is caught so the timer still stops.
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		stopTimer();
	}

	public void releaseRecorder() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		stopTimer();
	}

	public void deleteVoice() {
		File dir = new File(TEMP_VOICE_SAVE_PATH);
		File[] files = dir.listFiles();
		// Removes every segment and reports 0 to the timer listener so that a shown duration
		// resets.
		for (File f : files) {
			f.delete();
		}
		voiceCount = 0;
		currSecond = 0;
		if(timerListener!=null)
			timerListener.invoke(0L);
	}

	public void setOnPlayerCompleteListener(Method.Action listener){
		playerCompleteListener = listener;
	}

	public void startPlayer() {
		if (isPause) {
			mVoicePlayer.start();
			isPause = false;
		} else {
			currIndex = 0;
			currSecond = 0;
			playVoice();
		}
		// This runs on both resume and restart; startTimer builds a fresh Timer and task because
		// stopTimer discards the cancelled ones.
		startTimer();
	}

	private int currIndex;
	/**
	 * Volatile because the earpiece path reads it on a background thread after its delay.
	 */
	private volatile int playSeq;

	public void playVoice() {
		LogPrint.debug("playing..." + currIndex);
		if(mVoicePlayer==null) {
			mVoicePlayer = new MediaPlayer();
			mVoicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		// Registration is redone for each segment, and isFirstRegist is reset so the initial
		// reading is skipped.
		if (isRegistSensor) {
			sensorMgr.unregisterListener(this);
			isRegistSensor = false;
		}
		isFirstRegist = true;
		isRegistSensor = sensorMgr.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_FASTEST);

		try {
			// Each segment starts on the speaker; proximity events may then restart it on the
			// earpiece.
			playVoice(true);
		} catch (Exception e) {
			Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	private void playVoice(boolean isSpeaker) throws Exception {
		audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC)==0)
			audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
		// Captures this request's number; any later playVoice, pause or stop increments playSeq,
		// so a delayed start returns without playing.
		final int seq = ++playSeq;
		final Method.Action1<Long> playActon = new Method.Action1<Long>() {
			@Override
			public void invoke(Long time) {
				try {
					mVoicePlayer.reset();
					if(time > 0)
						Thread.sleep(time);
					if (seq != playSeq)
						return;
					// The path is read from currIndex when the action runs, e.g. currIndex 2 gives
					// voice_2.amr.
					String fileLocalPath = generateVoicePath(currIndex);
					if (StringUtil.isNullOrWhiteSpace(fileLocalPath)) {
						throw new Exception("fileLocalPath is null or unuse");
					}
					mVoicePlayer.setDataSource(fileLocalPath);
					mVoicePlayer.prepare();
					mVoicePlayer.start();
					mVoicePlayer.setOnCompletionListener(MediaVoice.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		if (isSpeaker) {
			audioMgr.setMode(AudioManager.MODE_NORMAL);
			playActon.invoke(0L);
		} else {
			// In-call mode routes audio to the earpiece; the segment restarts from its start after
			// 2000 ms on a new thread.
			audioMgr.setMode(AudioManager.MODE_IN_CALL);
			new Thread(){
				@Override
				public void run() {
					playActon.invoke(2000L);
				}
			}.start();
		}
	}

	public void pausePlayer() {
		// Incrementing first cancels a pending delayed start even when nothing is playing.
		playSeq++;
		if (!isPause && mVoicePlayer.isPlaying()) {
			mVoicePlayer.pause();
			isPause = true;
			stopTimer();
		}
	}


	public void stopPlayer() {
		playSeq++;
		isPause = false;
		if (mVoicePlayer != null) {
			mVoicePlayer.stop();
		}
		if (isRegistSensor) {
			sensorMgr.unregisterListener(this);
			isRegistSensor = false;
		}
		audioMgr.setMode(AudioManager.MODE_NORMAL);
		stopTimer();
	}

	// 获取当前录音音量比例
	public float getVoiceRatio() {
		float ratio = 0;
		if (mRecorder != null) {
			synchronized (this) {
				// Example: a maximum amplitude of 6000 gives 10, and log10 / 2 gives 0.5; 60000
				// gives 1.0. Below 600 the integer quotient is 0, and log10 returns negative
				// infinity.
				int scaledAmplitude = mRecorder.getMaxAmplitude() / 600;// 获取振幅
				ratio = (float) (Math.log10(scaledAmplitude) / 2);
				Log.d("min", "" + ratio);
			}
		}
		return ratio;
	}

	/**
	 * 把分段的音频文件合成一个音频文件
	 * 
	 * @return 合成后的音频文件路径
	 */
	public String madeVoice() {
		// Merges step by step: with three segments, 0+1 produce A, then A+2 produce B, and B is
		// returned; each step writes a new timestamped file.
		String voice_cur_item = generateVoicePath(0);
		for (int i = 1; i < voiceCount; i++) {
			String temppath = DirectoryUtil.getMsgFileDir(6)
					+ "/VOICE_" + DateUtil.generateFileName() + ".amr";
			MediaJNI.concatAudio(voice_cur_item, generateVoicePath(i), temppath);
			voice_cur_item = temppath;
		}
		LogPrint.debug("MediaVoice created..", voice_cur_item);
		// Segments are deleted only after a merged file exists; a single segment returns voice_0's
		// path, while no segments or a missing merge return null.
		if (voiceCount > 1 && new File(voice_cur_item).exists()) {
			deleteVoice();
		} else if (voiceCount != 1) {
			voice_cur_item = null;
		}

		return voice_cur_item;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		LogPrint.debug("played<<<" + currIndex);
		currIndex++;
		if (currIndex < voiceCount) {			
			playVoice();
		} else {
			// stopPlayer runs only when a listener is set; the steps below repeat its sensor, mode
			// and timer cleanup for the other case.
			if (playerCompleteListener != null) {
				playerCompleteListener.invoke();
				stopPlayer();
			}
			if (isRegistSensor) {
				sensorMgr.unregisterListener(this);
				isRegistSensor = false;
			}
			audioMgr.setMode(AudioManager.MODE_NORMAL);
			stopTimer();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			if (isFirstRegist) {
				isFirstRegist = false;
				return;
			}
			float distance = event.values[0];
			try {
				// Readings below the sensor's maximum range count as near (ear); a reading at the
				// maximum counts as far.
				if (distance < sensor.getMaximumRange()) {
					playVoice(false);
					Intent intent = new Intent(ACTION_VOICE_EAR);
					CMBaseApplication.Instance.sendLocalBroadcast(intent);
				}
				else {
					playVoice(true);
					Intent intent = new Intent(ACTION_VOICE_SPEAKERPHONE);
					CMBaseApplication.Instance.sendLocalBroadcast(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void setOnTimerListener(Method.Action1<Long> listener) {
		timerListener = listener;
	}

	public void startTimer() {
		if (mTimer == null)
			mTimer = new Timer();
		if (timerTask == null)
			timerTask = new MTimerTask();
		// A cancelled TimerTask cannot be scheduled again, which is why stopTimer sets both fields
		// to null.
		mTimer.schedule(timerTask, 0, timeUtil);
	}

	public void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

	}

	class MTimerTask extends TimerTask {
		@Override
		public void run() {
			if (timerListener != null) {
				// Runs on the Timer thread, so the listener is invoked off the main thread.
				currSecond += timeUtil;
				timerListener.invoke(currSecond);
			}
		}
	}

	/**
	 * Minutes wrap at 60 and always get one leading "0"; e.g. 75230 ms gives minute 1, second 15,
	 * centiseconds 23, so "01:15:23".
	 */
	public static String parseTimeString(Long milliseconds) {
		int minute = (int) ((milliseconds / 60000) % 60);
		int second = (int) ((milliseconds / 1000) % 60);
		int mseconds = (int) ((milliseconds / 10) % 100);
		return "0" + minute + ":" + (second < 10 ? "0" : "") + second + ":"
				+ (mseconds < 10 ? "0" : "") + mseconds;
	}

}
