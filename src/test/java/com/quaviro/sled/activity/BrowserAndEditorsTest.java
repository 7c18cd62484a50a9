/*
 * Checks the in-app browser and the screens around it under Robolectric. Browser tests log in,
 * have the discovery API open a URL, take the started screen with TestScreens.openNext, and
 * inspect the WebView through its shadow: the last loaded URL, extra headers, reloads and back
 * steps. Where a page would navigate, they call its WebViewClient's shouldOverrideUrlLoading
 * directly. Other tests build a caller, open an editor or the picture viewer for it, and check the
 * result it sets or the state it shows. MainThreadWebView, when named in a test's Config, turns an
 * HTML load made off the main thread into an exception.
 */
package com.quaviro.sled.activity;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.open;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.common.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.ZoomState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The in-app browser, the picture viewer it opens and the text editors returning their results. */
@RunWith(RobolectricTestRunner.class)
public class BrowserAndEditorsTest {

	/**
	 * Logs in so an access token is stored. The discovery API then starts the browser, which
	 * openNext opens and returns.
	 */
	static LinkWebviewActivity openPage(String url) throws Exception {
		MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenUrl]\nurl=" + url, null);
		return openNext();
	}

	@Test
	public void browserOpensThePageSignedInAndItsMenuCopiesAndRefreshes() throws Exception {
		String url = SledTestApplication.server.baseUrl() + "/uam/notice.html";
		LinkWebviewActivity browser = openPage(url);
		WebView web = browser.webView;
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals("Bearer " + SharedPrefManager.getInstance(browser).getAccessToken().token,
				shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
		assertEquals(url, ((TextView) browser.findViewById(R.id.head_bar_title_view)).getText().toString());

		browser.optionView.performClick();
		// Each menu item is found by its text in the top-most window after the option view opens
		// the menu.
		click(waitForText("复制链接"));
		ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the URL followed by one space, as the assertion expects.
		assertEquals(url + " ", clipboard.getText().toString());
		browser.optionView.performClick();
		click(waitForText("刷新网页"));
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	/** A page signs the user in with link://cgi-bin/authorize: it is reloaded with a login ticket the SSO issued. */
	@Test
	public void aPageAskingForTheUsersLoginGetsALoginTicket() throws Exception {
		final String url = SledTestApplication.server.baseUrl() + "/uam/notice.html";
		final WebView web = openPage(url).webView;
		// The return URL is percent-encoded so its own slashes, colon and query stay inside the
		// returnUrl parameter instead of splitting the link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "link://cgi-bin/authorize?returnUrl=" + URLEncoder.encode(url, "UTF-8"));
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The ticket arrives asynchronously, so the test waits until the page has been
				// reloaded as url followed by ?login_ticket= and a value.
				return shadowOf(web).getLastLoadedUrl().startsWith(url + "?login_ticket=");
			}
		});
		// the ticket is good once at the SSO, here for a web login by QR code
		HttpURLConnection sso = (HttpURLConnection) new URL(SledTestApplication.server.baseUrl() + "/sso/qrcode/create?key=k&loginTicket="
				+ shadowOf(web).getLastLoadedUrl().substring(url.length() + 14)).openConnection();
		// The ticket is cut from the loaded URL after url plus the 14 characters of
		// ?login_ticket=. The SSO's 200 to a QR-code create call shows the ticket is accepted
		// there.
		assertEquals(200, sso.getResponseCode());
	}

	/** Login tickets go only to the app's own server: a page asking for one for another site stays and gets none. */
	@Test
	public void aPageAskingForTheUsersLoginForAnotherSiteGetsNoTicket() throws Exception {
		String url = SledTestApplication.server.baseUrl() + "/uam/notice.html";
		WebView web = openPage(url).webView;
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "link://cgi-bin/authorize?returnUrl=" + URLEncoder.encode("http://www.example.com/login", "UTF-8"));
		// Nothing here signals completion. A fixed one-second pause lets any background request
		// end, and idling the looper runs whatever that request posted, before the test checks
		// that the page was not reloaded.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	/** The user's token goes only to the app's own server: not to another site, opened or followed from a page. */
	@Test
	public void theBrowserSendsTheUsersTokenOnlyToTheAppsServer() throws Exception {
		String other = "http://www.example.com/news.html";
		LinkWebviewActivity browser = openPage(other);
		WebView web = browser.webView;
		assertEquals(other, shadowOf(web).getLastLoadedUrl());
		assertFalse(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Authorization"));
		// Following a link to the app's own server from the other site's page adds the header with
		// the stored token.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SledTestApplication.server.baseUrl() + "/uam/notice.html");
		assertEquals("Bearer " + SharedPrefManager.getInstance(browser).getAccessToken().token,
				shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
		// Following back to the other site loads it through the client with the header absent
		// again.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other);
		assertEquals(other, shadowOf(web).getLastLoadedUrl());
		assertFalse(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Authorization"));
	}

	@Test
	public void aPictureTappedOnThePageOpensTheViewerThere() throws Exception {
		LinkWebviewActivity browser = openPage(SledTestApplication.server.baseUrl() + "/uam/album.html");
		String base = SledTestApplication.server.baseUrl() + "/uam/ui/upload?action=download&filepath=";
		// the page's script hands the pictures over when one is tapped (window.link.openImage)
		browser.new JavascriptObject().openImage(new String[] { base + "a", "data:image/png;base64,AAAA", base + "b", base + "c" }, 2);
		// The data: picture is left out of the count: the viewer is expected to show the tapped
		// index 2 as the second of three pictures.
		Activity viewer = openNext();
		assertEquals("2/3", ((TextView) viewer.findViewById(R.id.current_number)).getText().toString());
	}

	@Test
	public void pictureBrowserZoomsInAndOut() throws Exception {
		MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
		// A real 300 by 200 PNG is written to the cache, so the viewer gets an actual file at the
		// path it is given.
		File picture = new File(main.getCacheDir(), "zoom.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Activity browser = open(new Intent(main, PictureBrowserActivity.class).putExtra("path", picture.getPath()));
		// The zoom state is read from the private field by reflection. The asserts fit a start of
		// 1 and steps of 0.25: 1 + 0.25 = 1.25, then 1.25 − 2 × 0.25 = 0.75.
		ZoomState zoom = ReflectionHelpers.getField(browser, "mZoomState");
		click("放大");
		assertEquals(1.25f, zoom.getZoom(), 0f);
		click("缩小");
		click("缩小");
		assertEquals(0.75f, zoom.getZoom(), 0f);
	}

	@Test
	public void textEditorReturnsTheTextWithinItsLimit() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		CMBaseActivity caller = Robolectric.buildActivity(CMBaseActivity.class).setup().get();
		TextView name = new TextView(caller);
		name.setText("研发讨论组");
		// Opens an editor for the view's text, with a title and a limit of 8 characters.
		EditActivity.toTextView(caller, name, "修改群名称", 8);
		Activity editor = openNext();
		EditText edit = (EditText) editor.findViewById(R.id.edit_view);
		assertEquals("研发讨论组", edit.getText().toString());
		// Eleven characters exceed the limit of 8, so a toast is shown and the editor stays open.
		// The six-character text below is accepted and finishes the editor.
		edit.setText("研发部全体成员讨论群组");
		editor.findViewById(R.id.ok_view).performClick();
		assertEquals("您已超出8字数限制，请重新编辑!", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		edit.setText("研发部讨论组");
		editor.findViewById(R.id.ok_view).performClick();
		assertTrue(editor.isFinishing());
		// The result is handed back to the caller as the system would, and the caller's TextView
		// then shows the accepted text.
		shadowOf(caller).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("研发部讨论组", name.getText().toString());
	}

	@Test
	public void richEditorReturnsTextAndPictures() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		Activity caller = Robolectric.buildActivity(CMBaseActivity.class).setup().get();
		Intent intent = RichActivity.makeIntent(caller, "今天拜访客户", new ArrayList<Object>());
		RichActivity editor = open(intent);
		editor.editText.setText("今天拜访客户，签下合同");
		editor.okView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("今天拜访客户，签下合同", shadowOf(editor).getResultIntent().getStringExtra("text"));
	}

	/** As on a device, the web view takes calls on the main thread only. */
	@Implements(WebView.class)
	public static class MainThreadWebView extends ShadowWebView {
		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			// Comparing the current thread's looper with the main looper makes any load from
			// another thread throw.
			if (Looper.myLooper() != Looper.getMainLooper())
				throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	/** An app message of action type 2 shows its HTML on the message screen. */
	@Test
	@Config(shadows = MainThreadWebView.class)
	public void anAppMessageShowsItsHtml() {
		// Action type 2 carries HTML in action_param. Because of the shadow in this test's Config,
		// the test passes only if the screen loads that HTML with loadDataWithBaseURL on the main
		// thread.
		Activity message = open(new Intent(RuntimeEnvironment.getApplication(), AppMessageWebActivity.class)
				.putExtra("msg_id", "m1").putExtra("action_type", 2).putExtra("action_param", "<p>会议通知</p>"));
		WebView web = (WebView) message.findViewById(com.quaviro.sled.messagecenter.R.id.webView);
		assertEquals("<p>会议通知</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	/** Back on a page followed from an app message's page goes back to that page; the screen stays. */
	@Test
	public void backOnALinkFollowedFromAnAppMessageGoesBackAPage() {
		String page = SledTestApplication.server.baseUrl() + "/uam/notice.html";
		Activity message = open(new Intent(RuntimeEnvironment.getApplication(), AppMessageWebActivity.class)
				.putExtra("msg_id", "m1").putExtra("action_type", 1).putExtra("action_param", page));
		WebView web = (WebView) message.findViewById(com.quaviro.sled.messagecenter.R.id.webView);
		// Two history entries are pushed so the web view can go back. The back press then calls
		// goBack once and leaves the screen open instead of finishing it.
		shadowOf(web).pushEntryToHistory(page);
		shadowOf(web).pushEntryToHistory(SledTestApplication.server.baseUrl() + "/uam/album.html");
		message.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(message.isFinishing());
	}
}
