/*
 * TextView that paints its own string, given through setText(String), and wraps it by hand to the
 * view width. It resizes its layout params to fit the number of lines. The first wrapping draw
 * caches the lines so that later draws only repaint them, and setText clears that cache. Text size
 * comes from the screen level reported by ScreenUtil.
 */
package com.quaviro.sled.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class DiskNameTextView extends TextView
{
	private Paint paint;
	private String text;
	private int textSize = 25;
	private int textColor = R.color.black;

	public DiskNameTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		int size = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textSize", 28);
		int colorId = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textColor", context.getResources().getColor(R.color.black));

		init(size, colorId);
	}

	private boolean hasDrawed = false;

	/**
	 * type chooses which LayoutParams class onDraw casts to: 0 for a LinearLayout parent, any
	 * other value for a RelativeLayout parent. A mismatch with the real parent throws
	 * ClassCastException.
	 */
	public void setParentType(int type) {
		this.type = type;
	}

	int type = 0;

	public DiskNameTextView(Context context)
	{
		super(context);
		init(28, context.getResources().getColor(R.color.black));
	}

	private void init(int size, int colorId)
	{
		textColor = colorId;

		// Levels 1 to 5 map to 15, 18, 25, 30 and 40 px; any other level keeps the default of 25.
		int leavel = ScreenUtil.getScreenLevel(getContext());
		if (leavel == 1)
		{
			textSize = 15;
		}
		else if (leavel == 2)
		{
			textSize = 18;
		}
		else if (leavel == 3)
		{
			textSize = 25;
		}
		else if (leavel == 4)
		{
			textSize = 30;
		}
		else if (leavel == 5)
		{
			textSize = 40;
		}

		paint = new Paint();  
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);//设置画笔样式为实心  
        paint.setAntiAlias(true);//消除锯齿
	}


	private List<String> lines;
	@SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas)
    {
		super.onDraw(canvas);

		// Only the string held in this class is painted; blank text adds nothing to what
		// super.onDraw drew.
		if (text == null || text.trim().equals(""))
			return;

		if (lines != null)
		{
			for (int i = 0; i < lines.size(); i++)
			{
				canvas.drawText(lines.get(i), 0, (i + 1) * textSize, paint);
			}
		}
		else
		{
			//按视图宽度把文本拆成多行，逐行绘制
			int width = this.getWidth();
			int widthTxt = (int) paint.measureText(text, 0, text.length());
			// widthTxt / width is integer division, so ceil changes nothing and the count is the
			// quotient plus one. For example, 700 px of text in a 300 px view gives 3 lines and a
			// height of 3.5 × textSize.
			int line = (int) Math.ceil(widthTxt / width) + 1;

			// Layout params are rewritten only until a wrapped draw has happened; setLayoutParams
			// leads to another layout and draw.
			if (!hasDrawed)
			{
				if (type == 0)
				{
					LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) this.getLayoutParams();
					rlp.width = width;
					rlp.height = textSize * line + textSize / 2;
					this.setLayoutParams(rlp);
				}
				else
				{
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) this.getLayoutParams();
					rlp.width = width;
					rlp.height = textSize * line + textSize / 2;
					this.setLayoutParams(rlp);
				}

			}

			if (widthTxt < width)
			{
				canvas.drawText(text, 0, textSize, paint);
			}
			else
			{
				int index = 0;
				int currLine = 1;
				String currPaint = "";
				lines = new ArrayList<String>();
				// Starting guess for the number of characters per line. For example, 60 characters
				// measuring 700 px in a 300 px view gives 60 / (2.33 + 2) ≈ 13.
				int lineWords = (int) (text.length() / ((float) widthTxt / width + 2));
				// The substring from index to i grows until it no longer fits. The last piece that
				// fitted is drawn, the next line starts at the first character left out, and i
				// jumps ahead by the guess again. Lines are spaced textSize + 2 px apart.
				for (int i = lineWords; i < text.length(); i++)
				{
					String s = text.substring(index, i);
					int w = (int) paint.measureText(s, 0, s.length());
					if (w < width)
					{
						currPaint = s;
						if (i == text.length() - 1)
						{
							currPaint = text.substring(index, i + 1);
							canvas.drawText(currPaint, 0, (textSize + 2) * currLine, paint);
							lines.add(currPaint);
						}
					}
					else
					{
						canvas.drawText(currPaint, 0, (textSize + 2) * currLine, paint);
						lines.add(currPaint);
						index = i - 1;
						currLine++;
						i--;
						if (i + lineWords < text.length())
							i = i + lineWords;
					}
				}

				hasDrawed = true;
			}
		}
    }

	@Override
	public String getText()
	{
		return text;
	}

	/**
	 * Replaces the painted text and clears the cached lines and the sized flag, so the next draw
	 * measures and resizes again.
	 */
	public void setText(String text)
	{
		this.text = text;
		lines = null;
		hasDrawed = false;
		invalidate();
	}
	

}
