/*
 * Press-and-hold voice recording button. Pressing starts an AMR recording into a new file and a
 * meter loop that runs every 100 ms. Dragging above the top edge marks the take as cancelled.
 * Releasing stops the recording half a second later and reports the file and its duration to a
 * RecordListener. The touch handler, the meter loop and the delayed release share recordeState,
 * stoprecord, isSendingVoice and recordeTimeOver. A take longer than 60 seconds is finished by the
 * loop itself, and the release that follows is ignored.
 */
package com.quaviro.sled.ui;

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
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.utils.ChatVoicePlayer;

import java.io.File;

public class ChatRecorderView extends LinearLayout implements View.OnTouchListener
{
    /**
     * Bounds for the meter value: minAngle only seeds the starting value, and maxAngle caps the
     * smoothed value that is sent to the real-time listener.
     */
    final float minAngle = 0.39269909f;
    final float maxAngle = 2.7488937f;
    float angle = minAngle;
    //上一次的角度
    float mCurrentAngle = angle;
	public static final int STATE_IDLE = 0;
	public static final int STATE_CANCEL = 1;
	public static final int STATE_RECORDING = 2;
	/**
	 * Set to RECORDING on press and switched between RECORDING and CANCEL by the finger position.
	 * It returns to IDLE after each finish, and only RECORDING at finish time gives a successful
	 * result.
	 */
	private int recordeState = STATE_IDLE;
	private TextView textView;
	private RecordListener recorderListener;
	private MicRealTimeListener realTimeListener;
	private MicrophoneThread mirophone;
	private Vibrator vibrator;

 	private boolean isSendingVoice = false;//当前是否正在发送语音
	/**
	 * Start time of the current take in ms; the meter loop measures 60000 ms from here before it
	 * forces a finish.
	 */
	private long touchTime = 0L;
	private String voicePath; //音频文件路径
	/**
	 * Set by the meter loop when it forces a finish, and cleared by the next ACTION_UP, which then
	 * does nothing else.
	 */
	private boolean recordeTimeOver = false;//当前是否录音时间过长

  private Context mContext;

	public ChatRecorderView(Context context)
	{
		super(context);

		init();
    mContext = context;
	}
	

	public ChatRecorderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
    mContext = context;
	}

  /**
   * Stops and frees the recorder. If stop fails it is only logged, and release still runs whenever
   * a recorder exists.
   */
  public void recorderExit(){
    try {
      mRecorder.stop();
    }catch (Exception e){
      e.printStackTrace();
    }
    if(mRecorder != null) {
      mRecorder.release();
      mRecorder = null;
    }
  }
	
	/**
	 * Builds the label that fills the view, makes the view its own touch listener and creates the
	 * meter Runnable. It runs before mContext is assigned, so it uses getContext().
	 */
	private void init()
	{
		textView = new TextView(getContext());
		textView.setText(R.string.msgctr_chat_recorder_press_and_say);
		textView.setTextColor(getContext().getResources().getColor(R.color.gray_text));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(16);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		addView(textView, lp);
		
		this.setOnTouchListener(this);
		setBackgroundResource(R.drawable.chat_btn_recorde_normal);
		mirophone = new MicrophoneThread();  
	}
	
	public void setOnRecordListener(RecordListener listener)
	{
		this.recorderListener = listener;
	}

	public void setOnMicRealTimeListener(MicRealTimeListener listener){
		this.realTimeListener = listener;
	}

  private static final int STOP_RECORDER = 2;

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// While a release is still being processed, events are left unconsumed, so no new take can
		// start.
		if(isSendingVoice)
			return false;
		
		int y = (int) event.getY();
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
        getParent().requestDisallowInterceptTouchEvent(true);   //通知父控件不要拦截触摸事件
        // Any voice that is playing is stopped before the microphone is opened.
        ChatVoicePlayer.getInstance(mContext).stopVoice();
				recordeState = STATE_RECORDING;
				textView.setText(R.string.msgctr_chat_recorder_release_to_end);
				setBackgroundResource(R.drawable.chat_btn_recorde_sell);

        // Recording starts only when a listener is set; without one the button still changes its
        // look and vibrates, but records nothing.
        if(recorderListener != null) {
          try {
						// Each press records to a fresh file name, with an .amr extension that
						// matches the encoder set in restartRecorder.
						voicePath = DirectoryUtil.getMsgFileDir(6) + "/VOICE_" + DateUtil.generateFileName() + ".amr";
						restartRecorder(voicePath);

            recorderListener.recordeBegin();
						// stoprecord is cleared before the meter Runnable is posted so that it
						// keeps rescheduling itself every 100 ms.
						stoprecord = false;
						handlerConuter.post(mirophone);
						// touchTime is taken after the recorder has started, so the 60 s limit
						// counts from the moment recording began.
						touchTime = System.currentTimeMillis();
          }catch (Exception e){
            // If setting up or starting the recorder throws, the take is rolled back: the meter
            // loop is told to stop, the state returns to idle, and the listener gets a cancel
            // followed by a failed finish.
            e.printStackTrace();
						try {
							mRecorder.stop();
						}catch (Exception exce)
						{
							exce.printStackTrace();
						}
						stoprecord = true;
						recordeState = STATE_IDLE;

						if(recorderListener != null)
						{
							recorderListener.recordeCancel();
							recorderListener.recordeFinish(false, null, -1);
						}
						
            textView.setText(R.string.msgctr_chat_recorder_press_and_say);
            setBackgroundResource(R.drawable.chat_btn_recorde_normal);
          }
        }

        if(vibrator == null)
					vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				
			break;

        case MotionEvent.ACTION_MOVE:
					getParent().requestDisallowInterceptTouchEvent(true);   //通知父控件不要拦截触摸事件
          LogPrint.mark();
          // y is measured from the view's top, so a negative value means the finger has slid above
          // the button. That cancels the take, and sliding back down re-arms it. The listener is
          // told on every move event, not only when the state changes.
          if(y < 0)
					{
						recordeState = STATE_CANCEL;
						if(recorderListener != null)
							recorderListener.recordeCancel();
					}
          else
					{
						recordeState = STATE_RECORDING;
						if(recorderListener != null)
							recorderListener.recording();
					}
        break;

        case MotionEvent.ACTION_UP:
					// The forced 60 s finish has already reported this take, so this release only
					// clears the flag.
					if(recordeTimeOver)
					{
						recordeTimeOver = false;
						return true;
					}
					// Touches are blocked before the delay starts so that another press cannot
					// begin a take while this one is being finished.
					isSendingVoice = true;
					// The recorder is stopped 500 ms after release, so the file keeps the end of
					// the speech; setting stoprecord also ends the meter loop at its next tick.
					postDelayed(new Runnable(){
						@Override
						public void run(){
							isSendingVoice = true;
							
							stoprecord = true;
							try
							{
								if(mRecorder != null)
									mRecorder.stop();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}

							if(recordeState == STATE_RECORDING)
							{
								if(recorderListener != null)
								{
									// Duration is read from the written file, and 1 or less counts
									// as a failure. An existing non-empty file then gets the
									// too-short toast, while a missing or empty file gets the
									// toast asking for recording permission.
									int duration = ChatVoicePlayer.getAudioDuration(voicePath);
                  if(duration > 1) {
										recorderListener.recordeFinish(true, voicePath, duration);
                  }else{
                    //文件不存在或为空时，提示用户可能没有录音权限
                    recorderListener.recordeFinish(false, null, -1);
                    File voiceFile = new File(voicePath);
                    if(voiceFile.exists() && voiceFile.length() > 0) {
                      Toast.makeText(getContext(), "录音时间太短，录音失败！", Toast.LENGTH_SHORT).show();
                    }else{
                      Toast.makeText(getContext(), "录音失败，请设置录音权限！", Toast.LENGTH_SHORT).show();
                    }
                  }
								}
							}
							else
							{
								// A take released while in the cancel state is reported as a
								// failed finish with no path.
								if(recorderListener != null)
									recorderListener.recordeFinish(false, null, -1);
							}
							
							recordeState = STATE_IDLE;
							textView.setText(R.string.msgctr_chat_recorder_press_and_say);
							setBackgroundResource(R.drawable.chat_btn_recorde_normal);
							isSendingVoice = false;
						}
					}, 500);
 			break;
        case MotionEvent.ACTION_CANCEL:
					// The system has taken the gesture away, so recording stops at once, without
					// the release delay, and the take is reported as failed.
					stoprecord = true;
					try
					{
						if(mRecorder != null)
							mRecorder.stop();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					recordeState = STATE_IDLE;
					textView.setText(R.string.msgctr_chat_recorder_press_and_say);
					setBackgroundResource(R.drawable.chat_btn_recorde_normal);
          if(recorderListener != null)
            recorderListener.recordeFinish(false, null, -1);
            break;
            default:
            break;
		}
		
		return true;
	}

	private MediaRecorder mRecorder;
	/**
	 * Reuses one MediaRecorder, and reset returns it to its initial state so it can be set up
	 * again. MediaRecorder needs this order: source, output format, encoder, output file, prepare,
	 * start. Calling them out of order throws IllegalStateException, which reaches the caller's
	 * rollback.
	 */
	private void restartRecorder(String voicePath) throws Exception {
		if(mRecorder == null) {
			mRecorder = new MediaRecorder();
		}

		mRecorder.reset();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);   //MIC采集音频
      mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(voicePath);  //设置文件输出路径
		mRecorder.prepare();
		mRecorder.start();
	}

  //定义一个内部类来监听
  class MicrophoneThread implements Runnable{
    /**
     * Runs through handlerConuter and reposts itself every 100 ms for as long as stoprecord is
     * false.
     */
    @Override
    public void run(){
			if(!stoprecord)
			{
				// After 60000 ms the take is finished here with a fixed duration of 60. Because
				// stoprecord is now set, the tick after the next repost stops the loop.
				if((System.currentTimeMillis() - touchTime) >= 60000 && !recordeTimeOver)//如果录音时间大于60秒，主动发送语音
				{
					recordeTimeOver = true;
					isSendingVoice = true;
					
					stoprecord = true;
					try
					{
						if(mRecorder != null)
							mRecorder.stop();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					if(recorderListener != null)
					{
						if(recordeState == STATE_RECORDING)
							recorderListener.recordeFinish(true, voicePath, 60);
						else
							recorderListener.recordeFinish(false, null, -1);
					}
					
					recordeState = STATE_IDLE;
					textView.setText(R.string.msgctr_chat_recorder_press_and_say);
					setBackgroundResource(R.drawable.chat_btn_recorde_normal);
					isSendingVoice = false;
				}

				// getMaxAmplitude returns the peak since the previous call, from 0 to 32767, and
				// it is scaled to an angle. A peak of 16384 gives 2.3561947 × 0.5 ≈ 1.178.
				if(mRecorder != null)
					angle = 2.3561947f * mRecorder.getMaxAmplitude() / 32768.0f;
				// The shown value jumps up at once but falls by at most DROPOFF_STEP per tick. For
				// example, from 1.0 with a new angle of 0.2 it becomes max(0.2, 0.82) = 0.82.
				if (angle > mCurrentAngle)
					mCurrentAngle = angle;
				else
					mCurrentAngle = Math.max(angle, mCurrentAngle - DROPOFF_STEP);
				mCurrentAngle = Math.min(maxAngle, mCurrentAngle);
				if(realTimeListener != null)
					realTimeListener.getMicRealTimeSize(mCurrentAngle);
				handlerConuter.postDelayed(mirophone, 100);
			}
    }
  }
  private boolean stoprecord = false;//recorderHandler接收到消息是否停止录音
  static final float DROPOFF_STEP = 0.18f;//衰减步长
  /**
   * Bound to the looper of the thread that creates the view. It carries the meter loop, and a
   * STOP_RECORDER message sets stoprecord.
   */
  private Handler handlerConuter = new Handler(){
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
	 * Callbacks for a take: recordeBegin after a successful start, recording and recordeCancel as
	 * the finger moves, and recordeFinish with success false, a null path and -1 whenever a take
	 * fails or is cancelled.
	 */
	public interface RecordListener
	{
		public void recordeBegin();
		public void recording();
		public void recordeCancel();
		public void recordeFinish(boolean success, String filePath, int duration);
		public void recordeError(String errMsg);
	}
	
	/**
	 * Receives the smoothed meter angle on each 100 ms tick while recording.
	 */
	public interface MicRealTimeListener{
		public void getMicRealTimeSize(float angle);
	}
	
}
