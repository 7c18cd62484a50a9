/*
 * Builds each activity the app asks for in turn under Robolectric, prints what it shows, and acts
 * on the guide and login screens to move on. run loops on TestLogin.nextStartedActivity, which
 * runs the main looper until the app starts another activity or TestLogin.TIMEOUT_MS passes, then
 * returns null and ends the loop. print idles the main looper before reading, so posted layout and
 * dialogs have settled, and collect walks the view tree depth first.
 */
package com.quaviro.sled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.sled.activity.Guide2Activity;
import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.authentication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README), not a test: the host (SledTestApplication) starts the stand-in server and the app; this
 * opens the manifest's launcher activity and follows the screens the app opens, printing each one (activity and
 * visible texts), until it rests: on the login screen, or, given -Dsled.user and -Dsled.password, after logging in,
 * on the main tab screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		// Null means no login is attempted.
		String user = System.getProperty("sled.user");
		String password = System.getProperty("sled.password", "");
		System.out.println("stand-in server: " + SledTestApplication.server.baseUrl() + ", push socket 127.0.0.1:"
				+ SledTestApplication.server.tcpPort());
		// StartLoadingActivity, asked for by BGApplication.attachBaseContext, lives in the ":appStarting" process
		TestLogin.nextStartedActivity(0);
		// The launcher intent must name a component, since the loop reads getComponent without a
		// check.
		Intent next = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = null;
		while (next != null) {
			// setup takes the activity through create, start and resume, so its first layout
			// exists before printing.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			print(screen);
			if (screen instanceof Guide2Activity) {
				ViewPager pager = (ViewPager) screen.findViewById(R.id.anim_view);
				// Jumps straight to the last guide page with no animation; the idle after it lets
				// the pager lay that page out.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
				shadowOf(Looper.getMainLooper()).idle();
				print(screen);
				System.out.println("  (tap 立即体验)");
				// The pager keeps neighbouring pages as children too, so only the start button
				// actually shown is clicked.
				for (int i = 0; i < pager.getChildCount(); i++) {
					View start = pager.getChildAt(i).findViewById(R.id.start_app);
					if (start.isShown())
						start.performClick();
				}
			} else if (screen instanceof LoginActivity && user != null) {
				System.out.println("  (log in as " + user + ")");
				((EditText) screen.findViewById(R.id.user_name_view)).setText(user);
				((EditText) screen.findViewById(R.id.pass_word_view)).setText(password);
				screen.findViewById(R.id.login_view).performClick();
				// Cleared after one try: if the login screen opens again, the next branch stops
				// the loop instead of retrying.
				user = null;
			} else if (screen instanceof LoginActivity || screen instanceof MainActivity) {
				break;
			}
			// Null after the timeout ends the loop with screen still holding the last activity.
			next = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("rests on " + (screen == null ? "nothing" : screen.getClass().getSimpleName()));
	}

	private static void print(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only a showing one is read.
		if (dialog != null && dialog.isShowing())
			collect(dialog.getWindow().getDecorView(), texts.append(" | dialog:"));
		System.out.println("screen " + screen.getClass().getSimpleName() + ":" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown())
			return;
		// getGlobalVisibleRect is false for text clipped out of the window, which is then skipped.
		if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
			TextView text = (TextView) view;
			// An empty EditText prints its hint in brackets; an empty plain TextView gives two
			// quotes only, so the length check below drops it.
			String s = "\"" + (text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : "[" + text.getHint() + "]")
					.toString().trim() + "\"";
			// Skips a text equal to the one printed just before, so two adjacent views saying the
			// same thing print once.
			if (s.length() > 2 && !texts.toString().endsWith(s))
				texts.append(' ').append(s);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
