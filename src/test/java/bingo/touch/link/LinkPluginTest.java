/*
 * Tests LinkPlugin's actions by calling them through PageBridge on a bundled asset page opened in
 * BingoTouchLinkActivity after a login with push. Each answer is read as a
 * cordova.callbackFromNative script: "true,1,[...]" means success with data, and "false,9,[...]"
 * means an error. Actions that open screens are checked through the next started intent. Messages
 * are checked against a second logged-in peer that receives the server's frames. The names and
 * count helpers pull values out of the raw answer text.
 */
package bingo.touch.link;

import static bingo.touch.newcore.PageBridge.awaitAnswer;
import static bingo.touch.newcore.PageBridge.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.BlogFromSharedActivityNormal;
import com.quaviro.sled.activity.NewChatActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.fragment.AppDesktopFragment;
import com.quaviro.sled.fragment.ContactGroupCardFragment;
import com.quaviro.sled.fragment.ContactUserCardFragment;
import com.quaviro.sled.fragment.FileBrowseFragment;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.fragment.ProjectDetailedFragment;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.util.SharedPrefManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bingo.touch.newcore.PageBridge;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** LinkPlugin's methods as a light app's page (zhangsan's) calls them through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.ShadowPage.class)
public class LinkPluginTest {
	/**
	 * Both fields are set before each test; page is the web view every call goes through.
	 */
	private BingoTouchLinkActivity app;
	private CordovaWebView page;

	@Before
	public void openPage() {
		// This login also connects push, which messagesReachTheServer needs to receive incoming
		// messages.
		Activity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		app = TestScreens.open(new Intent(main, BingoTouchLinkActivity.class).putExtra("startUrl", "file:///android_asset/www/index.html"));
		page = app.getBTFragment().webViewWrapper.getWebView();
	}

	/** The screen the page's call opened. */
	private Intent opens(String method, String args) {
		// The answer is ignored; the call's effect is the screen it starts, read from the
		// started-activity queue.
		call(page, "Link", method, args);
		return TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
	}

	/** The users' and departments' names in the page's answer. */
	private static String names(String answer) {
		StringBuilder names = new StringBuilder();
		// Takes a value after "userName", or an "orgName" that directly follows an "orgId". For
		// example, {"orgId":"o1","orgName":"A"},{"userName":"B"} gives "A B", while a fullName or
		// parentId field is never picked up.
		Matcher m = Pattern.compile("(?:\"userName\"|\\{\"orgId\":\"[^\"]*\",\"orgName\"):\"([^\"]*)\"").matcher(answer);
		while (m.find())
			names.append(m.group(1)).append(' ');
		// trim drops the space left after the last name; with no match the result is "".
		return names.toString().trim();
	}

	@Test
	public void directoryQueriesAnswerThePage() throws Exception {
		assertTrue(call(page, "Link", "getUserIdWithLoginId", "[\"lisi\"]").contains("true,1,[\"u_lisi\"]"));
		// An unknown login id is reported as a toast.
		call(page, "Link", "getUserIdWithLoginId", "[\"nobody\"]");
		assertEquals("该用户不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(call(page, "Link", "getUserInfo", "[\"u_wangwu\"]").contains("\"userName\":\"王五\",\"telephone\":\"13800000003\""));
		// For an unknown user id, the error answer carries the exception's class and message.
		assertTrue(call(page, "Link", "getUserInfo", "[\"u_none\"]").contains("false,9,[\"java.lang.Exception:该用户不存在\"]"));
		// The JSON in the answer escapes "/" as "\/", so the full name is matched in that form.
		assertTrue(call(page, "Link", "getDeptInfoByOrgId", "[\"o_dev\"]").contains("\"orgName\":\"研发部\",\"fullName\":\"示例科技有限公司\\/研发部\",\"parentId\":\"o_root\""));
		assertEquals("管理员 研发部 市场部", names(call(page, "Link", "getChildListByOrgId", "[\"o_root\"]")));
		assertEquals("李四", names(call(page, "Link", "getChildListByOrgId", "[\"o_dev\",1,1]")));
		assertTrue(names(call(page, "Link", "getUserListByOrgId", "[\"o_root\",true]")).startsWith("管理员 张三 李四"));
		assertEquals("李四 周八", names(call(page, "Link", "getUserListByOrgId", "[\"o_root\",true,1,2]")));
		// The color is "#" plus Integer.toHexString of the ARGB int, so an opaque color gives
		// eight hex digits with the alpha first.
		assertTrue(call(page, "Link", "getThemeColor", "[]").contains("{\"background_color\":\"#" + Integer.toHexString(ATCompileUtil.ATColor.COMMON_BG) + "\"}"));
		// The token must equal the access token in shared preferences and be named for the
		// JSESSIONID cookie.
		assertTrue(call(page, "Link", "getToken", "[]").contains("{\"accessToken\":\"" + SharedPrefManager.getInstance(app).getAccessToken().token + "\",\"name\":\"JSESSIONID\""));
		// The sync service answers asynchronously, so the answer is awaited.
		call(page, "Link", "execSyncService", "[0]");
		assertTrue(awaitAnswer(page).contains("true,1,[\"true\"]"));

		// a picture on the server, fetched into the image cache
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 PNG made in memory is uploaded off the main thread, because the HTTP client
		// refuses network work on it.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String path = TestLogin.offMainThread(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return HttpRequestClient.uploadFile(png.toByteArray());
			}
		});
		String url = HttpRequestClient.WEB_FILEPATH_DOWNLOAD + path;
		call(page, "Link", "getNetImage", "[{\"netUrl\":\"" + url + "\",\"extendData\":\"头像\"}]");
		// On success the answer echoes netUrl and extendData and adds a local file: address for
		// the cached copy.
		assertTrue(awaitAnswer(page).matches(".*true,1,\\[\\{\"netUrl\":\".*\",\"localUrl\":\"file:.*\",\"extendData\":\"头像\"}].*"));
		// Port 1 on localhost has nothing listening, so the fetch fails. The failure answer echoes
		// the escaped netUrl and the extendData.
		call(page, "Link", "getNetImage", "[{\"netUrl\":\"http://127.0.0.1:1/none.png\",\"extendData\":\"头像\"}]");
		assertTrue(awaitAnswer(page).contains("false,9,[{\"netUrl\":\"http:\\/\\/127.0.0.1:1\\/none.png\",\"extendData\":\"头像\""));
	}

	/** A file the old disk fetches by its web address goes without cookies, and the page's session stays (getToken). */
	@Test
	public void aFileFetchedWithoutCookiesKeepsTheSession() throws Exception {
		// Uploads a small text file and builds its web download address from the returned path.
		final String url = HttpRequestClient.WEB_FILEPATH_DOWNLOAD + TestLogin.offMainThread(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return HttpRequestClient.uploadFile("值班表".getBytes("UTF-8"));
			}
		});
		final DiskUtil disk = DiskUtil.getInstance(app);
		final File local = new File(app.getCacheDir(), "值班表.txt");
		assertTrue(TestLogin.offMainThread(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getFile fetches the address into the cache file and returns whether it
				// succeeded.
				return disk.getFile(local.getPath(), url);
			}
		}));
		// Checked only after the fetch, so a session cookie lost during the fetch would show up
		// here.
		assertTrue(call(page, "Link", "getToken", "[]").contains("\"name\":\"JSESSIONID\""));
	}

	@Test
	public void screensOpenForThePage() {
		// Screens opened for the page carry the fragment to show in their "class" extra.
		assertEquals(AppDesktopFragment.class, opens("launchLinkService", "[\"[OpenBuiltIn]\\nkey=MyApp\",\"我的应用\"]").getSerializableExtra("class"));
		Intent project = opens("startProjectDetail", "[\"t_7\"]");
		assertEquals(ProjectDetailedFragment.class, project.getSerializableExtra("class"));
		assertEquals("t_7", project.getStringExtra("topicId"));
		Intent card = opens("startUserCard", "[\"u_lisi\"]");
		assertEquals(ContactUserCardFragment.class, card.getSerializableExtra("class"));
		assertEquals("u_lisi", card.getStringExtra("userId"));
		card = opens("startGroupCard", "[\"g_dev\"]");
		assertEquals(ContactGroupCardFragment.class, card.getSerializableExtra("class"));
		assertEquals("g_dev", card.getStringExtra("groupId"));
		// Each row holds the action, the id, the expected name and the expected target_type.
		// Joining the three extras checks them in one assert, e.g. "u_lisi" + "李四" + 1.
		String[][] chats = {{"startUserChat", "u_lisi", "李四", "1"}, {"startGroupChat", "g_dev", "研发讨论组", "2"}, {"startServiceAccountChat", "a_sys", "系统消息", "5"}};
		for (String[] c : chats) {
			Intent chat = opens(c[0], "[\"" + c[1] + "\"]");
			assertEquals(NewChatActivity.class.getName(), chat.getComponent().getClassName());
			assertEquals(c[1] + c[2] + c[3], chat.getStringExtra("id") + chat.getStringExtra("name") + chat.getIntExtra("target_type", 0));
		}
		// An unknown group opens no screen; the error is shown as a toast.
		call(page, "Link", "startGroupChat", "[\"g_none\"]");
		assertEquals("该群组不存在", ShadowToast.getTextOfLatestToast());
		Intent share = opens("shareToMessage", "[{\"type\":\"text\",\"content\":\"请假三天\"}]");
		assertEquals(BlogFromSharedActivityNormal.class.getName(), share.getComponent().getClassName());
		// The JSON argument is passed on unchanged as EXTRA_TEXT.
		assertEquals("{\"type\":\"text\",\"content\":\"请假三天\"}", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(MessageCenterFragment.class, opens("startMessageMain", "[]").getSerializableExtra("class"));
		Intent file = opens("fileBrowse", "[{\"name\":\"请假单.doc\",\"uri\":\"http://127.0.0.1/a.doc\"}]");
		assertEquals(FileBrowseFragment.class, file.getSerializableExtra("class"));
		assertEquals("请假单.doc http://127.0.0.1/a.doc", file.getStringExtra("name") + " " + file.getStringExtra("uri"));

		// Opens the multi selector with one user preselected, so its confirm button reads "确定(1)".
		// returnResult hands the selector's result back to the app.
		call(page, "Link", "startContactMulitSelector", "[\"选择审批人\",0,{\"userSelected\":[\"u_lisi\"]}]");
		Activity selector = TestScreens.openNext();
		TestScreens.click("确定(1)");
		TestScreens.returnResult(selector, app);
		// The answer lists the chosen user, with the group, organization and account lists empty.
		assertTrue(awaitAnswer(page).contains("true,1,[{\"user\":[{\"userId\":\"u_lisi\",\"name\":\"李四\"}],\"group\":[],\"organization\":[],\"account\":[]}]"));
	}

	/** The number the page got back from the latest call. */
	private int count(String method, String args) {
		String answer = call(page, "Link", method, args);
		// Takes the text between the first ",[" and the first "],", e.g.
		// callbackFromNative("Link5",true,1,[3],false) gives 3.
		return Integer.parseInt(answer.substring(answer.indexOf(",[") + 2, answer.indexOf("],")));
	}

	@Test
	public void messagesReachTheServer() throws Exception {
		// A second user with its own server connection; try-with-resources closes it when the test
		// ends.
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			call(page, "Link", "sendImMsg", "[{\"toId\":\"u_lisi\",\"toName\":\"李四\",\"content\":\"请假三天\"}]");
			// Waits for the peer's next frame of type 0x03 and decodes its content, which must be
			// the text the page sent.
			assertEquals("请假三天", TestPush.decode(lisi.next(0x03).json().getString("content")));
			assertTrue(awaitAnswer(page).contains("true,1,[]"));
			call(page, "Link", "sendMessage", "[{\"toId\":\"u_lisi\",\"content\":\"已提交\"}]");
			assertEquals("已提交", TestPush.decode(lisi.next(0x03).json().getString("content")));
			assertTrue(awaitAnswer(page).contains("true,1,[]"));
			call(page, "Link", "sendInviteMessage", "[{\"toId\":\"u_lisi\",\"icon\":\"\",\"title\":\"加入项目\",\"desc\":\"年会筹备\",\"action_params\":\"[OpenApp]\"}]");
			TestPush.Frame invite = lisi.next(0x03);
			// An invite must arrive with msg_type 11 and carry its title and description in the
			// content.
			assertEquals(11, invite.json().getInt("msg_type"));
			assertTrue(TestPush.decode(invite.json().getString("content")).contains("\"title\":\"加入项目\",\"desc\":\"年会筹备\""));
			// An unknown recipient gets a toast, and no frame is sent.
			call(page, "Link", "sendMessage", "[{\"toId\":\"u_none\",\"content\":\"已提交\"}]");
			assertEquals("找不到发送对象！", ShadowToast.getTextOfLatestToast());

			// Baselines taken before the incoming message, so messages from earlier steps don't
			// change the expected counts.
			final int all = count("getUnreadMessageCount", "[]"), fromLisi = count("getUnreadMessageCountById", "[\"u_lisi\"]");
			lisi.sendMessage("u_zhangsan", "张三", 1, 1, "收到");
			// The peer's message reaches this user through push asynchronously, so the count is
			// polled until it rises by one.
			TestPush.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return count("getUnreadMessageCountById", "[\"u_lisi\"]") == fromLisi + 1;
				}
			});
			// The total unread count rises by the same one.
			assertEquals(all + 1, count("getUnreadMessageCount", "[]"));
		}
	}
}
