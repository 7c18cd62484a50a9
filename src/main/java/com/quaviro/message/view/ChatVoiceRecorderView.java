/*
 * Turns the view into a press-and-hold voice recording button. Touch down starts a MediaRecorder
 * writing an AMR file and notifies the RecordListener, dragging above the view marks the take as
 * cancelled, and release finishes it after a short delay. While recording, a Runnable reposted
 * every 100 ms through a Handler samples the microphone peak, smooths it into an angle for the
 * MicRealTimeListener, and ends the take by itself after 60 seconds. The flags stoprecord,
 * isSendingVoice and recordeTimeOver are shared between the touch handler and that Runnable so
 * that only one of the two paths finishes a given take.
 */
package com.quaviro.message.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.utils.ChatVoicePlayer;

public class ChatVoiceRecorderView extends LinearLayout implements View.OnTouchListener {

	private TextView textView;
	private Context mContext;
	private RecordListener recorderListener;
	private MicRealTimeListener realTimeListener;

	private MediaRecorder mRecorder;
	private String voicePath;

	public static final int STATE_IDLE = 0;
	public static final int STATE_CANCEL = 1;
	public static final int STATE_RECORDING = 2;
	/**
	 * Set to STATE_RECORDING on touch down or when the finger moves inside the view, and to
	 * STATE_CANCEL when it moves above the top edge; only STATE_RECORDING at finish reports a
	 * recording as sent.
	 */
	private int recordeState = STATE_IDLE;
	/**
	 * True while a finish is pending or running; onTouch ignores every event while it is set.
	 */
	private boolean isSendingVoice = false;

	private Vibrator vibrator;

	private long touchTime = 0;

	/**
	 * Set when the sampler has already finished the take at the time limit, so the next ACTION_UP
	 * skips its own finish and only clears this flag.
	 */
	private boolean recordeTimeOver = false;

	public ChatVoiceRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		mContext = context;
	}

	public ChatVoiceRecorderView(Context context) {
		super(context);
		init();
		mContext = context;
	}
	
	/**
	 * Failures from stop() are caught so that release() still runs; nulling the field makes
	 * restartRecorder build a new instance next time.
	 */
	public void recorderExit(){
		try {
			mRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void init() {
		textView = new TextView(getContext());
		textView.setText(R.string.msgctr_chat_recorder_press_and_say);
		textView.setTextColor(getContext().getResources().getColor(R.color.gray_text));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(16);
		addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setOnTouchListener(this);
		setBackgroundResource(R.drawable.chat_btn_recorde_normal);
		
		// The sampler is created once and reused for every take; the mirophone field has no
		// initializer, so this assignment is kept.
		mirophone = new MicrophoneThread();
	}

	public void setOnRecordListener(RecordListener recorderListener) {
		this.recorderListener = recorderListener;
	}
	
	public void setOnMicRealTimeListener(MicRealTimeListener realTimeListener) {
		this.realTimeListener = realTimeListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isSendingVoice)
			return false;
		int y = (int) event.getY();
		boolean ret = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking over the gesture so MOVE and UP keep arriving
			// here.
			getParent().requestDisallowInterceptTouchEvent(true);
			ChatVoicePlayer.getInstance(mContext).stopVoice();
			recordeState = STATE_RECORDING;
			textView.setText(R.string.msgctr_chat_recorder_release_to_end);
			setBackgroundResource(R.drawable.chat_btn_recorde_sell);

			// Recording starts only when a listener is set; the vibration below happens either
			// way.
			if (recorderListener != null)
				try {
					// The .amr extension matches the AMR_NB format set in restartRecorder.
					voicePath = DirectoryUtil.getUserRootDir() + "/" + "VOICE_"
							+ DateUtil.generateFileName() + ".amr";
					restartRecorder(voicePath);
					recorderListener.recordeBegin();
					
					// The stop flag is cleared before posting so the sampler loop keeps reposting
					// itself.
					stoprecord = false;
					handlerConuter.post(mirophone);
					
					touchTime = System.currentTimeMillis();
					
				} catch (Exception e) {
					e.printStackTrace();
					// If prepare or start failed, the recorder is stopped from whatever state it
					// reached, and errors there are ignored.
					try {
						mRecorder.stop();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			if (vibrator == null) {
				vibrator = (Vibrator) getContext().getSystemService(
						Context.VIBRATOR_SERVICE);
			}
			vibrator.vibrate(50);
			break;

		case MotionEvent.ACTION_MOVE:
			getParent().requestDisallowInterceptTouchEvent(true);
			// Negative y means the finger is above the view's top edge, which is the cancel
			// gesture; each move reports either recordeCancel or recording.
			if (y < 0) {
				recordeState = STATE_CANCEL;
				if (recorderListener != null)
					recorderListener.recordeCancel();
			} else {
				recordeState = STATE_RECORDING;
				if (recorderListener != null)
					recorderListener.recording();
			}
			break;

		case MotionEvent.ACTION_UP:
			// If the sampler already finished the take at 60 seconds, release does nothing except
			// reset the flag.
			if(!recordeTimeOver){
				// Touches are blocked at once; the recorder is stopped only after 500 ms, and the
				// button returns to idle inside that callback.
				isSendingVoice = true;
				postDelayed(new Runnable(){
					@Override
					public void run() {
						isSendingVoice = true;
						stoprecord = true;
						try {
							if(mRecorder != null)
								mRecorder.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (recordeState == STATE_RECORDING) {
							if (recorderListener != null){
								// A take counts as sent only when its measured duration is above
								// 1; for example, a duration of 1 reports recordeFinish(false,
								// null, -1) and shows a toast.
								int dur = ChatVoicePlayer.getAudioDuration(voicePath);
								if(dur > 1)
									recorderListener.recordeFinish(true, voicePath, dur);
								else {
									recorderListener.recordeFinish(false, null, -1);
									Toast.makeText(getContext(), "录音失败！", Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							if (recorderListener != null)
								recorderListener.recordeFinish(false, null, -1);
						}
						recordeState = STATE_IDLE;
						textView.setText(R.string.msgctr_chat_recorder_press_and_say);
						setBackgroundResource(R.drawable.chat_btn_recorde_normal);
						isSendingVoice = false;
					}
				}, 500);
			}
			recordeTimeOver = false;
			break;
			
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture stops at once, without the delay, and always reports a failed
			// take.
			stoprecord = true;
			try {
				if(mRecorder != null)
					mRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recordeState = STATE_IDLE;
			textView.setText(R.string.msgctr_chat_recorder_press_and_say);
			setBackgroundResource(R.drawable.chat_btn_recorde_normal);
			if (recorderListener != null)
				recorderListener.recordeFinish(false, null, -1);
			break;
		}

		return ret;
	}

	/**
	 * One MediaRecorder is reused: reset() returns it to its initial state, and MediaRecorder
	 * requires this order of source, format, encoder, output file, prepare and start. Any failure
	 * is thrown to the caller.
	 */
	private void restartRecorder(String path) throws Exception {
		if (mRecorder == null)
			mRecorder = new MediaRecorder();
		mRecorder.reset();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(path);
		mRecorder.prepare();
		mRecorder.start();
	}

	private static final int STOP_RECORDER = 2;


	/**
	 * Stop flag for the sampler loop; it is set by release, cancel, the time limit or a
	 * STOP_RECORDER message.
	 */
	private boolean stoprecord = false;
	/**
	 * The handler is created with the constructing thread's Looper, so the sampler and these
	 * messages run on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handlerConuter = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOP_RECORDER:
				stoprecord = true;
				break;
			}
		}
	};

	/**
	 * Callbacks for one take: recordeBegin on start, recording or recordeCancel on each move, then
	 * recordeFinish with the path and duration on success, or with (false, null, -1) otherwise.
	 */
	public interface RecordListener {
		public void recordeBegin();

		public void recordeFinish(boolean hasSoundStream, String path, int duration);

		public void recordeCancel();

		public void recordeError(String error);

		public void recording();
	}
	
	private MicrophoneThread mirophone;
	/**
	 * minAngle only seeds the starting angle; maxAngle caps the smoothed value.
	 */
	final float minAngle = (float) (Math.PI / 8);  
	final float maxAngle = (float) (Math.PI * 0.875);
	float angle = minAngle; 
	float mCurrentAngle = angle;
	/**
	 * The largest fall of the smoothed angle in one 100 ms tick.
	 */
	static final float DROPOFF_STEP = 0.18f;  
    class MicrophoneThread implements Runnable {  
        public void run() {  
        	if(!stoprecord) {
        		long now = System.currentTimeMillis();
        		// Time limit: once 60 000 ms have passed since touch down, the take is finished
        		// here, reporting a duration of 60 when the state is still STATE_RECORDING.
        		if(now - touchTime >= 60 * 1000 && !recordeTimeOver){
        			recordeTimeOver = true;
        			isSendingVoice = true;
        			stoprecord = true;
        			try {
        				if(mRecorder != null)
        					mRecorder.stop();
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        			if (recorderListener != null) {
        				if (recordeState == STATE_RECORDING)
        					recorderListener.recordeFinish(true, voicePath, 60);
        				else
        					recorderListener.recordeFinish(false, null, -1);
        			}
        			recordeState = STATE_IDLE;
        			textView.setText(R.string.msgctr_chat_recorder_press_and_say);
        			setBackgroundResource(R.drawable.chat_btn_recorde_normal);
        			isSendingVoice = false;
        		}
        		
        		if (mRecorder != null) {  
        			// getMaxAmplitude gives the peak since the previous call, and scaling by
        			// 0.75π/32768 maps full scale to about 0.75π; for example, 16384 gives 0.375π
        			// ≈ 1.18.
        			angle = (float) (Math.PI * 0.75) * mRecorder.getMaxAmplitude() / 32768f;  
        		}  
        		
        		// A rise is taken immediately, while a fall decays by at most DROPOFF_STEP per
        		// tick: from 1.5 with a new reading of 0.4 the value becomes max(0.4, 1.32) =
        		// 1.32, and the result is then capped at maxAngle ≈ 2.75.
        		if (angle > mCurrentAngle) {  
        			mCurrentAngle = angle;  
        		} else {  
        			mCurrentAngle = Math.max(angle, mCurrentAngle - DROPOFF_STEP);  
        		}  
        		mCurrentAngle = Math.min(maxAngle, mCurrentAngle);  
        		
        		if(realTimeListener != null)
        			realTimeListener.getMicRealTimeSize(mCurrentAngle);
        		
        		handlerConuter.postDelayed(mirophone, 100);  
        	}
        }
    } 
	
	/**
	 * Receives the smoothed angle on every tick, in radians and never above maxAngle.
	 */
	public interface MicRealTimeListener {
		public void getMicRealTimeSize(float angleSize);
	}
}
