package com.quaviro.sled.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.util.SharedPrefManager;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestClientTest {

	/** Paths join the server's base with one slash; absolute URLs stay; backslashes become slashes. */
	@Test
	public void joinsUrls() {
		String uam = HttpRequestClient.WEB_BASE_URL;
		assertTrue(uam, uam.endsWith("/uam/"));
		assertEquals(uam + "odata/getContextUser?$format=json", HttpRequestClient.packUrl("/odata/getContextUser?$format=json"));
		assertEquals(uam + "api/org/getOrganizations", HttpRequestClient.packUrl("api/org/getOrganizations"));
		assertEquals("http://127.0.0.1:1/sso/oauth/2/token", HttpRequestClient.packUrl("http://127.0.0.1:1/sso", "oauth/2/token"));
		assertEquals("http://127.0.0.1:1/sso/a/b", HttpRequestClient.packUrl("http://127.0.0.1:1/sso", "a\\b"));
		assertEquals("http://127.0.0.1:2/x", HttpRequestClient.packUrl(uam, "http://127.0.0.1:2/x"));
	}

	/** A request the server refuses with 401 refreshes the token at the SSO and is sent again with the new one. */
	@Test
	public void refreshesTokenOn401() throws Exception {
		TestLogin.login("lisi", "123456");
		SharedPrefManager prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
		prefs.saveAccessToken("stale", 7200);

		JSONObject d = TestLogin.offMainThread(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				return HttpRequestClient.getContextUser();
			}
		});
		assertEquals("lisi", d.getJSONArray("results").getJSONObject(0).getString("loginId"));
		assertNotEquals("stale", prefs.getAccessToken().token);
	}

	/** Changing the password through updatePwd hands the server's answer back, here that the request isn't signed in. */
	@Test
	public void updatePwdReturnsTheServersAnswer() throws Exception {
		JSONObject d = TestLogin.offMainThread(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				return HttpRequestClient.updatePwd("abc12345", "123456");
			}
		});
		assertEquals("invalid_token", d.getString("error"));
	}
}
