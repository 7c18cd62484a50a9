package bingo.touch.newcore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quaviro.sled.TestLogin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper for light-app pages, whose JavaScript Robolectric doesn't run: calls the page's bridge as the page's
 * script does (window._cordovaNative.exec) and reads the answers the app sends back to the page. Tests using it
 * name ShadowPage in @Config(shadows = ...).
 */
public final class PageBridge {
	private static int calls;
	private static String lastId;

	private PageBridge() {
	}

	/** Keeps every script the app runs in a page, in order (Robolectric's own shadow keeps only the last). */
	@Implements(WebView.class)
	public static class ShadowPage extends ShadowWebView {
		final List<String> scripts = new ArrayList<String>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}

		@Implementation
		protected void loadUrl(String url) {
			if (url.startsWith("javascript:"))
				scripts.add(url.substring("javascript:".length()));
			super.loadUrl(url);
		}
	}

	public static List<String> scripts(WebView page) {
		return ((ShadowPage) Shadow.extract(page)).scripts;
	}

	/** Makes the call as the page does, runs the main looper, and returns the call's answer (or null, none yet). */
	public static String call(WebView page, String service, String action, String args) {
		lastId = service + (++calls);
		((ExposedJsApi) shadowOf(page).getJavascriptInterface("_cordovaNative")).exec(service, action, lastId, args);
		shadowOf(Looper.getMainLooper()).idle();
		return answer(page, lastId);
	}

	/** Makes the call and waits for its answer (work done on other threads). */
	public static String await(final WebView page, String service, String action, String args) {
		call(page, service, action, args);
		return awaitAnswer(page);
	}

	/** Waits for the answer of the latest call, e.g. cordova.callbackFromNative("Page3",true,1,[{}],false); */
	public static String awaitAnswer(final WebView page) {
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer(page, lastId) != null;
			}
		});
		return answer(page, lastId);
	}

	private static String answer(WebView page, String id) {
		String answer = null;
		String prefix = "cordova.callbackFromNative(\"" + id + "\",";
		for (String s : scripts(page))
			if (s.startsWith(prefix))
				answer = s;
		return answer;
	}
}
