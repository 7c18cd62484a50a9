package com.quaviro.sled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.SyncDataActivity;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared test helper: logs a seeded user in on the app's own login screen, as a user does (LoginActivity,
 * LoginThread, then the first sync on SyncDataActivity when the user has no local data yet), and opens the main
 * tab screen. A session an earlier test of this JVM left in the app's statics is ended first.
 */
public final class TestLogin {

	public static final long TIMEOUT_MS = 30000;

	private TestLogin() {
	}

	/** Logs in and returns MainActivity, created and resumed. */
	public static MainActivity loginAndOpenMain(String loginId, String password) {
		Intent main = login(loginId, password);
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/**
	 * Logs in through LoginActivity and, where it opens it, SyncDataActivity; returns the intent for MainActivity
	 * (not yet started), or fails when the login screen stays.
	 */
	public static Intent login(String loginId, String password) {
		LoginActivity login = openLoginScreen();
		((EditText) login.findViewById(R.id.user_name_view)).setText(loginId);
		((EditText) login.findViewById(R.id.pass_word_view)).setText(password);
		login.findViewById(R.id.login_view).performClick();
		Intent next = nextStartedActivity(TIMEOUT_MS);
		if (next != null && SyncDataActivity.class.getName().equals(next.getComponent().getClassName())) {
			Activity sync = Robolectric.buildActivity(SyncDataActivity.class, next).setup().get();
			Intent main = nextStartedActivity(TIMEOUT_MS);
			if (!login.isFinishing())
				shadowOf(login).receiveResult(next, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
			next = main;
		}
		if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("login of " + loginId + " did not open MainActivity but " + next);
		return next;
	}

	/** Opens the login screen with nobody logged in (a session an earlier test left is ended). */
	public static LoginActivity openLoginScreen() {
		if (AuthManager.isLogin())
			AuthManager.logout(false);
		nextStartedActivity(0);
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Waits for the next screen the app opens, checks it is the expected activity (for a NormalFragmentActivity, the
	 * fragment it hosts) and returns it created and resumed.
	 */
	public static Activity nextScreen(Class<?> expected) throws ClassNotFoundException {
		Intent next = nextStartedActivity(TIMEOUT_MS);
		if (next == null)
			throw new AssertionError("no screen opened; last toast: " + ShadowToast.getTextOfLatestToast());
		Class<?> shown = next.hasExtra("class") ? (Class<?>) next.getSerializableExtra("class")
				: Class.forName(next.getComponent().getClassName());
		if (shown != expected)
			throw new AssertionError("expected " + expected.getName() + " but " + shown.getName() + " opened");
		return TestScreens.open(next);
	}

	/**
	 * Runs the main looper (advancing its clock as time passes) until some screen asks to start an activity, waiting
	 * up to timeoutMs for background threads; returns that intent (the latest one) or null. With 0 it just drops the
	 * starts asked so far.
	 */
	public static Intent nextStartedActivity(long timeoutMs) {
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		if (timeoutMs == 0) {
			while (app.getNextStartedActivity() != null)
				;
			return null;
		}
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (next[0] = app.getNextStartedActivity()) != null;
			}
		}, timeoutMs);
		return next[0];
	}

	/** Logs in at the stand-in's SSO as another client (a second phone, a web page) would: its access token, or null. */
	public static String ssoToken(String loginId, String password) throws IOException {
		String url = SledTestApplication.server.baseUrl() + "/sso/v2?openid.mode=checkid_setup&openid.ex.client_id=clientId"
				+ "&openid.ex.client_secret=clientSecret&openid.ex.get_oauth_access_token=y&username="
				+ URLEncoder.encode(loginId, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		for (String line : new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().split("\n"))
			if (line.startsWith("ex.oauth_access_token:"))
				return line.substring(line.indexOf(':') + 1).trim();
		return null;
	}

	/** Runs call on a worker thread and returns its result: the app refuses network calls on the main thread. */
	public static <T> T offMainThread(Callable<T> call) throws Exception {
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			return worker.submit(call).get();
		} finally {
			worker.shutdown();
		}
	}

	/** Runs the main looper as time passes until done holds, for up to TIMEOUT_MS; fails after that. */
	public static void waitFor(Callable<Boolean> done) {
		if (!waitFor(done, TIMEOUT_MS))
			throw new AssertionError("still waiting after " + TIMEOUT_MS + " ms");
	}

	private static boolean waitFor(Callable<Boolean> done, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				if (done.call())
					return true;
				if (System.currentTimeMillis() > deadline)
					return false;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
