package com.quaviro.sled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared test helper: opens the screens the app asks for and acts on them as a user does, by the texts the windows
 * show (activities, dialogs and popups, the top-most first), waiting for background work with TestLogin.waitFor.
 */
public final class TestScreens {

	/** The screens opened here (of the current test's app), in order. */
	private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<ActivityController<? extends Activity>>();
	private static Object openedApp;

	private TestScreens() {
	}

	/** Creates and resumes the activity the intent names and runs the main looper. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (openedApp != RuntimeEnvironment.getApplication()) {
				OPENED.clear();
				openedApp = RuntimeEnvironment.getApplication();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			OPENED.add(controller);
			T a = (T) controller.get();
			shadowOf(Looper.getMainLooper()).idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the next activity some screen asks for (waiting for it), or fails. */
	public static <T extends Activity> T openNext() {
		Intent next = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		if (next == null)
			throw new AssertionError("no screen was started");
		return open(next);
	}

	/**
	 * Goes back as the back key does: the top screen opened here handles it, and once it has closed (or had closed
	 * itself) the screen below it comes back to the front (paused and resumed, as the system does).
	 */
	public static void back() {
		ActivityController<? extends Activity> top = OPENED.get(OPENED.size() - 1);
		if (!top.get().isFinishing())
			top.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		if (!top.get().isFinishing())
			return;
		OPENED.remove(top);
		top.pause().stop().destroy();
		for (int i = OPENED.size() - 1; i >= 0; i--)
			if (!OPENED.get(i).get().isFinishing()) {
				OPENED.get(i).pause().resume();
				break;
			}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the result a closed screen set back to the screen that started it for a result, as the system does. */
	public static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the picture picker the screen started last with a new picture (pathData), as the app's picker does. */
	public static void pickPicture(Activity screen, String name) throws IOException {
		Intent pick = shadowOf(screen).getNextStartedActivity();
		File picture = new File(screen.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("pathData", picture.getPath()));
	}

	/** The fragment a one-fragment host (NormalFragmentActivity) shows. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T fragment(Activity host) {
		return (T) ((FragmentActivity) host).getSupportFragmentManager().getFragments().get(0);
	}

	/** The shown windows' root views, the top-most first, leaving out those of screens that were closed (finished). */
	public static List<View> windows() {
		Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(TestScreens.class.getClassLoader(),
				"android.view.WindowManagerGlobal"), "getInstance");
		List<View> views = ReflectionHelpers.getField(global, "mViews");
		List<View> closed = new ArrayList<View>();
		for (ActivityController<? extends Activity> c : OPENED)
			if (c.get().isFinishing())
				closed.add(c.get().getWindow().getDecorView());
		List<View> shown = new ArrayList<View>();
		for (int i = views.size() - 1; i >= 0; i--)
			if (views.get(i).isShown() && !closed.contains(views.get(i)))
				shown.add(views.get(i));
		return shown;
	}

	/** The shown view whose text is exactly text, in the top-most window that has one (its last), or null. */
	public static TextView find(String text) {
		for (View w : windows()) {
			TextView t = find(w, text);
			if (t != null)
				return t;
		}
		return null;
	}

	/** The last shown view (not a field one types in) under root whose text is exactly text (content after titles), or null. */
	public static TextView find(View root, String text) {
		if (!root.isShown())
			return null;
		if (root instanceof ViewGroup)
			for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
				TextView t = find(((ViewGroup) root).getChildAt(i), text);
				if (t != null)
					return t;
			}
		if (root instanceof TextView && !(root instanceof EditText && ((EditText) root).getKeyListener() != null)
				&& text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		return null;
	}

	/**
	 * Waits until a window shows text and returns that view. Meanwhile, as a user looks for it, the lists of the
	 * top-most window are scrolled on a page at a time (back to the top after the end).
	 */
	public static TextView waitForText(final String text) {
		final TextView[] found = new TextView[1];
		try {
			TestLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					if ((found[0] = find(text)) == null && !windows().isEmpty())
						scrollLists(windows().get(0));
					return found[0] != null;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("no \"" + text + "\" in " + texts(), e);
		}
		return found[0];
	}

	/** Runs work off the main thread (the app refuses network calls on it), running the main looper meanwhile. */
	public static <T> T inBackground(final Callable<T> work) {
		final Object[] result = new Object[2];
		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					result[0] = work.call();
				} catch (Throwable e) {
					result[1] = e;
				}
			}
		};
		thread.start();
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !thread.isAlive();
			}
		});
		if (result[1] != null)
			throw new AssertionError(result[1]);
		@SuppressWarnings("unchecked")
		T r = (T) result[0];
		return r;
	}

	/** Waits until this screen's own window shows text (other windows may show it already) and returns that view. */
	public static TextView waitForText(Activity screen, final String text) {
		final View root = screen.getWindow().getDecorView();
		final TextView[] found = new TextView[1];
		try {
			TestLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return (found[0] = find(root, text)) != null;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("no \"" + text + "\" in " + texts(), e);
		}
		return found[0];
	}

	private static void scrollLists(View root) {
		if (!root.isShown())
			return;
		if (root instanceof AbsListView) {
			AbsListView list = (AbsListView) root;
			int last = list.getLastVisiblePosition();
			list.setSelection(last >= list.getCount() - 1 ? 0 : Math.max(last, list.getFirstVisiblePosition() + 1));
		} else if (root instanceof RecyclerView && ((RecyclerView) root).getLayoutManager() instanceof LinearLayoutManager) {
			LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) root).getLayoutManager();
			int last = layout.findLastVisibleItemPosition();
			layout.scrollToPositionWithOffset(last >= layout.getItemCount() - 1 ? 0 : Math.max(last, layout.findFirstVisibleItemPosition() + 1), 0);
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				scrollLists(((ViewGroup) root).getChildAt(i));
		}
	}

	/** Waits until the main looper and background work make done hold. */
	public static void waitFor(Callable<Boolean> done) {
		TestLogin.waitFor(done);
	}

	/** Taps the view showing text (its nearest clickable ancestor, or its list row) and runs the main looper. */
	public static void click(String text) {
		click(waitForText(text));
	}

	public static void click(View v) {
		View target = v;
		while (target != null && !target.isClickable()) {
			if (target.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) target.getParent();
				int position = list.getPositionForView(target);
				list.performItemClick(target, position, list.getItemIdAtPosition(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			target = target.getParent() instanceof View ? (View) target.getParent() : null;
		}
		(target == null ? v : target).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the edit field showing hint and returns the field. */
	public static EditText type(String hint, String text) {
		for (View w : windows()) {
			EditText e = findHint(w, hint);
			if (e != null) {
				e.setText(text);
				return e;
			}
		}
		throw new AssertionError("no field \"" + hint + "\" in " + texts());
	}

	/** Types text into the field showing hint and presses the keyboard's search key. */
	public static void search(String hint, String text) {
		type(hint, text).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText findHint(View root, String hint) {
		if (!root.isShown())
			return null;
		if (root instanceof EditText && ((EditText) root).getHint() != null && hint.equals(((EditText) root).getHint().toString()))
			return (EditText) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				EditText e = findHint(((ViewGroup) root).getChildAt(i), hint);
				if (e != null)
					return e;
			}
		return null;
	}

	/** All shown texts of the windows, for messages. */
	public static String texts() {
		StringBuilder b = new StringBuilder();
		for (View w : windows()) {
			collect(w, b);
			b.append(" || ");
		}
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			b.append('[').append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), b);
	}
}
