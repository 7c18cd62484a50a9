/*
 * Measures an audio file with MediaPlayer and returns whole seconds, never below 1; a missing file
 * or any exception gives -1.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

public class AudioUtil {
	
	/**
	 * 获取音频时长（秒），失败返回 -1
	 */
	public static int getAudioDuration(Context context, String filePath){
		try {
			File file = new File(filePath);
			if(file.exists()){
				MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(file));
				// Rounds up, so 2500 ms becomes ceil(2.5) = 3 seconds.
				int duraint = (int)Math.ceil(mp.getDuration() / 1000.0);
				if(duraint<1) duraint = 1;
				if(duraint == 61)//60.xxx秒向上取整为61秒，按60秒计
					duraint=60;
				mp.release();
				return duraint;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
}
