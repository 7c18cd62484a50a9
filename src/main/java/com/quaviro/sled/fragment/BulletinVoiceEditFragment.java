/*
 * Lets the user record a voice announcement, play it back, discard it and record again, then send
 * it with an optional text summary. Recording, playback and the elapsed time all go through the
 * shared `VoiceController`, and a recording is cut off at five minutes. The flags `isTimeout`,
 * `isAnim` and `isPlayed` let the checked-state listeners of the record, play and delete buttons
 * tell user taps apart from changes made in code. `refreshUi` works out which buttons are enabled
 * from those checked states and from `controller.getCount()`. When sent, the voice file is
 * uploaded to file storage and its file id is posted as an announcement, while a screen-bright
 * wake lock is held from `onResume` to `onPause`.
 */
package com.quaviro.sled.fragment;

import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.sled.animate.AnimHelper;
import com.quaviro.sled.animate.ShakeAnimator;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.leaderbulletin.VoiceController;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.CheckedImageView;
import com.quaviro.sled.view.CheckedImageView2;
import com.quaviro.sled.view.CommonDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BulletinVoiceEditFragment extends BulletinEditFragment {
    /**
     * Optional summary text; `validate` caps it at 1000 characters, and it becomes part of the
     * message title built in `generateMsgDiskContent`.
     */
    protected EditText describeText;

    private TextView timeView;
    private TextView timeOut;

    private CheckedImageView2 playView;
    private TextView playText;
    private CheckedImageView2 recordView;
    private TextView recordText;
    private CheckedImageView2 deleteView;
    private TextView deleteText;

    /**
     * Row 0 holds the play button labels and row 1 the record button labels; column 0 is shown
     * when idle and column 1 while that action is running, as `refreshUi` picks them.
     */
    private String[][] text = new String[][]{
            new String[]{"试听", "暂停"},
            new String[]{"点击继续录音", "点击暂停"},
    };
    private PowerManager pManager;
    private PowerManager.WakeLock mWakeLock;
    private VoiceController controller;

    /**
     * Set once the five-minute limit is reached; while true, checking record only shows the
     * warning, until the re-record dialog clears it.
     */
    private boolean isTimeout = false;
    /**
     * Makes the 4.5-minute warning shake play at most once per recording; cleared on re-record.
     */
    private boolean isAnim = false;
    /**
     * Set by the player-complete callback so that the `playView.setChecked(false)` that follows
     * does not call `pausePlayer` on a player that has already finished; the play listener resets
     * it.
     */
    private boolean isPlayed = false;

    private static final String TAG = "BulletinVoiceEditActivity.Lock";

    @Override
    protected int getResId() {
        return R.layout.leader_bulletin_voice_edit_activity;
    }

    @Override
    protected void initViews() {
        super.initViews();
        describeText = findViewById(R.id.edit_dec);
        timeView = findViewById(R.id.time_view);
        timeOut = findViewById(R.id.time_out);

        playView = findViewById(R.id.play_view);
        playText = findViewById(R.id.play_text);
        recordView = findViewById(R.id.record_view);
        recordText = findViewById(R.id.record_text);
        deleteView = findViewById(R.id.del_view);
        deleteText = findViewById(R.id.del_text);

        controller = VoiceController.getInstance(getActivity());
        // Discards anything the shared controller still holds, so the screen starts with no
        // recording.
        controller.clean();

        // Play and delete stay disabled until `refreshUi` finds `getCount() > 0`.
        playView.setEnabled(false);
        deleteView.setEnabled(false);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(describeText.hasFocus()){
					describeText.clearFocus();

                    InputMethodManager.hideSoftInputFromWindow();
                }
			}
		});

        // Typing in the summary stops recording, because unchecking runs the record listener and
        // that calls `stopRecorder`; returning false lets the `EditText` still handle the touch.
        describeText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(recordView.isChecked())
					recordView.setChecked(false);
                return false;
            }
		});

        findViewById(R.id.text_llyt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				describeText.requestFocus();
				if(recordView.isChecked())
					recordView.setChecked(false);
			}
		});

        this.playView.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView checkedImgeView, boolean isChecked) {
                // When `isPlayed` is true the uncheck came from playback finishing, so no pause is
                // sent and the flag is only consumed.
                if(!isPlayed) {
                    if (isChecked) controller.startPlayer();
                    else controller.pausePlayer();

                } else isPlayed = false;
                refreshUi();
            }
        });

        this.recordView.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView checkedImgeView, boolean isChecked) {
                // After a timeout, a tap that checks record is reverted at once; the revert comes
                // back here with `isChecked` false, which does nothing.
                if(isTimeout) {

                    if(isChecked) {
                        showTimeOut();
                        recordView.setChecked(false);
                    }

                } else {

                    // Unchecking play runs its listener, which calls `refreshUi`, so the UI is
                    // refreshed exactly once on either path, and before the recorder starts.
                    if (playView.isChecked()) playView.setChecked(false);
                    else refreshUi();
                    if (isChecked) {
                        controller.startRecorder();
                        // A new recording clears any leftover completion flag so that the next
                        // pause of playback is not swallowed.
                        isPlayed = false;
                    } else
                        controller.stopRecorder();

                }

            }
        });

        deleteView.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView checkedImgeView, boolean isChecked) {

                new CommonDialog(getActivity()).showCommonDialog("重录",
                        "重录将会删除当前录音，您确定要重录吗？",
                        new Method.Action1<String>() {
                            @Override
                            public void invoke(String s) {
                                // Runs when the dialog action is invoked: it resets the timeout
                                // and warning state and clears the recording, then `refreshUi`
                                // works out the buttons again from the controller's count.
                                isTimeout = false;
                                controller.clean();
                                isAnim = false;
                                refreshUi();

                            }
                        });
            }
        });

        controller.setOnPlayerCompleteListener(new Method.Action() {
            @Override
            public void invoke() {
                // Set before unchecking so that the play listener skips `pausePlayer`.
                isPlayed = true;
                playView.setChecked(false);
            }
        });

        controller.setOnTimeChangedListener(new Method.Action1<Long>() {
            @Override
            public void invoke(final Long time) {

                // View updates from the time callback are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Recording stops at five minutes; a warning is shown from four and a half minutes
                        if(time > 1000 * 5 * 60) {

                            // Unchecking happens while `isTimeout` is still false, so the record
                            // listener takes its normal branch and calls `stopRecorder`; setting
                            // the flag afterwards blocks any restart.
                            recordView.setChecked(false);
                            isTimeout = true;
                        }
                        else if(time > 1000 * 4.5 * 60 && !isAnim) {

                            showTimeOut();
                            isAnim = true;
                        }

                        // The displayed time is clamped to 300000 ms, so a late tick past the
                        // limit still reads as five minutes.
                        if(time > 1000 * 5 * 60) timeView.setText(VoiceController.parseTimeString(1000L * 5 * 60));
                        else timeView.setText(VoiceController.parseTimeString(time));
                    }
                });

            }
        });
    }

    /**
     * Resolves the colour through the activity, so the fragment must be attached.
     */
    protected int getColor(int resId) {

        return getActivity().getResources().getColor(resId);
    }

    /**
     * Turns the time-limit label red and shakes it for 1000 ms.
     */
    protected void showTimeOut() {

        timeOut.setTextColor(getColor(R.color.red));
        AnimHelper.with(new ShakeAnimator()).duration(1000).playOn(timeOut);
    }

    /**
     * Checks three states in priority order. Recording disables send, play and delete. Playing
     * disables only delete. Idle enables send, and enables play and delete only when the
     * controller holds recorded content.
     */
    private void refreshUi() {

        if(recordView.isChecked()) {

            okView.setEnabled(false);

            recordText.setText(text[1][1]);

            playView.setEnabled(false);
            playText.setTextColor(getColor(R.color.gray_white));;
            deleteView.setEnabled(false);
            deleteText.setTextColor(getColor(R.color.gray_white));

        } else if(playView.isChecked()){

            playText.setText(text[0][1]);

            deleteView.setEnabled(false);
            deleteText.setTextColor(getColor(R.color.gray_white));

        } else {

            okView.setEnabled(true);

            recordText.setText(text[1][0]);
            playText.setText(text[0][0]);

            if(controller.getCount() > 0) {

                playView.setEnabled(true);
                playText.setTextColor(getColor(R.color.black));
                deleteView.setEnabled(true);
                deleteText.setTextColor(getColor(R.color.black));

            } else {

                playView.setEnabled(false);
                playText.setTextColor(getColor(R.color.gray_white));
                deleteView.setEnabled(false);
                deleteText.setTextColor(getColor(R.color.gray_white));
            }
        }
    }

    @Override
    protected String validate() {
        // Checks the summary length first, then that audio is present; on success it stops
        // playback and greys out play and delete before returning the superclass's result.
        String text = this.describeText.getText().toString();
        String err = null;
        if(text.length() > 1000) {
            err = "消息概要不得多于1000字";
        }else if(controller.getCount() <= 0) {
            err = "请添加语音消息";
        }else{
            if(playView.isChecked()) playView.toggle();
            playView.setEnabled(false);
            playText.setTextColor(getColor(R.color.gray_text));;
            deleteView.setEnabled(false);
            deleteText.setTextColor(getColor(R.color.gray_text));
        }
        return err == null ? super.validate() : err;
    }

    @Override
    protected boolean isEmpty() {
        // Empty only when there is neither recorded audio nor summary text.
        return controller.getCount() <= 0 && describeText.getText().length() <= 0;
    }

    @Override
    protected boolean sendMessageInThread() {
        long s = System.currentTimeMillis();

        String path = controller.madeVoice();

        LogPrint.error(System.currentTimeMillis() - s);

        File f = new File(path);
        // A blank path or missing file fails the send without uploading.
        if(!StringUtil.isNullOrWhiteSpace(path) && f.exists()){

            String accountId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            try {
                String diskId = FileStorageClient.getInstance().putFile(f.getName(), f,null, null, null)
                        .getFileId();
                // Without a storage file id there is nothing to reference, so the send fails.
                if (StringUtil.isNullOrWhiteSpace(diskId)) 	return false;

                String msgDiskContent = generateMsgDiskContent(FileUtil.getFileExtentions(path),
                        diskId, f.getName(), f.length(), describeText.getText().toString());

                // Type 6 and the content JSON are added to the shared `contactParams` before the
                // request is made.
                contactParams.put("msgType", 6);
                contactParams.put("content", msgDiskContent);

                DataResult<String> res = new DataResult<String>();
                res.setM("操作失败！");

                JSONObject json = HttpRequestClient.doRequest("odata/sendAnnouncementWithType?$format=json"
                        , HttpRequest.HttpType.POST, contactParams, null);
                // The result is read from the `sendAnnouncementWithType` key; if that key is
                // missing, `getString` throws, and the catch below turns it into a failed send.
                res.init(json.getString("sendAnnouncementWithType"));
                // An unsuccessful result is thrown so that the catch reports it as false.
                if(!res.isS()) throw new CustomException(res.getM());
                // The recording is cleared only once the announcement is sent, so a failed upload
                // or request can be sent again.
                controller.clean();

            } catch (Exception e) {
                // Any upload, JSON or request failure ends up here, and the recording is kept.
                e.printStackTrace();
                return false;
            }

            return true;

        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        pManager = ((PowerManager)getActivity().getSystemService(getActivity().POWER_SERVICE));
        // Keeps the screen bright while this fragment is resumed; `onPause` releases the lock.
        mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, TAG);
        mWakeLock.acquire();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Unchecking goes through the listeners, so playback pauses and the recorder stops when
        // the fragment pauses.
        if(playView.isChecked())
            playView.setChecked(false);
        if(recordView.isChecked())
            recordView.setChecked(false);

        controller.isPause = false;

        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the controller before the superclass teardown.
        controller.destroy();
        super.onDestroy();
    }

    /**
     * Builds the content JSON holding the file extension, storage id as `download_url`, name and
     * size. The title is the user's name, then ": ", then the summary, and a blank summary is
     * replaced by a default phrase. It returns null on `JSONException`.
     */
    public  static String generateMsgDiskContent(String extension, String url, String fileName, long size, String summary)
    {
        try {
            if (StringUtil.isNullOrWhiteSpace(summary))
                summary = "发表了一段讲话";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extension", extension);
            jsonObject.put("download_url", url);
            jsonObject.put("file_name", fileName);
            jsonObject.put("size", size);

            jsonObject.put("msgTitle", ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName()
                    + ": " + summary);

            LogPrint.debug(jsonObject.toString());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
