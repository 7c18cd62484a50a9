package bingo.oauth.client.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UrlUtils {

	/**
	 * The web application's own address as the request reached it, e.g. http://host:8080/app
	 * (the port only when it is not the scheme's default).
	 */
	public static String buildServerBaseUrl(HttpServletRequest request) {
		String scheme = request.getScheme();
		int port = request.getServerPort();
		boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
		return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
	}

	public static boolean isAjax(HttpServletRequest request) {
		return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
	}

	/**
	 * The parameters the request was posted with.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String[]> buildPostData(HttpServletRequest request) {
		return request.getParameterMap();
	}

	/**
	 * An HTML page that posts the data to the URL as soon as it loads, so a POST can be sent
	 * again after the user has been away.
	 */
	public static String preparePostForm(String url, Map<String, String[]> data) {
		StringBuilder html = new StringBuilder();
		html.append("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
				.append(escape(url)).append("\">");
		for (Map.Entry<String, String[]> entry : data.entrySet()) {
			for (String value : entry.getValue()) {
				html.append("<input type=\"hidden\" name=\"").append(escape(entry.getKey()))
						.append("\" value=\"").append(escape(value)).append("\"/>");
			}
		}
		return html.append("</form></body></html>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
