/*
 * Each servlet object is a java.lang.reflect.Proxy whose handler answers by method name. Any other
 * method throws UnsupportedOperationException, so a test fails loudly on a call the code under
 * test makes but these objects do not cover. Request reads its public fields at call time, so a
 * test may change them after proxy() and the next call sees the new values. A request and the
 * sessions made from it share one map, held in Request.session, so tests can read what the code
 * stored there.
 */
package bingo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet objects for the library tests: a request with the given address, parameters, headers
 * and attributes and a session kept in a map; a response that records a redirect.
 */
public class ServletFakes {

	public static class Request implements InvocationHandler {
		public String method = "GET";
		public String scheme = "http";
		public String serverName = "app.example";
		public int serverPort = 80;
		public String contextPath = "";
		public String uri = "/";
		public String queryString;
		public final Map<String, String> parameters = new HashMap<String, String>();
		public final Map<String, String> headers = new HashMap<String, String>();
		public final Map<String, Object> attributes = new HashMap<String, Object>();
		public Map<String, Object> session;

		/**
		 * Each call returns a new proxy, but all of them dispatch to this handler and so share its
		 * fields and session.
		 */
		public HttpServletRequest proxy() {
			return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, this);
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) {
			String name = m.getName();
			if (name.equals("getMethod")) return method;
			if (name.equals("getScheme")) return scheme;
			if (name.equals("getServerName")) return serverName;
			if (name.equals("getServerPort")) return serverPort;
			if (name.equals("getContextPath")) return contextPath;
			if (name.equals("getRequestURI")) return uri;
			if (name.equals("getQueryString")) return queryString;
			if (name.equals("getRequestURL")) return new StringBuffer(scheme + "://" + serverName + (serverPort == 80 ? "" : ":" + serverPort) + uri);
			if (name.equals("getParameter")) return parameters.get(args[0]);
			if (name.equals("getHeader")) return headers.get(args[0]);
			if (name.equals("getAttribute")) return attributes.get(args[0]);
			if (name.equals("getSession")) {
				// getSession() has null args and getSession(true) has TRUE, and both create the
				// map when none exists. getSession(false) never creates one and returns null while
				// no session exists.
				if (session == null && (args == null || (Boolean) args[0])) {
					session = new HashMap<String, Object>();
				}
				// Every call wraps the current map in a new HttpSession proxy, so attributes set
				// through one proxy are seen through any other proxy made for the same request.
				return session == null ? null : session(this);
			}
			// hashCode and equals use identity, so the proxy can serve as a map key and is equal
			// only to itself.
			if (name.equals("hashCode")) return System.identityHashCode(proxy);
			if (name.equals("equals")) return proxy == args[0];
			throw new UnsupportedOperationException(name);
		}
	}

	/**
	 * The attribute map is captured when the proxy is created. After invalidate() clears that map
	 * and detaches it from the request, the next getSession(true) makes a new map, and this proxy
	 * keeps working on the old, emptied one.
	 */
	private static HttpSession session(final Request request) {
		final Map<String, Object> attributes = request.session;
		return (HttpSession) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method m, Object[] args) {
						String name = m.getName();
						if (name.equals("getAttribute")) return attributes.get(args[0]);
						if (name.equals("setAttribute")) return attributes.put((String) args[0], args[1]);
						if (name.equals("removeAttribute")) return attributes.remove(args[0]);
						// The keys are copied, so the enumeration is not disturbed by attributes
						// set or removed while it is read.
						if (name.equals("getAttributeNames")) return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
						if (name.equals("invalidate")) {
							attributes.clear();
							request.session = null;
							return null;
						}
						if (name.equals("hashCode")) return System.identityHashCode(attributes);
						if (name.equals("equals")) return proxy == args[0];
						throw new UnsupportedOperationException(name);
					}
				});
	}

	/**
	 * A response whose sendRedirect goes to redirects[0].
	 */
	public static HttpServletResponse response(final String[] redirects) {
		// redirects works as an out-parameter: each sendRedirect overwrites index 0, so only the
		// last target is kept. Any other response call, such as setStatus or getWriter, throws.
		return (HttpServletResponse) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("sendRedirect")) {
							redirects[0] = (String) args[0];
							return null;
						}
						throw new UnsupportedOperationException(m.getName());
					}
				});
	}

}
