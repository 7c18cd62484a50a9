/*
 * Draws up to ten white bars stacked up from the bottom, each one wider than the one below.
 * setWave sets how many are drawn.
 */
package com.quaviro.sled.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("DrawAllocation")
public class ChatMicWave extends View {
	private int height;
	private int num = 0;
	private int WHITE_STRIPE_HEIGHT = 0;
	private int ITEM_HEIGHT = 0;
	private int ITEM_WIDTH = 0;
	
	private final static float MAX_WAVE = 2.3f;
	public ChatMicWave(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		height = getMeasuredHeight();
		ITEM_HEIGHT = height / 10;
		ITEM_WIDTH = getMeasuredWidth() / 4;
		int itemIncres = ITEM_WIDTH/5;
		WHITE_STRIPE_HEIGHT = (int) (ITEM_HEIGHT*0.6f);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		for(int i = 0;i < num;i++)
			canvas.drawRect(new Rect(0,height - (i+1)*ITEM_HEIGHT,ITEM_WIDTH+itemIncres*i,height - (i+1)*ITEM_HEIGHT + WHITE_STRIPE_HEIGHT), paint);
	}
	
	public void setWave(float wave){
		// The bar count scales wave against MAX_WAVE and is clamped to 0..10: 1.15 gives 5 bars,
		// and 2.3 or more gives 10.
		num = (int) ((10*wave)/MAX_WAVE);
		if(num > 10)
			num = 10;
		if(num < 0)
			num = 0;
		invalidate();
	}
}
