/*
 * Binds one voice-message chat row: it inflates a sender-side or receiver-side bubble, then picks
 * its look from the message's send status and the voice file's status. For a sent message, INIT
 * starts or joins a download, OK shows the duration and widens the bubble, and FAIL shows the
 * failed background. A message still sending attaches to an upload already registered for its
 * file. Upload and download progress flows through the one subscriber this holder keeps, into
 * setProgress, which moves the work to the main thread; completion or error calls refresh to
 * rebind. A tap either retries the download or starts or stops playback through the shared voice
 * player.
 */
package com.quaviro.message.view.viewholder;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.VoiceMessageContent;
import com.quaviro.sled.ui.CircleProgressBar;
import com.quaviro.sled.util.AudioUtil;
import com.quaviro.sled.utils.ChatVoicePlayer;

import java.io.File;

import rx.Subscriber;

public class VoiceMessageViewHolder extends MessageOrientationViewHolder implements View.OnClickListener {

    protected VoiceMessageContent messageContent;

    protected View bubbleLayout;
    protected ImageView voiceWaveView;
    protected CircleProgressBar progressBar;
    protected TextView voiceDuration;
    protected View voicePlayedStatus;

    /**
     * The holder's single live progress subscription. It is unsubscribed whenever it is replaced
     * or the row is rebound, so a recycled row stops drawing progress for an earlier message.
     */
    protected Subscriber<ProgressInfo> progressSubscriber;

    /**
     * Captured once from the inflated layout so setDefaultViews can undo the failed background
     * that setFailViews applies when the holder is reused.
     */
    private Drawable defaultBubbleBackground;

    public VoiceMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView;
        if(isReceiver)
            contentView = layoutInflater.inflate(R.layout.chat_msg_other_content_voice, null);
        else
            contentView = layoutInflater.inflate(R.layout.chat_msg_self_content_voice, null);

        bubbleLayout = contentView.findViewById(R.id.bubble_layout);
        defaultBubbleBackground = bubbleLayout.getBackground();
        voiceWaveView = (ImageView)contentView.findViewById(R.id.voice_wave_view);
        progressBar = (CircleProgressBar)contentView.findViewById(R.id.progress_bar);
        voiceDuration = (TextView)contentView.findViewById(R.id.voice_duration);
        if(isReceiver) {
            // Only the receiver layout is searched for a played-status view; on the sender side
            // this field stays null.
            voicePlayedStatus = contentView.findViewById(R.id.voice_played_status);
        }
        setContentView(contentView);
        contentView.setOnClickListener(this);
    }

    /**
     * Views may only be touched on the main thread, but progress arrives from download threads and
     * subscriber callbacks, so off-thread calls are posted to layout.
     */
    protected void setProgress(final int progress) {
        Looper myLooper = Looper.myLooper();
        // Looper.myLooper() is null on a thread without a looper, such as the plain download
        // thread, so such callers take the post branch.
        if(myLooper == Looper.getMainLooper()) {
            setProgressOnMainThread(progress);
        }
        else {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    setProgressOnMainThread(progress);
                }
            });
        }

    }

    protected void setProgressOnMainThread(int progress) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    @Override
    public void setMessageEntity(DMessageModel msgEntity) {
        // Detached before rebinding; otherwise progress from the previous message's transfer would
        // keep drawing on this recycled row.
        if(progressSubscriber != null) {
            progressSubscriber.unsubscribe();
            progressSubscriber = null;
        }
        super.setMessageEntity(msgEntity);
        messageContent = (VoiceMessageContent)msgEntity.getMessageContent();

        // Resets progress, duration, background and wave icon first, because the branches below
        // only add state on top of these defaults.
        setDefaultViews();

        VoiceMessageContent.VoiceStatus voiceStatus = messageContent.getVoiceStatus();
        // A successfully sent message needs its voice file locally, so the voice status chooses
        // between download, display or failure; any other status is left at the defaults.
        if(msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SUCCESS) {
            if(voiceStatus == VoiceMessageContent.VoiceStatus.INIT) {
                download();
            }
            else if(voiceStatus == VoiceMessageContent.VoiceStatus.OK) {
                setVoiceViews(messageContent.getFile());
            }
            else if(voiceStatus == VoiceMessageContent.VoiceStatus.FAIL) {
                setFailViews();
            }
        }
        else {
            // Stays false unless a registered uploader is found for the send file. A SENDING
            // message with no file or no active upload, and every other non-success status,
            // therefore ends in the failed look.
            boolean uploadState = false;
            if(msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING) {
                // Calling with 0 makes the progress bar visible right away, before any progress
                // event arrives.
                setProgress(0);
                if(messageContent.checkSendFile()) {
                    File sendFile = messageContent.getSendFile();
                    setVoiceViews(sendFile);
                    // Uploads are found by a key derived from the file, so a row rebound
                    // mid-upload attaches to the running uploader rather than starting another.
                    FileUploader fileUploader = FileUploader.uploadManager.get(FileStorageClient.getInstance().getUploadKey(sendFile));
                    if(fileUploader != null) {
                        uploadState = true;
                        fileUploader.getUploadSubject().subscribe(createProgressSubscriber());
                    }
                }
            }
            if(!uploadState)
                setFailViews();
        }
    }

    protected void setDefaultViews() {
        progressBar.setVisibility(View.INVISIBLE);
        voiceDuration.setVisibility(View.GONE);
        bubbleLayout.setBackgroundDrawable(defaultBubbleBackground);

        if(messageContent.isPlaying()) {
            if(isReceiver)
                voiceWaveView.setImageResource(R.drawable.chat_voice_wave_anim_other);
            else
                voiceWaveView.setImageResource(R.drawable.chat_voice_wave_anim_self);
            ((AnimationDrawable) voiceWaveView.getDrawable()).start();
        }
        else {
            if(isReceiver)
                voiceWaveView.setImageResource(R.drawable.chat_voice_wave3_other);
            else
                voiceWaveView.setImageResource(R.drawable.chat_voice_wave3_self);
        }
    }

    protected void setVoiceViews(File file) {
        // A result of -1 means no duration could be read; the duration text and padding then stay
        // as setDefaultViews left them.
        int duration = AudioUtil.getAudioDuration(layout.getContext(), file.getAbsolutePath());
        if(duration != -1) {
            int voiceViewLength = caculateViewLength(duration);

            voiceDuration.setVisibility(View.VISIBLE);
            // Shown in whole units with a trailing double quote, so 12 is displayed as 12".
            voiceDuration.setText(String.valueOf(duration) + "\"");

            // Extra length goes on the right for received bubbles and on the left for sent ones.
            // The padding on the other side is kept, and top and bottom are set to 0.
            if(isReceiver) {
                bubbleLayout.setPadding(bubbleLayout.getPaddingLeft(), 0, voiceViewLength, 0);
            }
            else {
                bubbleLayout.setPadding(voiceViewLength, 0, bubbleLayout.getPaddingRight(), 0);
            }
        }
    }
    protected void setFailViews() {
        bubbleLayout.setBackgroundResource(R.drawable.chat_voice_failed_other_selector);
    }

    protected void download() {
        // Captured as finals so the background thread keeps working on the message that was bound
        // when the download began, even if the holder is rebound meanwhile.
        final VoiceMessageContent messageContent = this.messageContent;
        final File file = messageContent.getFile();
        // A downloader already registered under the file's key means a download is running, so the
        // code subscribes to it instead of starting a second fetch.
        FileDownloader fileDownloader = FileDownloader.downloadManager.get(FileStorageClient.getInstance().getDownloadKey(file.getAbsolutePath()));
        if(fileDownloader == null) {
            setProgress(0);
            final Subscriber<ProgressInfo> subscriber = createProgressSubscriber();
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Blocks this background thread until the fetch ends and reports progress
                        // to the subscriber.
                        FileStorageClient.getInstance().getFile(messageContent.getDownloadUrl(), file.getAbsolutePath(), 0, 0, subscriber);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // On an exception the message is marked FAIL; the refresh in finally then
                        // rebinds, so setMessageEntity shows the failed or the playable views.
                        messageContent.setVoiceStatus(VoiceMessageContent.VoiceStatus.FAIL);
                    }
                    finally {
                        refresh();
                    }
                }
            }.start();
        }
        else {
            fileDownloader.getDownloadSubject().subscribe(createProgressSubscriber());
        }
    }

    /**
     * Maps a duration to extra bubble padding in piecewise steps. The compound += truncates each
     * float sum to int. Examples: 5 gives 5/10*50 = 25; 12 gives 50 + 2 = 52; 20 gives 110 + 5 =
     * 115; 30 gives 140 + 5 = 145; anything above 50 gives 150; 0 or less gives 0.
     */
    public int caculateViewLength(int duration) {
        int ret = 0;
        if(duration > 50)
            ret += 150;
        else if(duration > 25)
            ret += 140 + ((duration - 25) / 10f) * 10;
        else if(duration > 15)
            ret += 110 + ((duration - 15) / 30f) * 30;
        else if(duration > 10)
            ret += 50 + ((duration - 10) / 60f) * 60;
        else if(duration > 0)
            ret += ((duration / 10f) * 50);
        return ret;
    }

    @Override
    public void onClick(View v) {
        // Any status other than OK turns a tap into a download attempt, which lets a failed
        // message be retried.
        if(messageContent.getVoiceStatus() != VoiceMessageContent.VoiceStatus.OK) {
            download();
        }
        else {
            final VoiceMessageContent messageContent = this.messageContent;
            if(messageContent.isPlaying()) {
                ChatVoicePlayer.getInstance(context).stopVoice();
            }
            else {
                try {
                    // The flag is set before playback starts, so a rebind during playback keeps
                    // the animated wave through setDefaultViews.
                    messageContent.setIsPlaying(true);
                    File file = messageContent.getFile();

                    startWaveAnimte();
                    ChatVoicePlayer.getInstance(context).playVoice(file.getAbsolutePath(), new ChatVoicePlayer.OnVoicePlayCompleteListener() {
                        @Override
                        public void voicePlayComplete(String path) {
                            // Clears the flag and rebinds, so setDefaultViews puts back the static
                            // wave icon.
                            messageContent.setIsPlaying(false);
                            refresh();
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                    messageContent.setIsPlaying(false);
                    refresh();
                }
            }
        }
    }

    protected void startWaveAnimte() {
        if(isReceiver)
            voiceWaveView.setImageResource(R.drawable.chat_voice_wave_anim_other);
        else
            voiceWaveView.setImageResource(R.drawable.chat_voice_wave_anim_self);

        AnimationDrawable drawable = (AnimationDrawable) voiceWaveView.getDrawable();
        if(drawable != null)
            drawable.start();
    }

    protected Subscriber<ProgressInfo> createProgressSubscriber() {
        // Only one subscriber per holder is kept. Creating a new one unsubscribes the old one, so
        // a single stream updates the row.
        if(progressSubscriber != null) {
            progressSubscriber.unsubscribe();
            progressSubscriber = null;
        }
        progressSubscriber = new Subscriber<ProgressInfo>() {
            @Override
            public void onCompleted() {
                refresh();
            }

            @Override
            public void onError(Throwable e) {
                // Takes the content from the bound entity at the time of the error, marks it FAIL
                // and rebinds to show the failed look.
                VoiceMessageContent messageContent = (VoiceMessageContent)msgEntity.getMessageContent();
                messageContent.setVoiceStatus(VoiceMessageContent.VoiceStatus.FAIL);
                refresh();
            }

            @Override
            public void onNext(ProgressInfo progressInfo) {
                // The percent is passed straight on; setProgress handles calls that arrive off the
                // main thread.
                int offset = progressInfo.getPercent();
                setProgress(offset);
            }
        };
        return progressSubscriber;
    }
}
