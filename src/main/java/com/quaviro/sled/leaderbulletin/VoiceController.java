/*
 * Records a voice message as a series of numbered AMR segments in a temporary directory, plays the
 * segments back in order, and merges them into one file. VoiceController is one shared instance
 * that owns a Recorder, a Player and a TimerManager. The recorder and player share the segment
 * count, and playback ends when the player's segment index reaches that count. Each start of
 * recording writes a new segment, and stopRecorder adds that segment's duration to a running
 * total, so the timer callback reports elapsed time across all segments. During playback a
 * proximity sensor switches between speaker and in-call audio, pausing and resuming playback in
 * the new mode.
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
import android.net.Uri;

import com.quaviro.mynative.MediaJNI;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceController {
	private Context mContext;
	private Recorder mRecorder;
	private Player mPlayer;
	private TimerManager mTimer;
	private static VoiceController instance;
	
	/**
	 * Segments are stored here as voice_0.amr, voice_1.amr and so on. The static block creates the
	 * directory once, when the class loads, if it is missing.
	 */
	public static String TEMP_VOICE_SAVE_PATH = AppGlobal.sdcardDir+"TEMPVOICE";
	static 
	{
		File file = new File(TEMP_VOICE_SAVE_PATH);
		if(!file.exists())
			file.mkdir();
	}
	/**
	 * Called once the last segment has finished playing.
	 */
	private Method.Action playerCompleteListener;
	
	/**
	 * Receives elapsed milliseconds from the timer thread during recording or playback, and 0 from
	 * clean.
	 */
	private Method.Action1<Long> onTimeChangedListener;
	
	public void setOnTimeChangedListener(Method.Action1<Long> onTimeChangedListener) {
		this.onTimeChangedListener = onTimeChangedListener;
	}
	
	private VoiceController(Context context){
		mContext = context;
		mRecorder = new Recorder();
		mPlayer = new Player();
		mTimer = new TimerManager();
	}
	
	/**
	 * The first context passed in is kept for the life of the instance, and later contexts are
	 * ignored.
	 */
	public static VoiceController getInstance(Context context){
		if(instance == null)
			instance = new VoiceController(context);
		return instance;
	}
	
	public void init(){
		mRecorder.reset();
		mPlayer.reset();
		getVoiceCount();
	}
	
	public int getVoiceCount(){
		// Counts every file in the directory as a segment, so a restarted app resumes its
		// numbering after the existing files.
		mRecorder.voiceCount = new File(TEMP_VOICE_SAVE_PATH).list().length;
		return mRecorder.voiceCount ;
	}
	public int getCount(){
		return mRecorder.voiceCount;
	}
	/**
	 * Returns the segment's duration in milliseconds by opening a throwaway MediaPlayer, or 0 when
	 * the player cannot be created for that file.
	 */
	public int getVoiceLength(int no){
		MediaPlayer mp = MediaPlayer.create(mContext,Uri.parse(generateVoicePath(no)));
		if(mp == null)
			return 0;
		int length = mp.getDuration();
		mp.release();
		return length;
	}
	
	public void startRecorder(){
		mRecorder.start();
		// setTimeListener resets the timer's start time, so the reported value is the recorded
		// total plus the time in the current segment: 12000 ms recorded before plus 3000 ms now
		// gives 15000.
		mTimer.start();
		mTimer.setTimeListener(new Method.Action1<Long>() {
			
			@Override
			public void invoke(Long len) {
				if (onTimeChangedListener != null) {
					if (mRecorder.state == mRecorder.RECORDING) {
						onTimeChangedListener.invoke(mRecorder.currSecond + len);
					}
				}
			}
		});
	}
	
	public void stopRecorder(){
		mTimer.stop();
		// A segment that failed to start has no recording to stop and no length to add.
		if(mRecorder.state != Recorder.RECORDING)
			return;
		mRecorder.stop();
		// The segment just written has index voiceCount-1, because Recorder.start incremented the
		// count before recording.
		mRecorder.currSecond += getVoiceLength(mRecorder.voiceCount-1);
	}
	
	public boolean isPause = false;
	public void startPlayer(){
		// A startPlayer that follows a pausePlayer made while already paused only clears the flag
		// and starts nothing.
		if (isPause) {
			isPause = false;	
		} else {
			mTimer.setTimeListener(new Method.Action1<Long>() {
				
				@Override
				public void invoke(Long len) {
					if (onTimeChangedListener != null) {					
						if (mPlayer.state == mPlayer.PLAYING) {
							// Adds the durations of the finished segments to the position in the
							// current one, so the time keeps rising across segment changes.
							onTimeChangedListener.invoke(mPlayer.currSecond + mPlayer.getCurrentPosition());
						}
					}
				}
			});
			mPlayer.start();
			mTimer.start();
		}
	}
	
	public void pausePlayer()
	{
		if(mPlayer.state == Player.PAUSE)
			isPause = true;
		else {
			mPlayer.pause();
			mTimer.stop();
		}
	}
	
	public void stopPlayer(){
		mPlayer.stop();
		mTimer.stop();
	}
	
	public void playedPlayer(){
		mTimer.stop();
	}
	
	public void clean(){
		mRecorder.reset();
		mPlayer.reset();
		// reset does not change state, so a paused player is still stopped here.
		if(mPlayer.state == Player.PAUSE)
			mPlayer.stop();
		File dir = new File(TEMP_VOICE_SAVE_PATH);
		File files[] = dir.listFiles();
		for(File f:files)
			f.delete();	
		if (onTimeChangedListener != null) {
			onTimeChangedListener.invoke(0L);
		}
	}
	
	/**
	 * Merges the recorded segments into a single file in the message file directory. The segments
	 * are kept until clean is called, so a send that fails can be tried again.
	 */
	public String madeVoice(){
		String filePath = generateVoicePath(0);
		if(mRecorder.voiceCount == 1){
			String desc = DirectoryUtil.getMsgFileDir(6)+"/VOICE_"+DateUtil.generateFileName()+".amr";
			FileUtil.CopySdcardFile(mContext, filePath, desc);
			filePath = desc;
		}else		
		for(int i=1;i<mRecorder.voiceCount;++i){
			String desc = DirectoryUtil.getMsgFileDir(6)+"/VOICE_"+DateUtil.generateFileName()+".amr";
			MediaJNI.concatAudio(filePath, generateVoicePath(i), desc);
			filePath = desc;
		}
		LogPrint.debug("MediaVoice created..",filePath);
		return filePath;
	}
	
	public int getRecordState(){
		return mRecorder.state;
	}
	
	public void destroy(){
		mTimer.stop();
		mRecorder.release();
		mPlayer.release();
	}
	
	public void setOnPlayerCompleteListener(Method.Action action){
		playerCompleteListener = action;
	}
	
	public class Recorder{
		private MediaRecorder recorder;
		/**
		 * state is 0 until the first start, which matches neither constant.
		 */
		public static final int STOPED = 4;
		public static final int RECORDING = 2;
		public int state;
		public long currSecond;
		public int voiceCount;
		
		public Recorder(){
			reset();
		}
		
		public void reset(){
			voiceCount = 0;
			currSecond = 0;
		}
		
		public void start(){
			try {
				// The index is taken before the increment: with voiceCount 2 this writes
				// voice_2.amr and leaves the count at 3.
				startRecorder(generateVoicePath(voiceCount ++));
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing is being recorded: the segment is not counted and there is no recording
				// for stop to end.
				voiceCount --;
				state = STOPED;
			}
		}
		
		private void startRecorder(String filePath) throws Exception{
			if(recorder == null)
				recorder = new MediaRecorder();
			recorder.reset();
			// 设置音频录入源
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
			// 设置音频录入格式  
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			// 设置音频编码方式
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			LogPrint.debug("recording.. "+filePath);
			recorder.setOutputFile(filePath);
			// 设置录制的最长时间,设置后会在到达最长时间会自动停止
			recorder.setMaxDuration((int) (300000-currSecond));
			recorder.prepare();
			recorder.start();
			state = RECORDING;
		}
		
		public void stop(){
			if(recorder != null){
				// The state check keeps MediaRecorder.stop from being called twice on one
				// recording.
				if(state != STOPED){
					state = STOPED;
					recorder.stop();
				}
			}
		}
		
		public void release(){
			if(recorder != null){
				stop();
				recorder.release();
				recorder = null;
			}
		}
		
		public float getVoiceRatio(){
			if(recorder != null){
				synchronized (this) {
					// Integer division first, then log10 halved. Amplitude 6000 gives value 10 and
					// a ratio of 0.5, and amplitude 60000 gives 100 and 1.0.
					int value = recorder.getMaxAmplitude()/600;
					return (float) (Math.log10(value)/2);
				}
			}
			return 0;
		}
	}
	
	/**
	 * 
	 * 媒体播放器
	 *
	 */
	public class Player implements SensorEventListener,MediaPlayer.OnCompletionListener
	{	
		public static final int STOPED = 8;
		public static final int PLAYING = 2;
		public static final int PAUSE = 4;
		
		private MediaPlayer player;
		public int state;
		public int currPlay;
		public long currSecond;
		
		/**
		 * 语音模式
		 */
		public static final String ACTION_VOICE_SPEAKERPHONE = "com.quaviro.link.ACTION_VOICE_SPEAKERPHONE";
		public static final String ACTION_VOICE_EAR="com.quaviro.link.ACTION_VOICE_EAR";
		public static final int STYLE_EAR=0x0000;
		public static final int STYLE_SPEAKERPHONE=0x0001;
		protected int mode=STYLE_SPEAKERPHONE;
		/**
		 * 传感器
		 */
		protected SensorManager sensorMgr;
		protected AudioManager audioMgr;
		protected Sensor sensor;
		protected boolean isRegistSensor=false;
		protected boolean isFirstRegist=true;
		
		public Player(){
			reset();
			sensorMgr=(SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			audioMgr=(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			sensor=sensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
		
		public void reset(){
			currPlay = 0;
			currSecond = 0;
		}

		/**
		 * Resumes a paused segment in place. Otherwise it restarts from the first segment once all
		 * have played, then prepares the segment at currPlay.
		 */
		public void start(){
			if(state == PAUSE){
				player.start();
				state = PLAYING;
			}
			else{  
				if(isComplete())
					reset();
				playVoice();
			}
		}
		
		public void playVoice() {
			if(player==null)
			{
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			playVoice(true);
		}
		
		private void playVoice(boolean isSpeakerphoneOn){
			// A muted music stream is raised to its maximum so playback is audible.
			if(audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
				audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC),AudioManager.FLAG_PLAY_SOUND);
			Method.Action1<Long> action=new Method.Action1<Long>() {
				
				@Override
				public void invoke(Long delayMs) {
					try {
						if(delayMs>0)
							Thread.sleep(delayMs);
						String fileLocalPath=generateVoicePath(currPlay);
						LogPrint.debug("playing.."+fileLocalPath);
						if(StringUtil.isNullOrWhiteSpace(fileLocalPath)||!new File(fileLocalPath).exists())
							throw new Exception("fileLocalPath is null or unuse");
						player.reset();
						player.setDataSource(fileLocalPath);
						player.prepare();
						player.start();
						player.setOnCompletionListener(Player.this);
						state = PLAYING;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// Speaker mode runs the action at once on this thread. Call mode runs it after 2000 ms
			// on a new thread, so state is set to PLAYING later.
			bindAction(isSpeakerphoneOn, action);
		}
		/**
		 * Used by the proximity sensor. It pauses through the outer controller, switches the audio
		 * mode, then resumes through startPlayer. The delay value passed to the action is not
		 * used, because the action does not read it.
		 */
		private void playVoice(boolean isSpeakerphoneOn,boolean isPause){
			if(isPause)
				VoiceController.this.pausePlayer();
			if(audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
				audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC),AudioManager.FLAG_PLAY_SOUND);
			Method.Action1<Long> action=new Method.Action1<Long>() {
				
				@Override
				public void invoke(Long delayMs) {
					try {
						startPlayer();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			bindAction(isSpeakerphoneOn, action);
		}
		
		
		public void pause(){
			if(player.isPlaying()){
				player.pause();
				state = PAUSE;
			}
		}

		public void stop(){
			// Clears currPlay and currSecond, so the next start plays from the first segment.
			reset();
			state = STOPED;
			if(player != null)
				player.stop();
		}
		
		public void release(){
			if(player != null){
				if(state != STOPED)
					stop();
				player.release();
				player = null;				
			}
		}
		
		public int getCurrentPosition(){
			return player.getCurrentPosition();
		}
		
		@Override
		public void onCompletion(MediaPlayer mediaplayer) {
			// Between this line and the next playVoice, the timer callback sees PAUSE and reports
			// nothing.
			state = PAUSE;
			if(!player.isPlaying()){
				currPlay ++;
				// Adds the finished segment's length so the next segment's positions continue from
				// it.
				currSecond += player.getDuration();
				if(!isComplete())
					playVoice(true);
				else {
					playedPlayer();
					state = STOPED;
					if (playerCompleteListener != null)
						playerCompleteListener.invoke();
				}
			}
		}
		
		public void regist(){
			// Unregisters first so the listener is never registered twice.
			if(isRegistSensor){
				sensorMgr.unregisterListener(Player.this);
				isRegistSensor=false;
			}
			// The first sensor event after registering is skipped, and only later changes switch
			// the mode.
			isFirstRegist=true;
			isRegistSensor=sensorMgr.registerListener(Player.this, sensor,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		public void unregist(){
			if(isRegistSensor){
				sensorMgr.unregisterListener(Player.this);
				isRegistSensor=false;
			}
			audioMgr.setMode(AudioManager.MODE_NORMAL);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
		/**
		 * Runs the action at once on the speaker, or after a 2 second delay on a new thread in call mode.
		 */
		public void bindAction(boolean isSpeakerphoneOn,final Method.Action1<Long> action){
			if (isSpeakerphoneOn) {
				audioMgr.setMode(AudioManager.MODE_NORMAL);
				action.invoke(0L);
			}else {
				audioMgr.setMode(AudioManager.MODE_IN_CALL);
				new Thread(){
					public void run() {
						action.invoke(2000L);
					};
				}.start();
			}
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				if(isFirstRegist){
					isFirstRegist=false;
				}else{
		            float distance = event.values[0];
		            LogPrint.debug("max: "+sensor.getMaximumRange()+"; distance: " + distance);
		            try {
						// A reading below the maximum range counts as near the ear. The mode field
						// keeps each switch from repeating while the reading stays on the same
						// side.
						if (distance < sensor.getMaximumRange()) {
							if (mode != STYLE_EAR) {
								mode = STYLE_EAR;
								playVoice(false,true);
								Intent intent= new Intent(ACTION_VOICE_EAR);
								CMBaseApplication.Instance.sendLocalBroadcast(intent);
							}
						} else {
							if (mode != STYLE_SPEAKERPHONE) {
								mode = STYLE_SPEAKERPHONE;
								playVoice(true,true);
								Intent intent= new Intent(ACTION_VOICE_SPEAKERPHONE);
								CMBaseApplication.Instance.sendLocalBroadcast(intent);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private boolean isComplete(){
		// Playback is complete once the segment index reaches the recorded count, and with 0
		// segments it is complete from the start.
		return mPlayer.currPlay>=mRecorder.voiceCount;
	}
	
	private String generateVoicePath(int i){
		return TEMP_VOICE_SAVE_PATH + "/voice_" + i +".amr";
	}
	
	public class TimerManager {
		
		private Timer timer;
		private TimerTask timerTask;
		/**
		 * Tick period in milliseconds.
		 */
		private long timeUtil = 20;
		private Method.Action1<Long> timerListener;
		private long startTime;
		/**
		 * Each call restarts the elapsed-time base used by the ticks.
		 */
		public void setTimeListener(Method.Action1<Long> timerListener){
			this.timerListener = timerListener;
			startTime = System.currentTimeMillis();
		}
		
		private void start(){
			if(timer == null)
				timer = new Timer();
			if(timerTask == null){
				timerTask = new TimerTask(){

					@Override
					public void run() {
						if(timerListener != null){
							timerListener.invoke(System.currentTimeMillis() - startTime);
						}
					}
					
				};
				// Ticks every 20 ms with no initial delay; a task already ticking is left as it is.
				timer.schedule(timerTask, 0, timeUtil);
			}
		}
		
		public void stop(){
			if(timer != null){
				// A cancelled java.util.Timer cannot schedule again, so the field is cleared and
				// start builds a new one.
				timer.cancel();
				timer = null;
			}
			if(timerTask != null){
				timerTask.cancel();
				timerTask = null;
			}
		}
		
		
	}
	
	/**
	 * Formats minutes, seconds and hundredths. 75430 ms gives min 1, sec 75 % 60 = 15 and msc 7543
	 * % 100 = 43, for "01:15.43".
	 */
	public static String parseTimeString(Long millis){
		int min = (int)(millis / 60000 % 60);
		int sec = (int)(millis / 1000 % 60);
		int msc = (int)(millis / 10 % 100);
		return "0"+ min + ":" + (sec < 10 ? "0" : "") + sec + "." + (msc < 10 ? "0" : "") + msc;
	}
}
