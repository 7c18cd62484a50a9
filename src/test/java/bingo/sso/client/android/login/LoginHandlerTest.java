/*
 * A JDK HttpServer under /sso/v2 plays the SSO provider. It decodes each posted form, records it
 * and its X-Requested-With header in arrival order, and replies in key:value lines. The client
 * secret is checked first and a wrong one gets a 400 with an error line. Otherwise openid.mode
 * picks the branch: checkid_setup checks the password and lists the issued tokens, and
 * login_ticket_setup checks the TGT. Each test builds an SSOClient against this server and checks
 * both the form it sent and how the reply became an Authentication, an exception or a login
 * ticket.
 */
package bingo.sso.client.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import bingo.sso.client.android.Authentication;
import bingo.sso.client.android.AuthenticationException;
import bingo.sso.client.android.AuthenticationFailModeException;
import bingo.sso.client.android.SSOClient;
import bingo.sso.client.android.SSOClientBuilder;
import bingo.sso.client.android.UserNamePasswordCredentials;
import bingo.sso.client.android.ex.AuthenticationEx;
import bingo.sso.client.android.ex.SSOClientBuilderEx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * SSO login and login ticket against a local SSO provider that answers in the key:value lines
 * of the SSO protocol (the app's HttpRequestClient and LoginHelper use the same calls).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginHandlerTest {

	private HttpServer server;
	private String ssoUrl;
	/**
	 * Index 0 is the first request of the test, since both lists start empty for each test
	 * instance.
	 */
	private final List<Map<String, String>> posted = new ArrayList<Map<String, String>>();
	private final List<String> requestedWith = new ArrayList<String>();

	@Before
	public void startSso() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sso/v2", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = parseForm(exchange.getRequestBody());
				posted.add(form);
				requestedWith.add(exchange.getRequestHeaders().getFirst("X-Requested-With"));
				int status = 200;
				StringBuilder reply = new StringBuilder();
				// The secret check comes before the mode, so a wrong secret gets 400 whatever the
				// mode.
				if (!"clientSecret".equals(form.get("openid.ex.client_secret"))) {
					status = 400;
					reply.append("error:client not allowed\n");
				} else if ("checkid_setup".equals(form.get("openid.mode"))) {
					if ("s3cret".equals(form.get("password"))) {
						// On success the access token lines are added only when the form asks for
						// them with y, while the refresh token, service ticket and app secret
						// lines are always sent.
						reply.append("mode:ok\nidentity:zhangsan\nex.token:TGT-1\nex.token_expires:7200000\n");
						if ("y".equals(form.get("openid.ex.get_oauth_access_token"))) {
							reply.append("ex.oauth_access_token:AT-1\nex.oauth_access_token_expires:3600\n");
						}
						reply.append("ex.oauth_refresh_token:RT-1\nex.service_ticket:ST-1\n");
						reply.append("ex.spec_secret:SS-1\nex.spec_secret_expires:600\nex.E_CODE:quaviro.com\n");
					} else {
						reply.append("mode:fail\nerror:用户名或密码不正确\n");
					}
				} else if ("login_ticket_setup".equals(form.get("openid.mode"))) {
					if ("TGT-1".equals(form.get("openid.ex.token"))) {
						reply.append("mode:ok\nex.login_ticket:LT-1\n");
					} else {
						reply.append("mode:fail\nerror:token expired\n");
					}
				}
				byte[] body = reply.toString().getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// ssoUrl stops at /sso, while the handler sits at /sso/v2, so posts arrive only if the
		// client adds the rest of the path itself.
		ssoUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/sso";
	}

	@After
	public void stopSso() {
		server.stop(0);
	}

	/**
	 * The client ID is fixed and the secret is a parameter, so a test can send one the server
	 * refuses.
	 */
	private SSOClient client(SSOClientBuilder builder, String clientSecret) {
		return builder.setClientId("clientId").setClientSecret(clientSecret).setSsoBaseEndpoint(ssoUrl).build();
	}

	private static UserNamePasswordCredentials credentials(String password) {
		// The three marks turn into y flags in the form; loginGivesTheTokensOfTheReply checks two
		// of them.
		return new UserNamePasswordCredentials("zhangsan", password).markGetServiceTicket(true)
				.markGetAppSpecifiedSecret(true).markGetOauthAccessToken(true);
	}

	@Test
	public void loginGivesTheTokensOfTheReply() {
		Authentication authentication = client(new SSOClientBuilder(), "clientSecret").login(credentials("s3cret"));

		Map<String, String> form = posted.get(0);
		assertEquals("password", form.get("credential_type"));
		assertEquals("zhangsan", form.get("username"));
		assertEquals("checkid_setup", form.get("openid.mode"));
		assertEquals("clientId", form.get("openid.ex.client_id"));
		assertEquals("y", form.get("openid.ex.get_oauth_access_token"));
		assertEquals("y", form.get("openid.ex.get_service_ticket"));
		assertEquals("XMLHttpRequest", requestedWith.get(0));

		assertEquals("ok", authentication.getMode());
		assertEquals("zhangsan", authentication.getPrincipal().getId());
		assertEquals("TGT-1", authentication.getToken().getId());
		// The base Authentication keeps the token expiry exactly as sent, here 7200000.
		assertEquals(7200000L, authentication.getToken().getExpires());
		assertEquals("AT-1", authentication.getAccessToken().getId());
		assertEquals(3600L, authentication.getAccessToken().getExpires());
		assertEquals("RT-1", authentication.getRefreshToken().getId());
		assertEquals("ST-1", authentication.getServiceTicket().getId());
		assertEquals("SS-1", authentication.getAppSpecifiedSecret().getSecret());
		assertEquals("quaviro.com", authentication.geteCode());
	}

	@Test
	public void loginExReadsTheAccessTokenExpiryAsSeconds() {
		long before = System.currentTimeMillis();
		AuthenticationEx authentication = (AuthenticationEx) client(new SSOClientBuilderEx(), "clientSecret")
				.login(credentials("s3cret"));

		assertEquals("AT-1", authentication.getOauthAccessToken());
		assertEquals("RT-1", authentication.getOauthRefreshToken());
		long expires = authentication.getOauthAccessTokenExpires();
		// AuthenticationEx turns the 3600 seconds into an absolute time in milliseconds. The check
		// brackets it between the time before login + 3600000 and the time after it + 3600000; for
		// example, a start at 1000 ms gives at least 3601000.
		assertTrue(expires >= before + 3600000L && expires <= System.currentTimeMillis() + 3600000L);
	}

	@Test
	public void loginWithoutAccessTokenGivesTheOtherTokens() {
		Authentication authentication = client(new SSOClientBuilderEx(), "clientSecret")
				.login(new UserNamePasswordCredentials("zhangsan", "s3cret"));

		assertEquals("ok", authentication.getMode());
		assertEquals("TGT-1", authentication.getToken().getId());
		assertNull(authentication.getAccessToken());
	}

	@Test
	public void chineseUserNameIsPostedAsUtf8() {
		client(new SSOClientBuilder(), "clientSecret").login(new UserNamePasswordCredentials("张三", "s3cret")
				.markGetOauthAccessToken(true));

		// The server decodes the form as UTF-8, so the name round-trips only if the client also
		// encodes it as UTF-8.
		assertEquals("张三", posted.get(0).get("username"));
	}

	@Test
	public void refusedLoginsThrow() {
		try {
			client(new SSOClientBuilder(), "clientSecret").login(credentials("wrong"));
			fail("a refused account must throw");
		} catch (AuthenticationFailModeException e) {
			// HttpRequestClient logs the user out on this type and shows the server's message
			assertEquals("用户名或密码不正确", e.getMessage());
		}
		// A 400 reply must throw a plain AuthenticationException, not the fail-mode one. The
		// subtype's catch comes first because Java requires it, and that catch fails the test.
		try {
			client(new SSOClientBuilder(), "otherSecret").login(credentials("s3cret"));
			fail("a 400 reply must throw");
		} catch (AuthenticationFailModeException e) {
			fail("a bad request is no refused account");
		} catch (AuthenticationException e) {
			assertEquals("client not allowed", e.getMessage());
		}
	}

	@Test
	public void loginTicketIsIssuedForAValidTgtOnly() {
		SSOClient client = client(new SSOClientBuilder(), "clientSecret");

		// The TGT is posted as openid.ex.token along with the client ID and secret, and
		// ex.login_ticket is returned.
		assertEquals("LT-1", client.issueLoginTicket("TGT-1"));
		Map<String, String> form = posted.get(0);
		assertEquals("clientId", form.get("openid.ex.client_id"));
		assertEquals("clientSecret", form.get("openid.ex.client_secret"));

		try {
			// A TGT the server does not accept gives mode fail, which must throw with the server's
			// error text.
			client.issueLoginTicket("TGT-old");
			fail("an expired TGT must throw, so that callers log in again");
		} catch (AuthenticationException e) {
			assertEquals("token expired", e.getMessage());
		}
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		// Pairs without = or with an empty name (eq <= 0) are dropped, and a repeated name keeps
		// its last value. For example, a=1&b&a=2 gives a=2.
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

}
