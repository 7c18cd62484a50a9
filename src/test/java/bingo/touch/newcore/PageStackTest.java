/*
 * Drives the standalone newcore host activity through the Page and Config plugins. The host opens
 * the bundled start page as the first entry of its page stack. Page.loadUrl pushes a new PageInfo
 * with its own web view wrapper and makes it current; back pops it, runs the given script on the
 * page beneath, and finishes the host when it pops the last page. Under Robolectric, load events
 * don't fire by themselves, so finishLoading reports onPageFinished and advances the main looper's
 * clock until page slides end.
 */
package bingo.touch.newcore;

import static bingo.touch.newcore.PageBridge.call;
import static bingo.touch.newcore.PageBridge.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The standalone host (newcore MainActivity) and its page stack, driven through the pages' bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.ShadowPage.class)
public class PageStackTest {
	private MainActivity host;
	private CordovaWebView first;

	@Before
	public void openHost() {
		// the double-tap guard's clock is static: a tap of an earlier test must not count
		ReflectionHelpers.setStaticField(PagePlugin.class, "lastClickTime", 0L);
		// setup takes the host through create, start and resume, which loads the start page into
		// the fragment's web view.
		host = Robolectric.buildActivity(MainActivity.class).setup().get();
		first = host.fragment.webViewWrapper.getWebView();
		finishLoading(first);
	}

	/** The page reports it has loaded, and the slide to it (if any) ends. */
	private void finishLoading(CordovaWebView page) {
		// Reports the finish for the address the page last loaded.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		// Advancing the clock one second runs the delayed main-thread tasks, so any slide to the
		// page completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The page the first page opens with Page.loadUrl, loaded. */
	private PageInfo open(String params) {
		// The address already has a query, so the host is expected to add its randomId with "&".
		call(first, "Page", "loadUrl", "[{\"url\":\"file:///android_asset/www/index.html?tab=2\",\"params\":" + params + "}]");
		// The newly opened page is the last element of the stack.
		PageInfo page = host.fragment.webviewManager.getLastElement();
		finishLoading(page.getWebViewWrapper().getWebView());
		return page;
	}

	@Test
	public void startsAtItsStartPage() throws Exception {
		assertEquals("file:///android_asset/www/index.html", shadowOf(first).getLastLoadedUrl());
		InputStream page = host.getAssets().open("www/index.html");
		assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<title>轻应用</title>"));
		assertEquals(1, host.fragment.webviewManager.pageStack.size());
		assertTrue(first.isShown());
		// The start page shows no header.
		assertEquals(View.GONE, host.fragment.webViewWrapper.getHeaderView().getVisibility());
	}

	@Test
	public void opensAPageWithItsParamsAndHeader() {
		PageInfo second = open("{\"id\":7,\"showActionBar\":true,\"title\":\"请假单\"}");
		CordovaWebView page = second.getWebViewWrapper().getWebView();
		assertEquals(2, host.fragment.webviewManager.pageStack.size());
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/www/index.html?tab=2&randomId="));
		// The new page becomes the current wrapper of the cordova context.
		assertSame(second.getWebViewWrapper(), host.cordovaContext.currWebViewWrapper);
		assertTrue(page.isShown());
		assertFalse(first.isShown());
		BTHeaderView header = second.getWebViewWrapper().getHeaderView();
		assertTrue(header.isShown());
		assertEquals("请假单", header.titleView.getText().toString());
		assertTrue(call(page, "Page", "getPageParams", "[]").contains("[{\"id\":7,"));

		// config sends no answer back, and the header change shows only after the main looper
		// runs.
		assertTrue(call(page, "Config", "config", "[{\"moreItems\":\"refreshbutton\",\"headerColor\":\"#ff0000\"}]") == null);
		shadowOf(Looper.getMainLooper()).idle();
		// "#ff0000" has no alpha, so it reads back as the opaque 0xffff0000.
		assertEquals(0xffff0000, ((ColorDrawable) header.getBackground()).getColor());
		assertEquals(View.VISIBLE, header.moreView.getVisibility());
		call(page, "Config", "config", "[{\"headerColor\":\"#00ff00\"}]");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xff00ff00, ((ColorDrawable) header.getBackground()).getColor());
		// An unknown Config action also answers nothing.
		assertEquals(null, call(page, "Config", "nothing", "[{}]"));

		// An unknown action and an unknown service give different error texts.
		assertTrue(call(page, "Page", "nothing", "[]").contains("false,9,[\"Invalid action: nothing\"]"));
		assertTrue(call(page, "Nothing", "loadUrl", "[]").contains("false,9,[\"Class not found: Nothing\"]"));
	}

	@Test
	public void backClosesThePageAndItsPlugins() throws Exception {
		PageInfo second = open("{}");
		CordovaWebView page = second.getWebViewWrapper().getWebView();
		// Registers a broadcast receiver, so the test can later show that this page's plugins
		// stop.
		call(page, "NativeBroadCast", "registerReceiver", "[\"link_receiveMessage\"]");

		// a back right after opening a page is taken as the same tap
		call(page, "Page", "back", "[\"reload()\"]");
		// Still two pages: the double-tap guard ignored the back.
		assertEquals(2, host.fragment.webviewManager.pageStack.size());

		// One real second passes the guard, since it compares against the static lastClickTime.
		Thread.sleep(1000);
		call(page, "Page", "back", "[\"reload()\"]");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, host.fragment.webviewManager.pageStack.size());
		assertSame(host.fragment.webViewWrapper, host.cordovaContext.currWebViewWrapper);
		assertTrue(first.isShown());
		// The closed page's wrapper is detached from the view tree.
		assertEquals(null, second.getWebViewWrapper().getParent());
		// The back's argument runs as a script on the page beneath.
		assertTrue(scripts(first).contains("reload()"));

		// the closed page's plugins have ended: its broadcasts no longer reach it
		int before = scripts(page).size();
		Intent broadcast = new Intent(CommonStatic.ACTION_BT_BROADCAST).putExtra("key", "link_receiveMessage");
		CMBaseApplication.Instance.sendLocalBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		// No new script reached the closed page.
		assertEquals(before, scripts(page).size());

		// back on the last page closes the host
		Thread.sleep(1000);
		// An empty script, since no page remains to run it.
		call(first, "Page", "back", "[\"\"]");
		assertEquals(0, host.fragment.webviewManager.pageStack.size());
		assertTrue(host.isFinishing());
	}

	@Test
	public void refreshReloadsTheCurrentPageInPlace() {
		PageInfo second = open("{}");
		CordovaWebView page = second.getWebViewWrapper().getWebView();
		call(page, "Page", "refresh", "[]");
		// Only the current page reloads; the page beneath is untouched.
		assertEquals(1, shadowOf(page).getReloadInvocations());
		assertEquals(0, shadowOf(first).getReloadInvocations());
		finishLoading(page);
		assertSame(second.getWebViewWrapper(), host.cordovaContext.currWebViewWrapper);
		assertTrue(page.isShown());
		// The answer escapes "/" as "\/", so the page address is escaped the same way before
		// matching.
		assertTrue(call(page, "Page", "getCurrentUri", "[]").contains(second.getUrl().replace("/", "\\/")));
	}
}
