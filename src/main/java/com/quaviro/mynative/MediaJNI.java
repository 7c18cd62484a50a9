/*
 * Stand-in for the app's native media helper (libmedia JNI, not in the tree), written from the
 * app's calls (VideoRecordFragment, VideoPlayActivity, MicroblogTweetManager, NewChatDiskFileLoader,
 * MediaVoice, VoiceController) and doing the work in plain Java: a video thumbnail through the
 * platform's MediaMetadataRetriever, AMR voice segments joined frame by frame, and "compress" as a
 * plain copy of the recording (no transcoding). See README.
 */
package com.quaviro.mynative;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class MediaJNI {

    /** Header of an AMR-NB file; the frames follow it. */
    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();

    /**
     * Writes the first frame of the video as a JPEG to thumbPath. Throws if the video has no
     * frame to take.
     */
    public static void generateThumb(String videoPath, String thumbPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            retriever.setDataSource(videoPath);
            frame = retriever.getFrameAtTime(0);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (frame == null) {
            throw new RuntimeException("no frame in " + videoPath);
        }
        OutputStream out = null;
        try {
            File thumbFile = new File(thumbPath);
            if (thumbFile.getParentFile() != null) {
                thumbFile.getParentFile().mkdirs();
            }
            out = new FileOutputStream(thumbFile);
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            frame.recycle();
            closeQuietly(out);
        }
    }

    /**
     * Makes the video to send from the recording. No transcoder is at hand, so the recording
     * (already H.264/AAC from MediaRecorder) is copied as it is.
     */
    public static void compress(String srcPath, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(destPath);
            copy(in, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Joins two AMR recordings into destPath: the first file whole, then the frames of the
     * second (its header dropped). On failure nothing is left at destPath.
     */
    public static void concatAudio(String firstPath, String secondPath, String destPath) {
        InputStream first = null;
        InputStream second = null;
        OutputStream out = null;
        try {
            out = new FileOutputStream(destPath);
            File firstFile = new File(firstPath);
            boolean hasFirst = firstFile.exists() && firstFile.length() > 0;
            if (hasFirst) {
                first = new FileInputStream(firstFile);
                copy(first, out);
            }
            second = new FileInputStream(secondPath);
            if (hasFirst) {
                byte[] header = new byte[AMR_HEADER.length];
                int read = 0;
                while (read < header.length) {
                    int n = second.read(header, read, header.length - read);
                    if (n < 0) break;
                    read += n;
                }
                if (!Arrays.equals(header, AMR_HEADER)) {
                    out.write(header, 0, read);
                }
            }
            copy(second, out);
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(out);
            out = null;
            new File(destPath).delete();
        } finally {
            closeQuietly(first);
            closeQuietly(second);
            closeQuietly(out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
