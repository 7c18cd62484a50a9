package bingo.touch.newcore;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.apache.cordova.api.LOG;

/*
 * 输入 法 改变监听器
 *这个类主要是用来检测 界面改变的 得到软键盘的 显示起停 放置父类
 * */
public class RelativeLayoutSoftKeyboardDetect extends RelativeLayout {
	private String TAG = "RelativeLayoutSoftKeyboardDetect";

	private int oldHeight = 0; // Need to save the old height, so when
								// onMeasure() is called, we can tell if we are
								// opening or closing the keyboard
	private int oldWidth = 0; // Need to save the old width

	private int screenWidth = 0; // The screen width
	private int screenHeight = 0; // The screen height

	private Activity app = null; // This class should only be created from the
									// main activity
	private ImplCordova implCordova = null;
 
	/**  构造此类*/
	public RelativeLayoutSoftKeyboardDetect(Context context, int width,
			int height) {
		super(context);

		// Save the width and height
		this.screenWidth = width;
		this.screenHeight = height;

		// The context must be an Activity, or the cast throws.
		this.app = (Activity) context;
	} 
	/**  构造此类*/
	public RelativeLayoutSoftKeyboardDetect(Context context,
			ImplCordova implCordova, int width, int height) {
		super(context);

		// Save the width and height
		this.screenWidth = width;
		this.screenHeight = height;
 
		this.app = (Activity) context;

		this.implCordova = implCordova;
	}
 
	/**
	 * Every child added this way fills the layout, whatever params it carried.
	 */
	@Override
	public void addView(View child) {
		// 内容 页面 添加
		super.addView(child, new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Infers the keyboard from height changes between measures. The first pass and unchanged
	 * heights are ignored. A width equal to the stored screenHeight counts as rotation and swaps
	 * the stored sizes, e.g. 720x1280 becomes 1280x720. Otherwise taller fires hidekeyboard and
	 * shorter fires showkeyboard. Without implCordova nothing is sent.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		invalidate();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		LOG.v(TAG, "We are in our onMeasure method");

		// Get the current height and width
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		LOG.v(TAG, "Old Height = %d", oldHeight);
		LOG.v(TAG, "Height = %d", height);
		LOG.v(TAG, "Old Width = %d", oldWidth);
		LOG.v(TAG, "Width = %d", width);

		// Determine if the width or height changed
		// 过滤掉 第一次 和软键盘弹出的没有宽高改变情况
		if (oldHeight != 0 && oldHeight != height) {
			if (this.screenHeight == width) {
				// Swap the variables on an orientation change
				// 判断 只是 翻转90度
				int tmp_var = this.screenHeight;
				this.screenHeight = this.screenWidth;
				this.screenWidth = tmp_var;
				LOG.v(TAG, "Orientation Change");
			} else if (height > oldHeight) { // 软键盘隐藏
				// If the height as gotten bigger then we will assume the
				// software keyboard was hidden
				if (this.implCordova != null) {
					this.implCordova.currWebViewWrapper
							.getWebView()
							.sendJavascript(
									"cordova.fireDocumentEvent('hidekeyboard');");
				}
			}
			// If the height as gotten smaller then we will assume the software
			// keyboard was displayed
			else if (height < oldHeight) {
				if (this.implCordova != null) {
					this.implCordova.currWebViewWrapper
							.getWebView()
							.sendJavascript(
									"cordova.fireDocumentEvent('showkeyboard');");
				}
			}
		} else {
			LOG.d(TAG, "Ignore this event");
		}

		// Save the old height and width
		oldHeight = height;
		oldWidth = width;
	}
}
