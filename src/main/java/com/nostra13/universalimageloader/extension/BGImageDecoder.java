package com.nostra13.universalimageloader.extension;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

/**
 * The app's image decoder (AppInit): UIL's stock decoding (sampling to the target size, EXIF
 * orientation when the options ask for it) without its debug log.
 */
public class BGImageDecoder extends BaseImageDecoder {

	public BGImageDecoder() {
		super(false);
	}
}
