package bingo.security.utils;

import javax.servlet.http.HttpServletRequest;

public class Util {

	/**
	 * The request's path within the web application: the URI without the context path and
	 * without the query, e.g. "/admin/users.jsp".
	 */
	public static String getRequestPath(HttpServletRequest request) {
		String uri = request.getRequestURI();
		String contextPath = request.getContextPath();
		if (contextPath != null && uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}
		return uri;
	}

}
