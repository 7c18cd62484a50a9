/*
 * Drives each plugin of the app through the bridge of a running MainActivity page, reading the
 * answers it returns. Every test calls a plugin action with a JSON argument array through
 * PageBridge and then matches the answer text, where "true,1" marks success and "false,9" marks
 * failure. Plugins that answer later are driven in a fixed order: the call comes first, then the
 * screen, dialog or server it uses is answered, then awaitAnswer reads the result. The controller,
 * host and page fields are rebuilt before each test and shared by that test's helper calls.
 */
package bingo.touch.newcore;

import static bingo.touch.newcore.PageBridge.await;
import static bingo.touch.newcore.PageBridge.awaitAnswer;
import static bingo.touch.newcore.PageBridge.call;
import static bingo.touch.newcore.PageBridge.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ListView;

import com.google.zxing.CaptureActivity;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestProvider;
import com.quaviro.sled.activity.NewChatActivityTest;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.ContactInviteTest;
import com.quaviro.sled.view.ViewUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import bingo.touch.newcore.plugins.contractEx.ContractActivity;
import bingo.touch.newcore.plugins.wheel.WheelView;
import bingo.touch.newcore.utils.SimpleVideoStream;
import bingo.touch.newcore.utils.URLUtils;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Each plugin of the app's plugin settings, called through the page's bridge in the standalone host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.ShadowPage.class)
public class PluginsTest {
	/**
	 * Kept so a test can hand a new intent to the same running activity, as the notification test
	 * does.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity host;
	/**
	 * The web view every plugin call and every script check goes through, taken from the host's
	 * fragment.
	 */
	private CordovaWebView page;

	/**
	 * Each test gets its own host, built before it runs.
	 */
	@Before
	public void openHost() {
		// setup() runs create, start and resume, so the fragment and its web view exist before any
		// plugin is called.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		host = controller.get();
		page = host.fragment.webViewWrapper.getWebView();
	}

	/** The screen the last call opened for a result, answered with resultCode and data. */
	private Intent answerOpenedScreen(Class<?> screen, int resultCode, Intent data) {
		// Takes the next screen started for a result; if the last call opened none, opened is null
		// and the next line throws.
		ShadowActivity.IntentForResult opened = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
		// Hands the result back under the original request, as onActivityResult would get it.
		shadowOf(host).receiveResult(opened.intent, resultCode, data);
		// Runs what the result posted to the main looper, so the plugin's answer is in place
		// before awaitAnswer reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return opened.intent;
	}

	@Test
	public void contractExPicksContacts() {
		// Null because the plugin answers only after the picker screen returns.
		assertNull(call(page, "ContractEx", "getContracts", "[]"));
		// The picker's result is comma-separated name-phone pairs; two pairs become a list of two
		// entries, and the answer must match this text exactly, quotes included.
		answerOpenedScreen(ContractActivity.class, Activity.RESULT_OK, new Intent().putExtra("result", "张三-13800000001,李四-13800000002"));
		assertTrue(awaitAnswer(page).contains("true,1,[\"[{'name':'张三',phone:'13800000001'},{'name':'李四','phone':'13800000002'}]\"]"));

		call(page, "ContractEx", "getContracts", "[]");
		// An empty result is turned into a failure with code 9 and a message.
		answerOpenedScreen(ContractActivity.class, Activity.RESULT_OK, new Intent().putExtra("result", ""));
		assertTrue(awaitAnswer(page).contains("false,9,[\"抱歉,什么都没扫描到!\"]"));

		// the picker itself, opened again after it was left with back: each contact once
		Robolectric.setupContentProvider(ContactInviteTest.AddressBook.class, ContactsContract.AUTHORITY);
		// Opened twice, and the single contact must still be counted once the second time, so
		// nothing piles up from the first opening.
		for (int open = 0; open < 2; open++) {
			ActivityController<ContractActivity> picker = Robolectric.buildActivity(ContractActivity.class).setup();
			final ListView list = (ListView) picker.get().findViewById(R.id.lvContact);
			// The adapter is set only once loading is done, so the test polls for it before
			// counting.
			TestLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return list.getAdapter() != null;
				}
			});
			assertEquals(1, list.getAdapter().getCount());
			// Full teardown, so the second opening starts from a destroyed picker.
			picker.pause().stop().destroy();
		}
	}

	/** An address book longer than the picker's screen. */
	public static class LongAddressBook extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			// Forty rows, for i from 10 to 49, each number being the prefix plus i, so every
			// number has eleven digits. Every query gets the same rows.
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER });
			for (int i = 10; i < 50; i++)
				c.addRow(new Object[] { "同事" + i, "138000000" + i });
			return c;
		}
	}

	@Test
	public void contractExReturnsContactsScrolledOffScreen() {
		// Registered under the contacts authority, so the picker reads these rows.
		Robolectric.setupContentProvider(LongAddressBook.class, ContactsContract.AUTHORITY);
		ActivityController<ContractActivity> picker = Robolectric.buildActivity(ContractActivity.class).setup();
		final ListView list = (ListView) picker.get().findViewById(R.id.lvContact);
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for laid-out rows, since performItemClick needs a child view to click.
				return list.getChildCount() > 0;
			}
		});
		// Ticks row 0 while it is still on screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Position 39 is the last of the forty rows, so row 0 scrolls off and its view can be
		// reused; the next assertion checks that the list really moved.
		list.setSelection(39);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		// The expected result is row 0's item text plus a trailing comma, so a pick must survive
		// its row leaving the screen.
		String first = list.getItemAtPosition(0) + ",";
		// The finish button sets the picker's result intent, which is read back below.
		picker.get().findViewById(R.id.btnFinish).performClick();
		assertEquals(first, shadowOf(picker.get()).getResultIntent().getStringExtra("result"));
		picker.pause().stop().destroy();
	}

	@Test
	public void fileWritesReadsAndRemoves() throws Exception {
		File file = new File(host.getCacheDir(), "note.txt");
		assertTrue(call(page, "File", "writeAsString", "[\"file://" + file.getPath() + "\",\"请假三天\"]").contains("[\"ok\"]"));
		assertTrue(call(page, "File", "readAsString", "[\"" + file.getPath() + "\"]").contains("true,1,[\"请假三天\"]"));
		// Overwrites with text holding an escaped line break, and the read must return both lines
		// whole.
		call(page, "File", "writeAsString", "[\"" + file.getPath() + "\",\"请假三天\\n事由：探亲\"]");
		assertTrue(call(page, "File", "readAsString", "[\"" + file.getPath() + "\"]").contains("true,1,[\"请假三天\\n事由：探亲\"]"));
		assertTrue(call(page, "File", "removeFile", "[\"" + file.getPath() + "\"]").contains("[\"ok\"]"));
		// A second remove fails, since the file is already gone.
		assertTrue(call(page, "File", "removeFile", "[\"" + file.getPath() + "\"]").contains("false,9,"));
		assertTrue(call(page, "File", "readAsString", "[\"" + file.getPath() + "\"]").contains("false,9,[\"Can not find the file.\"]"));
	}

	/** The system's media store holding one picture, as a gallery pick's content URI names it. */
	public static class MediaFiles extends NewChatActivityTest.MediaProvider {
		/**
		 * Static because Robolectric builds the provider itself; the test sets it before
		 * registering.
		 */
		static File picture;

		@Override
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			// The one row holds a single value, so MatrixCursor accepts it only when one column is
			// asked for.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {picture.getPath()});
			return cursor;
		}
	}

	@Test
	public void fileReadsAndShrinksPictures() throws Exception {
		File photo = new File(host.getCacheDir(), "leave.png");
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
		// size is the byte count of the decoded ARGB_8888 picture: 80 × 60 pixels × 4 bytes =
		// 19200.
		assertTrue(call(page, "File", "getImageInfo", "[\"" + photo + "\"]").contains("true,1,[{\"width\":80,\"height\":60,\"size\":19200}]"));
		// A file URI of the picture is read like the plain path.
		assertTrue(call(page, "File", "getImageInfo", "[\"" + Uri.fromFile(photo) + "\"]").contains("true,1,[{\"width\":80,"));
		assertTrue(call(page, "File", "getImageInfo", "[\"" + photo + ".none\"]").contains("false,9,[\"Can not find the image.\"]"));

		File small = new File(host.getCacheDir(), "small/leave.jpg");
		// Width and height are passed as strings.
		String shrunk = await(page, "File", "imageCompress", "[{\"source\":\"" + photo + "\",\"savePath\":\"" + small + "\",\"width\":\"30\",\"height\":\"30\"}]");
		// The answer is JSON with slashes escaped as \/, so the expected path is escaped the same
		// way.
		assertTrue(shrunk.contains("true,1,[\"" + small.getPath().replace("/", "\\/") + "\"]"));
		// 40 is half of 80, not the 30 asked for. Halving both sides gives 40 by 30, so the saved
		// picture is not fitted exactly into the 30 by 30 box.
		assertEquals(40, BitmapFactory.decodeFile(small.getPath()).getWidth());

		MediaFiles.picture = photo;
		Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
		// The media id in the URI is not read, since the provider answers every query with the
		// same row.
		String url = call(page, "File", "getFileUrl", "[{\"mediaUrl\":\"content://media/external/images/media/7\"}]");
		// fileName keeps its leading slash; the slashes are escaped as in the JSON answer.
		assertTrue(url.contains(("{\"fileUri\":\"" + Uri.fromFile(photo) + "\",\"fileName\":\"/leave.png\"}").replace("/", "\\/")));
	}

	@Test
	public void hashMapFileKeepsValues() {
		// set gives no answer text at all.
		assertNull(call(page, "HashMapFile", "set", "[\"leave\",\"days\",\"3\"]"));
		call(page, "HashMapFile", "set", "[\"leave\",\"type\",\"年假\"]");
		// Values come back in the order of the asked keys, with null for a key that was never set.
		assertTrue(call(page, "HashMapFile", "get", "[\"leave\",[\"type\",\"none\"]]").contains("true,1,[[\"年假\",null]]"));
		call(page, "HashMapFile", "remove", "[\"leave\",[\"type\"]]");
		assertTrue(call(page, "HashMapFile", "readAll", "[\"leave\"]").contains("true,1,[{\"days\":\"3\"}]"));
		assertTrue(call(page, "HashMapFile", "readValues", "[\"leave\"]").contains("true,1,[[\"3\"]]"));
		call(page, "HashMapFile", "clear", "[\"leave\"]");
		assertTrue(call(page, "HashMapFile", "readKeys", "[\"leave\"]").contains("true,1,[[]]"));
		// Without the key array the argument parsing fails and the JSON error is passed back.
		assertTrue(call(page, "HashMapFile", "get", "[\"leave\"]").contains("false,9,[\"JSON error:"));
	}

	@Test
	public void httpRequestAsksTheServer() throws IOException {
		// The shared test server of the test application.
		String base = SledTestApplication.server.baseUrl();
		// Arguments are url, data, method, a flag, content type, headers and a timeout in
		// milliseconds. With the flag false the answer is there when call returns; with true the
		// test awaits it.
		String ok = call(page, "HttpRequest", "ajax", "[\"" + base + "/update/update_android.xml\",{},\"GET\",false,\"application/json\",{},5000]");
		// The answer is the failure message, so a failing run shows what came back.
		assertTrue(ok, ok.contains("true,1,[{\"code\":200,\"returnValue\":\""));
		String missing = await(page, "HttpRequest", "ajax", "[\"" + base + "/none/x\",{},\"GET\",true,\"application/json\",{},5000]");
		assertTrue(missing, missing.contains("false,9,[{\"code\":404,"));
		assertTrue(call(page, "HttpRequest", "nothing", "[]").contains("Invalid action: nothing"));
		// A PUT to the same path answers code 0, not the 404 a GET gets.
		assertTrue(call(page, "HttpRequest", "ajax", "[\"" + base + "/none/x\",{},\"PUT\",false,\"application/json\",{},5000]").contains("false,9,[{\"code\":0,"));

		// a light app's own SOAP service
		final String[] asked = new String[1];
		// Port 0 lets the system choose a free port, read back when the URL is built.
		HttpServer soap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		soap.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange x) throws IOException {
				// The \A delimiter reads the whole request body as one token.
				asked[0] = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				byte[] answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetDaysResponse"
						+ " xmlns=\"http://leave/\"><GetDaysResult>3</GetDaysResult></GetDaysResponse></soap:Body></soap:Envelope>").getBytes("UTF-8");
				// The content length must equal the byte count of the reply.
				x.sendResponseHeaders(200, answer.length);
				x.getResponseBody().write(answer);
				x.close();
			}
		});
		soap.start();
		try {
			String wsdl = "\"http://127.0.0.1:" + soap.getAddress().getPort() + "/Leave.asmx\"";
			// Arguments are method name, parameters, namespace, service URL, the flag and the
			// timeout; the answer is the text of the result element.
			assertTrue(await(page, "HttpRequest", "ajaxWSDL", "[\"GetDays\",{\"userId\":\"u_lisi\"},\"http://leave/\"," + wsdl + ",true,5000]").contains("true,1,[\"3\"]"));
			// The request wraps the parameters as child elements of a method element in the given
			// namespace.
			assertTrue(asked[0], asked[0].contains("<GetDays xmlns=\"http://leave/\"><userId>u_lisi</userId></GetDays>"));
		} finally {
			soap.stop(0);
		}
		// a token the server no longer takes: refreshed and asked again
		final int[] asks = new int[1];
		HttpServer expiring = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		expiring.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange x) throws IOException {
				byte[] answer = "3".getBytes("UTF-8");
				// The first request gets 401 and each later one 200; asks counts the requests.
				x.sendResponseHeaders(asks[0]++ == 0 ? 401 : 200, answer.length);
				x.getResponseBody().write(answer);
				x.close();
			}
		});
		expiring.start();
		try {
			String days = "\"http://127.0.0.1:" + expiring.getAddress().getPort() + "/leave/days\"";
			assertTrue(await(page, "HttpRequest", "ajax", "[" + days + ",{},\"GET\",true,\"application/json\",{},5000]").contains("true,1,[{\"code\":200,\"returnValue\":\"3\"}]"));
			// Exactly two requests: one refused and one retried after the refresh, with no further
			// retries.
			assertEquals(2, asks[0]);
		} finally {
			expiring.stop(0);
		}
		String none = "\"" + base + "/none/Leave.asmx\"";
		// A service path the server does not know fails at once when the flag is false.
		assertTrue(call(page, "HttpRequest", "ajaxWSDL", "[\"GetDays\",{},\"http://leave/\"," + none + ",false,5000]").contains("false,9,"));
	}

	/** A light app's request carries the user's token as "Bearer <token>", and no Authorization header without one. */
	@Test
	public void httpRequestSendsTheTokenAsABearerToken() throws IOException {
		// Holds the Authorization header of the last request, or null when none was sent.
		final String[] sent = new String[1];
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange x) throws IOException {
				sent[0] = x.getRequestHeaders().getFirst("Authorization");
				// A length of -1 sends no body.
				x.sendResponseHeaders(200, -1);
				x.close();
			}
		});
		api.start();
		try {
			String days = "[\"http://127.0.0.1:" + api.getAddress().getPort() + "/leave/days\",{},\"GET\",false,\"application/json\",{},5000]";
			call(page, "HttpRequest", "ajax", days);
			// No token yet, so no Authorization header is sent at all.
			assertNull(sent[0]);
			// The token is set on the running host, and the next request picks it up without
			// reopening the page.
			host.cordovaContext.setSSOToken("AT-1");
			call(page, "HttpRequest", "ajax", days);
			assertEquals("Bearer AT-1", sent[0]);
		} finally {
			api.stop(0);
		}
	}

	@Test
	public void locationReportsThePosition() {
		// With no position known yet, get fails with its message.
		assertTrue(await(page, "Location", "get", "[]").contains("false,9,[\"定位失败，请检查定位服务是否开启\"]"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.16);
		fix.setTime(System.currentTimeMillis());
		// Feeds a GPS position to the shadowed location service.
		shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		call(page, "Location", "get", "[]");
		// Advances the main looper's clock three seconds, so tasks the plugin posted with a delay
		// run before the answer is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// latitude and longitude come back as simulated, and locType names the GPS provider.
		assertTrue(awaitAnswer(page).contains("true,1,[{\"longitude\":120.16,\"latitude\":30.25,\"locFrom\":\"baidu\",\"locType\":\"gps\"}]"));
	}

	@Test
	public void notificationOpensThePageAgain() {
		NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		// With only a title and text nothing is posted; the count stays 0.
		call(page, "Notification", "notify", "[\"请假\",\"张三的请假单待审批\"]");
		assertEquals(0, shadowOf(manager).size());
		// With the extra arguments the notification is posted, carrying the callback name and its
		// data.
		call(page, "Notification", "notify", "[\"请假\",\"张三的请假单待审批\",false,0,\"onNotice\",{\"id\":7}]");
		assertEquals(1, shadowOf(manager).size());
		Notification n = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("张三的请假单待审批", shadowOf(n).getContentText());
		// Replays the notification's saved intent into the running activity; the page then runs
		// the named callback with the data object.
		controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(scripts(page).contains("onNotice({\"id\":7})"));
	}

	@Test
	public void phoneDialsAndTexts() {
		call(page, "Phone", "dial", "[\"13800000002\"]");
		// dial starts a screen with a tel: URI of the number.
		assertEquals("tel:13800000002", shadowOf(host).getNextStartedActivity().getDataString());
		call(page, "Phone", "sms", "[\"13800000002\",\"明天请假\"]");
		// sms starts a screen with an smsto: URI and the text as the sms_body extra.
		Intent sms = shadowOf(host).getNextStartedActivity();
		assertEquals("smsto:13800000002", sms.getDataString());
		assertEquals("明天请假", sms.getStringExtra("sms_body"));
		// An empty number is refused with the invalid action message.
		assertTrue(call(page, "Phone", "dial", "[\"\"]").contains("false,9,[\"Invalid action: dial\"]"));
	}

	@Test
	public void rotationTurnsTheScreen() {
		call(page, "Rotation", "setRotation", "[\"landscape\"]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
		// An unknown value leaves the orientation as it was, still landscape from the call before.
		call(page, "Rotation", "setRotation", "[\"sideways\"]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
	}

	@Test
	public void streamingMediaPlaysAVideo() {
		String url = SledTestApplication.server.baseUrl() + "/update/update_android.xml";
		call(page, "StreamingMedia", "playVideo", "[\"" + url + "\",{\"bgColor\":\"#000000\"},0]");
		// The player returns no data, and the answer is an empty success.
		Intent player = answerOpenedScreen(SimpleVideoStream.class, Activity.RESULT_OK, null);
		assertEquals(url, player.getStringExtra("mediaUrl"));
		assertTrue(awaitAnswer(page).contains("true,1,[]"));
		// Null options still open the player with the same URL.
		call(page, "StreamingMedia", "playVideo", "[\"" + url + "\",null,0]");
		assertEquals(url, answerOpenedScreen(SimpleVideoStream.class, Activity.RESULT_OK, null).getStringExtra("mediaUrl"));
		// playAudio with a file that does not exist fails at once with its message.
		assertTrue(call(page, "StreamingMedia", "playAudio", "[\"file:///none.mp3\",{},0]").contains("false,9,[\"音频文件地址有误\"]"));
	}

	@Test
	public void zxingScansACode() {
		call(page, "Zxing", "scan", "[]");
		// The scanner's result extra comes back unchanged.
		answerOpenedScreen(CaptureActivity.class, Activity.RESULT_OK, new Intent().putExtra("result", "LEAVE-2024-7"));
		assertTrue(awaitAnswer(page).contains("true,1,[\"LEAVE-2024-7\"]"));
		call(page, "Zxing", "scan", "[]");
		// A cancelled scan fails with the text "cancel".
		answerOpenedScreen(CaptureActivity.class, Activity.RESULT_CANCELED, null);
		assertTrue(awaitAnswer(page).contains("false,9,[\"cancel\"]"));
	}

	@Test
	public void dateTimePickerPicksADate() {
		// The full text is not zero-padded: month 3 and day 5 appear as single digits.
		call(page, "DateTimePicker", "date", "[{\"year\":2024,\"month\":3,\"day\":5},\"yyyy-mm-dd\"]");
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(awaitAnswer(page).contains("true,1,[{\"year\":2024,\"month\":3,\"day\":5,\"full\":\"2024-3-5\"}]"));
		// Without the format argument the JSON parsing fails.
		assertTrue(call(page, "DateTimePicker", "date", "[{\"year\":2024}]").contains("false,9,[\"JSON error:"));
		// Without month and day the call fails.
		assertTrue(call(page, "DateTimePicker", "date", "[{\"year\":2024},\"yyyy-mm-dd\"]").contains("false,9,"));

		call(page, "DateTimePicker", "time", "[{\"hour\":9,\"minute\":5},\"hh:mm\"]");
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The time text is not padded either: 9 and 5 become "9:5".
		assertTrue(awaitAnswer(page).contains("true,1,[{\"hour\":9,\"minute\":5,\"full\":\"9:5\"}]"));
	}

	@Test
	public void wheelSelectPicksAnItem() {
		// Arguments are the items, the key to start on, the title and the button texts; confirming
		// returns the item of key "b".
		call(page, "WheelSelect", "oneSelect", "[[{\"key\":\"a\",\"value\":\"事假\"},{\"key\":\"b\",\"value\":\"年假\"}],\"b\",\"请假类型\",{\"sureBtn\":\"确定\",\"cancelBtn\":\"取消\"}]");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(awaitAnswer(page).contains("true,1,[{\"key\":\"b\",\"value\":\"年假\"}]"));
		// An empty start key lands on the first item.
		call(page, "WheelSelect", "oneSelect", "[[{\"key\":\"a\",\"value\":\"事假\"}],\"\",\"请假类型\",{\"sureBtn\":\"确定\",\"cancelBtn\":\"取消\"}]");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(awaitAnswer(page).contains("true,1,[{\"key\":\"a\",\"value\":\"事假\"}]"));
		// An unknown action answers nothing and opens no dialog; the last one was closed by its
		// confirm.
		assertNull(call(page, "WheelSelect", "nothing", "[[],\"\"]"));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		// the month is 0 to 11, as a page's Date gives it: turned from February to March, and the day to the 31st
		call(page, "WheelSelect", "date", "[{\"year\":2024,\"month\":1,\"day\":29},\"yyyy-mm-dd\",{\"minYear\":2000,\"maxYear\":2030}]");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The wheels come in the order year, month, day, as the outcome below shows: item 2 of the
		// month wheel gives "3" and item 30 of the day wheel gives 31.
		List<WheelView> wheels = ViewUtil.findViewsByType(dialog.getWindow().getDecorView(), WheelView.class);
		// The month wheel is turned before the day wheel.
		wheels.get(1).setCurrentItem(2);
		wheels.get(2).setCurrentItem(30);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The month comes back as the string "3" and the day as the number 31, and the text must
		// match exactly.
		assertTrue(awaitAnswer(page).contains("true,1,[{\"year\":2024,\"month\":\"3\",\"day\":31,\"full\":\"2024-3-31\"}]"));
		// Without a day the call fails.
		assertTrue(call(page, "WheelSelect", "date", "[{\"year\":2024,\"month\":1},\"yyyy-mm-dd\",{\"minYear\":2000,\"maxYear\":2030}]").contains("false,9,"));

		call(page, "WheelSelect", "time", "[{\"hour\":14,\"minute\":0},\"hh-mm\"]");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Wheel 1 is the minute wheel; item 30 gives minute 30.
		ViewUtil.findViewsByType(dialog.getWindow().getDecorView(), WheelView.class).get(1).setCurrentItem(30);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(awaitAnswer(page).contains("true,1,[{\"hour\":14,\"minute\":30,\"full\":\"14-30\"}]"));
		call(page, "WheelSelect", "time", "[{\"hour\":14,\"minute\":0},\"hh-mm\"]");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Untouched wheels give back the start values, written without padding as "14-0".
		assertTrue(awaitAnswer(page).contains("true,1,[{\"hour\":14,\"minute\":0,\"full\":\"14-0\"}]"));
	}

	@Test
	public void chooseFileReturnsThePickedPath() {
		call(page, "ChooseFile", "choose", "[]");
		// The picked path comes back with escaped slashes.
		answerOpenedScreen(NormalFragmentActivity.class, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/请假单.doc"));
		assertTrue(awaitAnswer(page).contains("true,1,[\"\\/sdcard\\/请假单.doc\"]"));
		call(page, "ChooseFile", "choose", "[]");
		answerOpenedScreen(NormalFragmentActivity.class, Activity.RESULT_CANCELED, null);
		// An unknown action answers nothing.
		assertNull(PageBridge.call(page, "ChooseFile", "nothing", "[]"));
	}

	@Test
	public void nativeBroadCastPassesEventsToThePage() {
		// Registering answers success at once.
		assertTrue(call(page, "NativeBroadCast", "registerReceiver", "[\"link_unreadMessageChanged\"]").contains("true,1,[]"));
		// The key extra names the event; talkWithType and talkWithId become accountType and
		// accountInstanceId in the payload.
		Intent changed = new Intent(CommonStatic.ACTION_BT_BROADCAST).putExtra("key", "link_unreadMessageChanged")
				.putExtra("talkWithType", 1).putExtra("talkWithId", "u_lisi");
		CMBaseApplication.Instance.sendLocalBroadcast(changed);
		shadowOf(Looper.getMainLooper()).idle();
		// The payload is a JSON string passed as a quoted script string, hence the double
		// escaping.
		assertTrue(scripts(page).contains("nativeCallback(\"link_unreadMessageChanged\",\"{\\\"accountType\\\":1,\\\"accountInstanceId\\\":\\\"u_lisi\\\"}\");"));
		// An event name the plugin does not know is refused.
		assertTrue(call(page, "NativeBroadCast", "registerReceiver", "[\"link_nothing\"]").contains("false,9,"));

		call(page, "NativeBroadCast", "registerReceiver", "[\"link_receiveMessage\"]");
		assertTrue(call(page, "NativeBroadCast", "removeReceiver", "[\"link_unreadMessageChanged\"]").contains("true,1,[]"));
		// Counts the scripts so far, so only the ones these broadcasts cause are compared.
		int before = scripts(page).size();
		CMBaseApplication.Instance.sendLocalBroadcast(changed);
		CMBaseApplication.Instance.sendLocalBroadcast(new Intent(changed).putExtra("key", "link_receiveMessage"));
		shadowOf(Looper.getMainLooper()).idle();
		// After removal only the still-registered event reaches the page, and its payload is null.
		assertEquals(Arrays.asList("nativeCallback(\"link_receiveMessage\",null);"), scripts(page).subList(before, scripts(page).size()));
		assertTrue(call(page, "NativeBroadCast", "cleanReceiver", "[]").contains("true,1,[]"));
		before = scripts(page).size();
		CMBaseApplication.Instance.sendLocalBroadcast(new Intent(changed).putExtra("key", "link_receiveMessage"));
		shadowOf(Looper.getMainLooper()).idle();
		// After cleanReceiver no broadcast runs any script.
		assertEquals(before, scripts(page).size());
	}

	/** Query parameters keep their text whole: an ampersand, equals sign, space or Chinese in a value is encoded. */
	@Test
	public void queryStringEncodesItsValues() throws Exception {
		// The Chinese text becomes percent-encoded UTF-8, the space becomes +, & becomes %26 and =
		// becomes %3D, and the string starts with & before the first key.
		assertEquals("&q=%E5%91%A8%E6%8A%A5+a%26b%3Dc", URLUtils.combinAsQueryString(new JSONObject().put("q", "周报 a&b=c")));
	}
}
