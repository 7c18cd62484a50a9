/*
 * A JDK HttpServer on a free local port plays both the token endpoint and a protected /api/me
 * resource. Its handlers append every token form and every Authorization header to instance lists,
 * which the tests then assert on. JUnit starts the server before each test and stops it after, and
 * it also clears the static OAuth2ClientContextHolder so no context carries over between tests.
 * ClientTemplate is the application's client, whose token provider is an authorization code flow
 * pointed at the local token endpoint. The three tests cover exchanging a callback's code, sending
 * a user without a token off to authorize, and a service account's JWT assertion grant.
 */
package bingo.oauth.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bingo.ServletFakes;
import bingo.oauth.client.filter.OAuth2ClientContextFilter;
import bingo.oauth.client.resource.OAuth2ProtectedResourceDetails;
import bingo.oauth.client.token.IAccessTokenProvider;
import bingo.oauth.client.token.grant.code.AuthorizationCodeAccessTokenProvider;
import bingo.oauth.client.token.grant.code.AuthorizationCodeResourceDetails;
import bingo.oauth.client.token.grant.serviceaccount.ServiceAccountAccessResourceDetails;
import bingo.oauth.client.token.grant.serviceaccount.ServiceAccountAccessTokenProvider;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A web application calls a REST resource through OAuth2ClientTemplate with the authorization
 * code grant; a local server plays the authorization server and the resource.
 */
public class OAuth2ClientTemplateTest {

	/**
	 * Nothing serves this URL; it only has to appear as the start of the redirect the filter
	 * sends.
	 */
	private static final String AUTHORIZE_URL = "http://auth.example/oauth/2/authorize";

	private HttpServer server;
	private String base;
	/**
	 * JUnit creates a new test instance for each test method, so both lists start empty in every
	 * test.
	 */
	private final List<String> tokenRequests = new ArrayList<String>();
	private final List<String> authorizations = new ArrayList<String>();

	/**
	 * The application's client: tokens by authorization code, kept in the HTTP session.
	 */
	static class ClientTemplate extends OAuth2ClientTemplate {
		ClientTemplate(OAuth2ProtectedResourceDetails resource) {
			super(resource);
		}

		@Override
		protected IAccessTokenProvider initAccessTokenProvider(OAuth2ProtectedResourceDetails resource,
				CredentialStore store) {
			// ClientParametersAuthentication sends the client ID and secret as form parameters.
			// That is why the token handler can find client_secret in the decoded body. The scopes
			// and the credential store come from the resource and from the template.
			AuthorizationCodeFlow flow = new AuthorizationCodeFlow.Builder(BearerToken.authorizationHeaderAccessMethod(),
					new NetHttpTransport(), new JacksonFactory(), new GenericUrl(resource.getAccessTokenUri()),
					new ClientParametersAuthentication("webapp", resource.getClientSecret()), "webapp", AUTHORIZE_URL)
					.setScopes(resource.getScope()).setCredentialStore(store).build();
			return new AuthorizationCodeAccessTokenProvider(flow);
		}
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port. base is built from the real port only after
		// start().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/oauth/2/token", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The whole body is URL-decoded before matching, so values such as the redirect
				// URI are compared in plain text, with :// and ? instead of their encoded forms.
				String form = URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8");
				tokenRequests.add(form);
				// The code grant succeeds only when the right code and the resource's client
				// secret are both present. The JWT assertion grant needs both the grant type and
				// the assertion type. Every other form gets a 400 invalid_grant.
				if (form.contains("code=CODE-1") && form.contains("client_secret=s3cret")) {
					reply(exchange, 200, "{\"access_token\":\"AT-1\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
				} else if (form.contains("grant_type=assertion")
						&& form.contains("assertion_type=http://oauth.net/grant_type/jwt/1.0/bearer")) {
					reply(exchange, 200, "{\"access_token\":\"AT-2\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
				} else {
					reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
				}
			}
		});
		server.createContext("/api/me", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A request without the header records null, which lets a test tell a try made
				// with no token from one made with a wrong token.
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				authorizations.add(authorization);
				if ("Bearer AT-1".equals(authorization)) {
					reply(exchange, 200, "{\"loginId\":\"zhangsan\",\"name\":\"张三\"}");
				} else {
					reply(exchange, 401, "");
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// The holder is static, and a context left over from one test would change how the
		// template behaves in the next.
		OAuth2ClientContextHolder.setContext(null);
	}

	/**
	 * Each call builds fresh details, because base differs per test with the chosen port.
	 */
	private AuthorizationCodeResourceDetails resource() {
		AuthorizationCodeResourceDetails resource = new AuthorizationCodeResourceDetails();
		resource.setId("uam");
		resource.setClientSecret("s3cret");
		resource.setAccessTokenUri(base + "/oauth/2/token");
		resource.setScope(Arrays.asList("profile"));
		return resource;
	}

	@Test
	public void callCarriesTheTokenTheCodeWasExchangedFor() {
		// the browser is back from the authorization server with a code
		ServletFakes.Request request = new ServletFakes.Request();
		// The callback request carries the code and state, and its resourceSessionKey oauth1 is
		// the prefix of the session keys below: oauth1 + redirectUri and oauth1 + state.
		request.uri = "/app/servlet/authcodecallback";
		request.parameters.put("resourceSessionKey", "oauth1");
		request.parameters.put("code", "CODE-1");
		request.parameters.put("state", "state1");
		request.queryString = "resourceSessionKey=oauth1&code=CODE-1&state=state1";
		// The first getSession() creates the session map and the second reuses it, so both
		// attributes end up in one map even though each proxy() call makes a new proxy.
		request.proxy().getSession().setAttribute("oauth1redirectUri",
				"http://app.example/app/servlet/authcodecallback?resourceSessionKey=oauth1");
		request.proxy().getSession().setAttribute("oauth1state", "state1");
		OAuth2ClientContextHolder.setContext(new OAuth2ClientContext<com.google.api.client.auth.oauth2.Credential>(
				request.proxy(), null));
		ClientTemplate template = new ClientTemplate(resource());

		// The first call exchanges the code for a token. The second call must reuse that token,
		// which the check of a single token request below proves.
		assertEquals("{\"loginId\":\"zhangsan\",\"name\":\"张三\"}", template.getForString(base, "/api/me"));
		assertEquals("zhangsan", template.getForObject(Map.class, base, "/api/me").get("loginId"));

		// one code exchange, with the redirect URI the authorization went out with; the token is
		// kept in the session for the second call
		assertEquals(1, tokenRequests.size());
		assertTrue(tokenRequests.get(0).contains("grant_type=authorization_code"));
		// The exchange must repeat the redirect URI stored in the session under oauth1redirectUri.
		assertTrue(tokenRequests.get(0).contains("redirect_uri=http://app.example/app/servlet/authcodecallback?resourceSessionKey=oauth1"));
		assertEquals("Bearer AT-1", authorizations.get(authorizations.size() - 1));
	}

	@Test
	public void userWithoutTokenIsSentToTheAuthorizationServer() throws Exception {
		final ServletFakes.Request request = new ServletFakes.Request();
		request.contextPath = "/app";
		request.uri = "/app/report.jsp";
		request.queryString = "month=5";
		// One-element arrays let the anonymous FilterChain and the response proxy hand values back
		// to the test.
		String[] redirect = new String[1];
		final ClientTemplate[] template = new ClientTemplate[1];

		new OAuth2ClientContextFilter().doFilter(request.proxy(), ServletFakes.response(redirect), new FilterChain() {
			@Override
			public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse) {
				template[0] = new ClientTemplate(resource());
				template[0].getForString(base, "/api/me");
			}
		});

		// tried without a token first, refused, then the browser goes to approve
		assertEquals(1, authorizations.size());
		// One untokened try (null header) was refused with 401, and it led to the redirect without
		// any code exchange.
		assertNull(authorizations.get(0));
		assertTrue(redirect[0], redirect[0].startsWith(AUTHORIZE_URL + "?"));
		String target = URLDecoder.decode(redirect[0], "UTF-8");
		assertTrue(target, target.contains("client_id=webapp") && target.contains("scope=profile"));
		// Searching for the whole callback prefix makes sure the key is read from inside
		// redirect_uri and not from some other parameter; keyAt > 0 because the match cannot start
		// the URL.
		int keyAt = target.indexOf("redirect_uri=http://app.example/app/servlet/authcodecallback?resourceSessionKey=");
		assertTrue(target, keyAt > 0);
		// The key is the text after resourceSessionKey= up to the next &. For example,
		// ...resourceSessionKey=K1&state=x gives K1.
		String sessionKey = target.substring(target.indexOf("resourceSessionKey=", keyAt) + "resourceSessionKey=".length())
				.split("&")[0];
		assertEquals("http://app.example/app/report.jsp?month=5", request.session.get(sessionKey + "returnUrl"));
		assertEquals(0, tokenRequests.size());
		// After the filter returns, no client context is left in the holder.
		assertNull(OAuth2ClientContextHolder.getContext());
	}

	@Test
	public void serviceAccountGetsItsTokenWithAJwtAssertion() throws Exception {
		// the account's key file, as the token server's administrator hands it out
		File p12 = File.createTempFile("account", ".p12");
		// Only the temporary path is wanted: deleting the empty file lets keytool create the
		// keystore there itself.
		p12.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "account", "-dname", "CN=account",
				"-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "notasecret", "-keypass", "notasecret")
				.redirectErrorStream(true).start();
		// The output is read before waitFor() so a full pipe cannot stall keytool. It also serves
		// as the failure message when the exit code is not 0.
		String keytoolOutput = read(keytool.getInputStream());
		assertEquals(keytoolOutput, 0, keytool.waitFor());
		ServiceAccountAccessResourceDetails resource = new ServiceAccountAccessResourceDetails();
		resource.setServiceAccountId("reports@app.example");
		resource.setAccessTokenUri(base + "/oauth/2/token");
		resource.setScope(Arrays.asList("profile"));
		resource.setServiceAccountPrivateKeyP12File(p12);

		try {
			Credential credential = new ServiceAccountAccessTokenProvider(null).obtainAccessToken(resource);
			// refreshToken() runs the assertion grant against the local token endpoint and reports
			// whether it got a token.
			assertTrue(credential.refreshToken());
			assertEquals("AT-2", credential.getAccessToken());
		} finally {
			// The key file is removed even when an assertion inside the try fails.
			p12.delete();
		}
		assertEquals(1, tokenRequests.size());
		String form = tokenRequests.get(0);
		// Matching the trailing & or the end of the form ensures the value is exactly assertion
		// and not just its start.
		assertTrue(form, form.contains("grant_type=assertion&") || form.endsWith("grant_type=assertion"));
		assertTrue(form, form.contains("assertion_type=http://oauth.net/grant_type/jwt/1.0/bearer"));
		// The assertion must be a parameter of its own, either first or after an &.
		assertTrue(form, form.contains("&assertion=") || form.startsWith("assertion="));
	}

	/**
	 * Reads until end of stream and decodes the bytes as UTF-8.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		// In the JDK server a length of 0 would mean chunked output. -1 declares no body, which
		// the empty 401 reply needs.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

}
