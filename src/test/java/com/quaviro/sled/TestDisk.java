package com.quaviro.sled;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Shared test helper for the disks: files on the phone's storage, and the stand-in server as another client of a
 * seeded user (a browser, a second phone) sees it, over plain HTTP with that user's SSO token.
 */
public final class TestDisk {

	private TestDisk() {
	}

	public static File localFile(String name, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	public static byte[] bytes(File f) throws Exception {
		return read(new FileInputStream(f));
	}

	/** The id the server gave zhangsan's file of this name in 我的文件. */
	public static String serverId(String name) {
		try {
			return serverRow("zhangsan", "/Private", name).getString("id");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The row of a folder's listing the stand-in server gives another client of user, or fails. */
	public static JSONObject serverRow(String user, String dir, String name) throws Exception {
		JSONArray rows = new JSONObject(new String(server(user, "/disk/openapi/file/list?bounds=%7B%22offset%22:0,%22limit%22:100%7D&path="
				+ URLEncoder.encode(dir, "UTF-8"), null), "UTF-8")).getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++)
			if (name.equals(rows.getJSONObject(i).getString("name")))
				return rows.getJSONObject(i);
		throw new AssertionError(name + " not in " + rows);
	}

	/** Uploads a file into dir as another client of user (a browser, a second phone) does. */
	public static void serverUpload(String user, String dir, File file) throws Exception {
		server(user, "/disk/openapi/stream/uploadfile?path=" + URLEncoder.encode(dir + "/" + file.getName(), "UTF-8"), file);
	}

	/** What another client of user gets from the stand-in server (GET), or from posting a file there (multipart "file"). */
	public static byte[] server(String user, String path, File post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SledTestApplication.server.baseUrl() + path).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + TestLogin.ssoToken(user, "admin".equals(user) ? "admin123" : "123456"));
		if (post != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
			OutputStream out = c.getOutputStream();
			out.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + post.getName() + "\"\r\n\r\n").getBytes("UTF-8"));
			out.write(bytes(post));
			out.write("\r\n--b0--\r\n".getBytes("UTF-8"));
			out.close();
		}
		return read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
	}

	public static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
