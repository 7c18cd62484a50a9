/*
 * Abstract base that recolors images for a theme. drawColorForBitmap keeps only the alpha of a
 * bitmap and paints it in one color, and the set helpers pass resources, bitmaps or drawables
 * through it into views. change stores a version number and then calls the subclass init. setColor
 * writes a shared color into ATCompileUtil.ATColor.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.sled.atcompile.ATCompileUtil;

public abstract class BGTheme {
	/**
	 * Stays -1 until change is first called.
	 */
	private int version = -1;
	
	private Context context;
	
	public int getVersion(){
		return version;
	}
	
	public BGTheme(Context context){
		this.context = context;
	}
	
	/**
	 * 改为自定义背景色
	 */
	public void setColor(int bgCcolor){
		// VERSION is raised only on an actual change, so setting the same color twice leaves it
		// alone.
		if(ATCompileUtil.ATColor.COMMON_BG!=bgCcolor){
			ATCompileUtil.ATColor.COMMON_BG=bgCcolor;	
			ATCompileUtil.ATColor.VERSION++;
		}		
	}
	
	public void setImageResource(ImageView imageView,int image_id,int backgroudColor){
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), image_id);
		imageView.setImageBitmap(drawColorForBitmap(bm,backgroudColor));
	}
	
	public void setImageBitmap(ImageView imageView,Bitmap bitmap,int backgroudColor){
		imageView.setImageBitmap(drawColorForBitmap(bitmap,backgroudColor));
	}
	
	public void setImageBitmap(ImageView imageView,Drawable drawable,int backgroudColor){
		Bitmap bm = GraphicsHelper.drawableToBitmap(drawable);
		imageView.setImageBitmap(drawColorForBitmap(bm,backgroudColor));
	}
	
	public void setBackgroundColor(View view,int color){
		view.setBackgroundColor(color);
	}
	
	public void setBackgroundDrawable(View view, Drawable drawable,int color){
		Bitmap bm = GraphicsHelper.drawableToBitmap(drawable);
		view.setBackgroundDrawable(new BitmapDrawable(drawColorForBitmap(bm,color)));
	}
	
	public void setBackgroundDrawable(View view, int image_id,int color){
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), image_id);
		view.setBackgroundDrawable(new BitmapDrawable(drawColorForBitmap(bm,color)));
	}
	
	
	public static Bitmap drawColorForBitmap(Bitmap bm,int color){
		Bitmap newBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(newBm);
		Paint mPaint = new Paint();
		mPaint.setColor(color);
		// extractAlpha gives a mask; drawing it with a colored Paint fills each pixel with that
		// color scaled by its alpha, keeping the shape but losing the original colors.
		Bitmap alphaBitmap = bm.extractAlpha();
		mCanvas.drawBitmap(alphaBitmap, 0, 0, mPaint);
		return newBm;
	}
	
	public void change(int version){
		// The version is set before init runs, so init can read the new value through getVersion.
		this.version = version;
		init();
	}
		
	protected abstract void init();
}
