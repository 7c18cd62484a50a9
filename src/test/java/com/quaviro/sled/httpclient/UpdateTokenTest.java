/*
 * Tests the token refresh that HttpRequestClient.updateToken performs and what it does when the
 * refresh fails. Each test logs a user in through TestLogin, changes the stored tokens or password
 * in SharedPrefManager and AuthManager, then runs the refresh off the main thread and checks the
 * stored state afterwards. The first test follows a working refresh token and then a used-up one.
 * The second shows that a stored password the server rejects ends in a logout.
 */
package com.quaviro.sled.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.util.SharedPrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class UpdateTokenTest {

	/**
	 * Shared by both tests; it is always run through TestLogin.offMainThread rather than called
	 * directly on the test thread.
	 */
	private static final Callable<Boolean> UPDATE = new Callable<Boolean>() {
		@Override
		public Boolean call() throws Exception {
			return HttpRequestClient.updateToken();
		}
	};

	@Test
	public void theRefreshTokenRenewsTheAccessTokenAndAUsedUpOneFallsBackToTheStoredPassword() throws Exception {
		TestLogin.login("admin", "admin123");
		SharedPrefManager prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
		String first = prefs.getAccessToken().token;
		// The refresh must report success and store an access token that differs from the one the
		// login stored.
		assertTrue(TestLogin.offMainThread(UPDATE));
		String renewed = prefs.getAccessToken().token;
		assertNotEquals(first, renewed);
		assertEquals("u_admin", TestLogin.offMainThread(new Callable<String>() {
			@Override
			public String call() throws Exception { // the server knows the new token
				return HttpRequestClient.getContextUser().getJSONArray("results").getJSONObject(0).getString("userId");
			}
		}));

		prefs.saveRefreshToken("used-up", 60000); // invalid_grant: log in again with the stored password
		// The refresh still returns true, but both tokens now come from a fresh password login
		// rather than from the refresh token.
		assertTrue(TestLogin.offMainThread(UPDATE));
		assertNotEquals("used-up", prefs.getRefreshToken().token);
		assertNotEquals(renewed, prefs.getAccessToken().token);
		assertTrue(AuthManager.isLogin());
	}

	@Test
	public void aStoredPasswordTheServerNoLongerTakesLogsTheUserOut() throws Exception {
		TestLogin.loginAndOpenMain("lisi", "123456");
		AuthManager.getLoginInfo().setPassWord("changed-on-the-web");
		SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).saveRefreshToken("used-up", 60000);
		try {
			// offMainThread raises any failure as an ExecutionException, so the server's message
			// is read from its cause.
			TestLogin.offMainThread(UPDATE);
			fail();
		} catch (ExecutionException e) {
			assertEquals("用户名或密码不正确", e.getCause().getMessage());
		}
		// After the rejected password the app starts LoginActivity, clears the login and shows the
		// same message as a toast.
		assertEquals(LoginActivity.class.getName(), TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS).getComponent().getClassName());
		assertFalse(AuthManager.isLogin());
		assertEquals("用户名或密码不正确", ShadowToast.getTextOfLatestToast());
		// The auto-login setting reads "0" once the user has been logged out this way.
		assertEquals("0", SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).getLoginAutoLogin());
	}
}
