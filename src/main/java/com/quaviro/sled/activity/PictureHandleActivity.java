package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaviro.sled.R;
import com.quaviro.sled.util.Method;

/**
 * Turns a picked or photographed picture into a square avatar. The picture is shown cropped to the
 * square that will be kept (its centre); 确定 hands that square, scaled to OUTPUT_SIZE pixels, to
 * the listener together with this activity, which the listener finishes once it has taken the
 * bitmap. 取消 closes the screen without calling the listener.
 */
public class PictureHandleActivity extends CMBaseActivity {

	public static final int OUTPUT_SIZE = 180;
	/** largest side the picture is decoded at */
	protected static final int MAX_DECODE_SIZE = 1024;

	/** the listener can't travel in an intent, so the last caller's one is kept here */
	protected static Method.Action2<Activity, Bitmap> handledListener;

	/**
	 * filePath is a local file path; the selector may hand over several, comma-separated, of
	 * which the first is used.
	 */
	public static void startPictureHandleActivity(Context context, String filePath, Method.Action2<Activity, Bitmap> onHandledListener) {
		handledListener = onHandledListener;
		Intent intent = new Intent(context, PictureHandleActivity.class);
		intent.putExtra("filePath", filePath);
		context.startActivity(intent);
	}

	protected Bitmap bitmap;
	protected ImageView imageView;
	protected View backView;
	protected View okView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_handle_activity);

		String filePath = getIntent().getStringExtra("filePath");
		if (filePath != null)
			bitmap = decode(filePath.split(",")[0]);
		if (bitmap == null) {
			Toast.makeText(this, "图片加载失败！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected void initViews() {
		super.initViews();
		imageView = (ImageView) findViewById(R.id.image_view);
		backView = findViewById(R.id.back_view);
		okView = findViewById(R.id.ok_view);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		okView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bitmap square = cropSquare(bitmap, OUTPUT_SIZE);
				if (handledListener != null)
					handledListener.invoke(PictureHandleActivity.this, square);
				else
					finish();
			}
		});
	}

	/**
	 * Decodes the file at a power-of-two sample size that keeps both sides near MAX_DECODE_SIZE;
	 * null if it isn't a picture.
	 */
	protected static Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= MAX_DECODE_SIZE || options.outHeight / (sampleSize * 2) >= MAX_DECODE_SIZE)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The centred square of the bitmap, scaled to size x size.
	 */
	protected static Bitmap cropSquare(Bitmap source, int size) {
		int side = Math.min(source.getWidth(), source.getHeight());
		int x = (source.getWidth() - side) / 2;
		int y = (source.getHeight() - side) / 2;
		Bitmap square = Bitmap.createBitmap(source, x, y, side, side);
		return Bitmap.createScaledBitmap(square, size, size, true);
	}
}
