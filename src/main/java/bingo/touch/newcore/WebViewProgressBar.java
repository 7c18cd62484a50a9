/*
 * Draws a thin horizontal bar, HEIGHT pixels tall, whose filled length follows a 0 to 100 progress
 * value and is painted with a three-color gradient. setProgress and setColors both trigger a
 * redraw.
 */
package bingo.touch.newcore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class WebViewProgressBar extends View  {

	 private int progress = 1;
	 private  int startColor = Color.parseColor("#fece90");
	 private  int middleColor = Color.parseColor("#fbab43");
	 private  int endColor = Color.parseColor("#fdab41");
	 private  Paint paint;
	 public static final int HEIGHT=3;
	 /**
	  * Static, so every bar shares the last color array set, while each bar's paint keeps its own
	  * shader.
	  */
	 private static int [] colors;
	 
	 public WebViewProgressBar(Context context) {
		 super(context);
		 
		 colors = new int [] {startColor, middleColor, endColor};
		 // The gradient runs from x 0 to 100 and mirrors beyond that, so the colors repeat every
		 // 100 pixels whatever the bar's width.
		 LinearGradient shader = new LinearGradient(0, 0, 100, HEIGHT, colors, null, Shader.TileMode.MIRROR);
		 paint  = new Paint(Paint.DITHER_FLAG);
		 paint.setStyle(Paint.Style.STROKE);
		 paint.setStrokeWidth(HEIGHT);
		 paint.setAntiAlias(true);
		 paint.setShader(shader);
		 
	 }
	 
	 public WebViewProgressBar(Context context, AttributeSet attrs)
	 {
		super(context, attrs);
	 }
	 
	 public void setProgress(int progress) {
		 this.progress = progress;
		 invalidate();
	 } 
	 
	 @Override
	 protected void onDraw(Canvas canvas) {
		 // Integer arithmetic: a 720-pixel-wide bar at progress 45 fills 720*45/100 = 324 pixels.
		 canvas.drawRect(0, 0, getWidth() * progress / 100 , HEIGHT, paint);	
	 }

	 /**
	  * 修改进度条颜色
	  * @param startColor 渐渐 开始颜色
	  * @param middleColor 中间 颜色
	  * @param endColor  结束 颜色
	  */
	 public void setColors(int startColor,int middleColor,int endColor) {
		 this.startColor=startColor;
		 this.middleColor=middleColor;
		 this.endColor=endColor;
		 colors = new int [] {startColor, middleColor, endColor};
		 // Only the one-argument constructor creates the paint, so the shader is replaced only
		 // when a paint exists.
		 if (paint != null) {
			 paint.setShader(new LinearGradient(0, 0, 100, HEIGHT, colors, null, Shader.TileMode.MIRROR));
		 }
		 invalidate();
	 }
}
