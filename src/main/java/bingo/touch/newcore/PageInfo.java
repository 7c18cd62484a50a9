package bingo.touch.newcore;

import org.json.JSONObject;

/**
 * One page of the page stack: its web view, URL, the params handed to it, the random id added to its
 * URL, the slide it came in with (null for the first page) and its index in the stack.
 */
public class PageInfo {
	protected WebViewWrapper webViewWrapper;
	protected String url;
	protected JSONObject params;
	protected String randomId;
	protected String slideType;
	protected int index;

	public PageInfo(WebViewWrapper webViewWrapper, String url, JSONObject params, String randomId, String slideType, int index) {
		this.webViewWrapper = webViewWrapper;
		this.url = url;
		this.params = params;
		this.randomId = randomId;
		this.slideType = slideType;
		this.index = index;
	}

	public WebViewWrapper getWebViewWrapper() {
		return webViewWrapper;
	}

	public String getUrl() {
		return url;
	}

	public JSONObject getParams() {
		return params;
	}

	public String getRandomId() {
		return randomId;
	}

	public String getSlideType() {
		return slideType;
	}

	public int getIndex() {
		return index;
	}
}
