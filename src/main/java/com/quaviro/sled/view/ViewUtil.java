package com.quaviro.sled.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.Method;

import java.util.ArrayList;

/**
 * View helpers shared by the screens: finding views in a tree, grouped-row backgrounds, list
 * styles, text insertion and the collapse animation of a deleted row.
 */
public class ViewUtil {

	/** Row backgrounds of a group: single, first, middle, last. */
	public static final int[] BG_RES = new int[] { R.drawable.single_item_click_bg, R.drawable.top_item_click_bg,
			R.drawable.middle_item_click_bg, R.drawable.bottom_item_click_bg };
	public static final int[] BG_RES2 = new int[] { R.drawable.single_item_click_bg2, R.drawable.top_item_click_bg2,
			R.drawable.middle_item_click_bg2, R.drawable.bottom_item_click_bg2 };

	/** Every view of the given type in the tree, root included, in depth-first order. */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> findViewsByType(View root, Class<T> type) {
		ArrayList<T> result = new ArrayList<T>();
		collect(root, new TypeMatcher(type), (ArrayList) result);
		return result;
	}

	public static ArrayList<View> findViewsById(View root, final int id) {
		ArrayList<View> result = new ArrayList<View>();
		collect(root, new Matcher() {
			@Override
			public boolean match(View v) {
				return v.getId() == id;
			}
		}, toObjects(result));
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> ArrayList<T> findViewsByTag(View root, final Object tag) {
		ArrayList<T> result = new ArrayList<T>();
		collect(root, new Matcher() {
			@Override
			public boolean match(View v) {
				return tag != null && tag.equals(v.getTag());
			}
		}, (ArrayList) result);
		return result;
	}

	public static View findViewByTag(View root, Object tag) {
		ArrayList<View> views = findViewsByTag(root, tag);
		return views.isEmpty() ? null : views.get(0);
	}

	/** The nearest ancestor of the given type, or null. */
	@SuppressWarnings("unchecked")
	public static <T> T findParent(View view, Class<T> type) {
		ViewParent parent = view == null ? null : view.getParent();
		while (parent != null) {
			if (type.isInstance(parent))
				return (T) parent;
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Gives each view the background of its place in the group (see BG_RES). With skipGone, views
	 * that are GONE don't count, so the visible ones still start and end the group.
	 */
	public static void setItemStyle(View[] views, int[] bgRes, boolean skipGone) {
		ArrayList<View> list = new ArrayList<View>();
		for (View v : views) {
			if (v != null && (!skipGone || v.getVisibility() != View.GONE))
				list.add(v);
		}
		int count = list.size();
		for (int i = 0; i < count; i++) {
			int res;
			if (count == 1)
				res = bgRes[0];
			else if (i == 0)
				res = bgRes[1];
			else if (i == count - 1)
				res = bgRes[3];
			else
				res = bgRes[2];
			View v = list.get(i);
			int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
			v.setBackgroundResource(res);
			v.setPadding(l, t, r, b);
		}
	}

	public static void setItemStyle(View[] views, int[] bgRes) {
		setItemStyle(views, bgRes, true);
	}

	public static void setItemStyle(View[] views) {
		setItemStyle(views, BG_RES, true);
	}

	/** Styles the children of a group. */
	public static void setItemStyle(ViewGroup group, int[] bgRes, boolean skipGone) {
		View[] views = new View[group.getChildCount()];
		for (int i = 0; i < views.length; i++)
			views[i] = group.getChildAt(i);
		setItemStyle(views, bgRes, skipGone);
	}

	public static void setItemStyle(ViewGroup group, int[] bgRes) {
		setItemStyle(group, bgRes, true);
	}

	public static void initListViewStyle(ListView listView) {
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(new ColorDrawable(Color.rgb(0xe5, 0xe5, 0xe5)));
		listView.setDividerHeight(1);
		listView.setFadingEdgeLength(0);
	}

	public static void initSwipeRefreshLayoutStyle(SwipeRefreshLayout layout) {
		layout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2,
				R.color.swiperefresh_color3, R.color.swiperefresh_color4);
	}

	/** Inserts text at the cursor, replacing any selection. */
	public static void insertText(EditText editText, String text) {
		Editable editable = editText.getText();
		int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
		int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
		editable.replace(start, end, text);
		editText.setSelection(Math.min(editable.length(), start + text.length()));
	}

	/** Inserts text with its spans (e.g. an @ name image) at the cursor, replacing any selection. */
	public static void insertText(EditText editText, CharSequence text) {
		Editable editable = editText.getText();
		int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
		int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
		editable.replace(start, end, text);
		editText.setSelection(Math.min(editable.length(), start + text.length()));
	}

	/** Text that can be selected and copied but not edited. */
	public static void makeReadOnlyTextView(TextView textView) {
		textView.setTextIsSelectable(true);
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);
		textView.setCursorVisible(false);
		textView.setKeyListener(null);
	}

	/** Whether the text was cut short with an ellipsis in its current layout. */
	public static boolean isElipsized(TextView textView) {
		Layout layout = textView.getLayout();
		if (layout == null)
			return false;
		int lines = layout.getLineCount();
		return lines > 0 && layout.getEllipsisCount(lines - 1) > 0;
	}

	/** Sets the listeners on every descendant of root (root itself excluded); null leaves one as it is. */
	public static void setAllChildViewOnClickListener(View root, View.OnClickListener clickListener,
			View.OnLongClickListener longClickListener) {
		if (!(root instanceof ViewGroup))
			return;
		ViewGroup group = (ViewGroup) root;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (clickListener != null)
				child.setOnClickListener(clickListener);
			if (longClickListener != null)
				child.setOnLongClickListener(longClickListener);
			setAllChildViewOnClickListener(child, clickListener, longClickListener);
		}
	}

	/** Makes a ListView inside a scroll view as tall as all its rows. */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams lp = listView.getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		lp.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(lp);
	}

	/** Collapses the row to nothing, then runs the action (which removes its data). */
	public static void deleteRow(final View row, final Method.Action action) {
		final int initialHeight = row.getMeasuredHeight();
		if (row.getWindowToken() == null || initialHeight == 0) {
			// not on screen: nothing to animate
			if (action != null)
				action.invoke();
			return;
		}
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				ViewGroup.LayoutParams lp = row.getLayoutParams();
				if (lp != null) {
					lp.height = interpolatedTime >= 1 ? 0 : initialHeight - (int) (initialHeight * interpolatedTime);
					row.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(200);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// rows are recycled: give the next binding its natural height back
				ViewGroup.LayoutParams lp = row.getLayoutParams();
				if (lp != null) {
					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					row.requestLayout();
				}
				if (action != null)
					action.invoke();
			}
		});
		row.startAnimation(animation);
	}

	protected interface Matcher {
		boolean match(View v);
	}

	protected static class TypeMatcher implements Matcher {
		final Class<?> type;

		TypeMatcher(Class<?> type) {
			this.type = type;
		}

		@Override
		public boolean match(View v) {
			return type.isInstance(v);
		}
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Object> toObjects(ArrayList<? extends Object> list) {
		return (ArrayList<Object>) list;
	}

	private static void collect(View view, Matcher matcher, ArrayList<Object> out) {
		if (view == null)
			return;
		if (matcher.match(view))
			out.add(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), matcher, out);
		}
	}
}
