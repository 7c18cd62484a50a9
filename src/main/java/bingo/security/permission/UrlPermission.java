/*
 * Holds a URL permission's operation, name and URL. It lazily splits the URL at its first '?' into
 * a virtual path and a query string, and caches both after the first call to either getter.
 */
package bingo.security.permission;

import bingo.common.core.utils.StringUtils;

public class UrlPermission implements IPermission {

	protected String name;
	protected String operation;
	protected String url;
	private String _virtualPath = null;
	private String _queryString = null;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return (StringUtils.isEmpty(url) ? "" : url.trim());
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVirtualPath() {
		if (_virtualPath == null) {
			ParseUrl();
		}
		return _virtualPath;
	}

	public String getQueryString() {
		if (_virtualPath == null) {
			ParseUrl();
		}
		return _queryString;
	}

	private void ParseUrl() {
		// With no URL nothing is cached, so both getters return null and the parse is retried on
		// every call.
		if (url == null || "".equals(url)) {
			return;
		}

		String url = this.url.trim();
		int index = url.indexOf('?');
		// A '?' at position 0 is not treated as a separator. "?x=1" becomes the whole virtual
		// path, with an empty query string.
		if (index > 0) {
			_virtualPath = url.substring(0, index);
			_queryString = url.substring(index + 1);
		}
		else {
			_virtualPath = url;
			_queryString = "";
		}
	}

}
