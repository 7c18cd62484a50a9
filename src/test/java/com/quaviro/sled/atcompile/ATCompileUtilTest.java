/*
 * Two checks on the atcompile module. The first sends a "com.quaviro.sled.at" broadcast whose "f"
 * extra names an XML file, and checks that its values override static fields in ATCompileUtil and
 * its nested groups and reach the HTTP client's base addresses. The second checks that each id in
 * the atcompile and mediaplayer R classes resolves, in the running app, to a resource of the same
 * type and name. The broadcast test restores every field it changed and rebuilds the server
 * settings in a finally block, so later tests see the original values.
 */
package com.quaviro.sled.atcompile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.setting.ServerSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ATCompileUtilTest {

	/**
	 * The "com.quaviro.sled.at" broadcast hands the app a settings file: the values it names (plain, in a group, a
	 * colour, a list) change and reach the clients' addresses; the others stay.
	 */
	@Test
	public void settingsFileFromBroadcast() throws Exception {
		// Saves each static value the file will change so the finally block can put it back.
		// UAM_URL is saved only to prove it stays untouched.
		String sso = ATCompileUtil.SSO_URL;
		String uam = ATCompileUtil.UAM_URL;
		int port = ATCompileUtil.APNS_PORT;
		boolean guide = ATCompileUtil.ATGlobal.HAS_GUIDE;
		int bg = ATCompileUtil.ATColor.COMMON_BG;
		List<HashMap<String, String>> apps = ATCompileUtil.ATApp.BUILT_IN_APPS;
		File file = File.createTempFile("sled-at", ".xml");
		FileOutputStream out = new FileOutputStream(file);
		// Top-level elements name ATCompileUtil fields, and ATGlobal, ATColor and ATApp elements
		// name fields of the nested classes of the same name. Each app element under BUILT_IN_APPS
		// becomes a map of its attributes.
		out.write(("<ATCompile><SSO_URL>http://127.0.0.1:1/sso</SSO_URL><APNS_PORT>1</APNS_PORT>"
				+ "<ATGlobal><HAS_GUIDE>false</HAS_GUIDE></ATGlobal><ATColor><COMMON_BG>#102030</COMMON_BG></ATColor>"
				+ "<ATApp><BUILT_IN_APPS><app appCode=\"a1\" builtinVersion=\"2\"/></BUILT_IN_APPS></ATApp></ATCompile>")
				.getBytes("UTF-8"));
		out.close();
		try {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.quaviro.sled.at").putExtra("f", file.getPath()));
			// The receiver runs on the main looper, so the looper is idled before any value is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("http://127.0.0.1:1/sso", ATCompileUtil.SSO_URL);
			assertEquals("http://127.0.0.1:1/sso", HttpRequestClient.WEB_BASE_URL_SSO);
			assertEquals(1, ATCompileUtil.APNS_PORT);
			assertFalse(ATCompileUtil.ATGlobal.HAS_GUIDE);
			// A six-digit "#102030" is read as an opaque ARGB colour, which gives 0xFF102030.
			assertEquals(0xFF102030, ATCompileUtil.ATColor.COMMON_BG);
			assertEquals("2", ATCompileUtil.ATApp.BUILT_IN_APPS.get(0).get("builtinVersion"));
			// UAM_URL is not named in the file, so both it and the client address built from it
			// keep their old values.
			assertEquals(uam, ATCompileUtil.UAM_URL);
			assertEquals(uam, HttpRequestClient.WEB_BASE_URL);
		} finally {
			ATCompileUtil.SSO_URL = sso;
			ATCompileUtil.APNS_PORT = port;
			ATCompileUtil.ATGlobal.HAS_GUIDE = guide;
			ATCompileUtil.ATColor.COMMON_BG = bg;
			ATCompileUtil.ATApp.BUILT_IN_APPS = apps;
			// Runs after the fields are restored so that client addresses derived from them, such
			// as WEB_BASE_URL_SSO, go back as well.
			ServerSetting.init();
			file.delete();
		}
	}

	/** The numbers that atcompile's and mediaplayer's own R classes write name the same resources in the built app. */
	@Test
	public void writtenResourceNumbersMatchTheBuiltResources() throws Exception {
		android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> r : new Class<?>[] { R.class, com.quaviro.sled.mediaplayer.R.class })
			for (Class<?> type : r.getClasses())
				for (java.lang.reflect.Field field : type.getFields()) {
					// Each public field is read as an int id. The expected "type/name" comes from
					// the nested class and field name, for example string/title, and it must equal
					// what the app's Resources report for that id.
					int id = field.getInt(null);
					assertEquals(r.getName() + "." + type.getSimpleName() + "." + field.getName(),
							type.getSimpleName() + "/" + field.getName(), res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
				}
	}
}
