/*
 * Drives WelcomeActivity's start-up routing. A fresh install goes to Guide2Activity and then
 * LoginActivity, a restored session goes to MainActivity, and a saved launcher image with the
 * cover turned off still reaches MainActivity. Each test first sets the static state the routing
 * reads: login state, AppSharedPreferences.isNewApp and isNewVersion, and ATGlobal.HAS_COVER. Then
 * it calls launch and checks the class named by the intent that came out.
 */
package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.util.AppSharedPreferences;
import com.quaviro.sled.util.LauncherSync;
import com.quaviro.sled.view.GuideViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * Called with no wait before the build, nextStartedActivity keeps an intent left queued by
	 * earlier steps from being read as this launch's. The second call waits up to TIMEOUT_MS for
	 * the screen WelcomeActivity starts.
	 */
	private static Intent launch() {
		TestLogin.nextStartedActivity(0);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		return TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
	}

	@Test
	public void aFreshInstallShowsTheGuideThenTheLoginScreen() {
		// The routing must see a logged-out user, or it could skip the guide and login.
		if (AuthManager.isLogin())
			AuthManager.logout(false);
		AppSharedPreferences.isNewApp = true; // as worked out on a first start
		Intent next = launch();
		assertEquals(Guide2Activity.class.getName(), next.getComponent().getClassName());
		Guide2Activity guide = Robolectric.buildActivity(Guide2Activity.class, next).setup().get();
		final GuideViewPager pages = (GuideViewPager) guide.findViewById(R.id.anim_view);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(View.INVISIBLE, pages.findViewFromObject(0).findViewById(R.id.start_app).getVisibility());
		pages.setCurrentItem(1);
		// setCurrentItem does not build the second page at once, so this waits until the pager has
		// a view for item 1 before tapping its start button.
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pages.findViewFromObject(1) != null;
			}
		});
		pages.findViewFromObject(1).findViewById(R.id.start_app).performClick();

		next = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Tapping start clears isNewApp, which is why the next launch goes straight to
		// LoginActivity.
		assertFalse(AppSharedPreferences.isNewApp);
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName()); // the guide shows once
	}

	@Test
	public void theNextStartRestoresTheSessionAndOpensTheMainTabs() {
		TestLogin.login("lisi", "123456");
		// the next start: a new process has no session in memory; loading AuthManager restores the saved one
		AuthManager.setLoginInfo(null);
		AuthManager.tryAutoLogin(false);
		AppSharedPreferences.isNewApp = false;
		AppSharedPreferences.isNewVersion = false;
		Intent next = launch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The user id read back proves the session came from saved data, since the in-memory one
		// was cleared.
		assertEquals("u_lisi", AuthManager.getLoginInfo().getUserId());
	}

	@Test
	public void withoutTheCoverASavedLauncherImageStillOpensTheMainTabs() throws Exception {
		TestLogin.login("lisi", "123456");
		AppSharedPreferences.isNewApp = false;
		AppSharedPreferences.isNewVersion = false;
		File image = new File(LauncherSync.launcherImagePath);
		// Records whether the image existed and the flag's old value, so the finally block
		// restores the flag in every case and deletes the file only if this test created it.
		boolean saved = image.exists(), cover = ATCompileUtil.ATGlobal.HAS_COVER;
		ATCompileUtil.ATGlobal.HAS_COVER = false;
		try {
			// An empty file is enough, since only its existence at launcherImagePath is being set
			// up.
			image.createNewFile();
			assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
		} finally {
			ATCompileUtil.ATGlobal.HAS_COVER = cover;
			if (!saved)
				image.delete();
		}
	}
}
