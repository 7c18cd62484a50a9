/*
 * Draws the 27 index characters in equal rows down the view and maps a touch's height to one of
 * them; while the finger is down it shows that letter in textView and asks the list's
 * SectionIndexer for its first row. Lifting or cancelling hides the letter again.
 */
package bingo.touch.newcore.plugins.contractEx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * The letter index beside a list: touching a letter shows it in the text view and scrolls the list to
 * the first row of that section (the list's adapter is a SectionIndexer).
 */
public class SideBar extends View {
	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private ListView listView;
	private TextView textView;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
		initialize();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		paint.setColor(0xFF666666);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float rowHeight = (float) getHeight() / LETTERS.length;
		// Each baseline sits three quarters down its row, e.g. row height 20 puts '#' at 15 and
		// 'A' at 35.
		for (int i = 0; i < LETTERS.length; i++)
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, rowHeight * (i + 1) - rowHeight / 4, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With height 540, a touch at y 100 gives 100 / 540 * 27 = 5, which is 'E'.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// A finger dragged above or below the view yields '#' or 'Z' instead of an out-of-range
		// index.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		char letter = LETTERS[index];
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (textView != null)
				textView.setVisibility(View.INVISIBLE);
			return true;
		}
		if (textView != null) {
			textView.setText(String.valueOf(letter));
			textView.setVisibility(View.VISIBLE);
		}
		if (listView != null && listView.getAdapter() instanceof SectionIndexer) {
			int position = ((SectionIndexer) listView.getAdapter()).getPositionForSection(letter);
			if (position != -1)
				listView.setSelection(position);
		}
		// Returning true claims the gesture, so the moves after the first touch keep arriving
		// here.
		return true;
	}
}
