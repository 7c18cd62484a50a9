/*
 * Handles incoming share intents. Without a login it shows a toast, opens the login screen and
 * finishes. For SEND and SEND_MULTIPLE with a parseable MIME type it collects the stream URIs and
 * resolves each to a file path. It then passes the shared text and only the first path, or null,
 * to the microblog module's shareToWb. Paths that resolve inside this app's own data directory
 * become null.
 */
package com.quaviro.sled.microblog.tweet;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

public class SharedToWbActivity extends CMBaseActivity {
	protected IAuthApi authApi = ModuleApiManager.getAuthApi();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!authApi.isLogin()) {
			Toast.makeText(this, String.format("抱歉，请登录%s完成分享功能。", getResources().getString(R.string._app_name)), Toast.LENGTH_LONG).show();
			ModuleApiManager.getAuthApi().goLoginActivity(this);
			finish();
			return;
		}

		Intent intent = getIntent();
		String action = intent.getAction();

		// If the type does not parse, mimeType stays null, no stream is read, and only the text is
		// passed on.
		MimeType mimeType = null;
		try {
			mimeType = new MimeType(intent.getType());
		}
		catch (MimeTypeParseException e) {
			e.printStackTrace();
		}

		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		List<Uri> uris = new ArrayList<Uri>();
		List<String> paths = new ArrayList<String>();
		// A single stream URI is read from the extras only if the key is present.
		if ("android.intent.action.SEND".equals(action) && mimeType != null) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
				uris.add(uri);
			}
		}
		else if ("android.intent.action.SEND_MULTIPLE".equals(action) && mimeType != null) {
			ArrayList<Uri> tmpUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			uris.addAll(tmpUris);
		}

		for (Uri uri : uris) {
			paths.add(getRealPath(uri));
		}
		LogPrint.debug(getClass().getName(), String.format("mimeType:%s ,text:%s ,paths:%s", mimeType, text, paths));

		// Only the first resolved path is passed, and it may itself be null; any further streams
		// are dropped.
		ModuleApiManager.getMicroblogApi().shareToWb(this, text, paths != null && paths.size() > 0 ? paths.get(0) : null);
	}

	protected String getRealPath(Uri fileUrl) {
		String fileName = null;
		String filePath = fileUrl != null ? fileUrl.getPath() : null;
		if (fileUrl != null) {
			if (fileUrl.getScheme().toString().compareTo("content") == 0) // content://开头的uri
			{
				Cursor cursor = getContentResolver().query(fileUrl, null, null, null, null);
				// With no row, filePath stays as the URI's own path. A provider without a DATA
				// column gives no path, so only the text is shared.
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
							filePath = column_index >= 0 ? cursor.getString(column_index) : null;
						}
					}
					finally {
						cursor.close();
					}
				}
			}
			else if (fileUrl.getScheme().compareTo("file") == 0) // file:///开头的uri
			{
				fileName = fileUrl.toString();
				filePath = fileUrl.getPath();
			}
		}
		// Runs for every scheme, so even a plain file URI into the app's data directory yields
		// null.
		if (filePath != null && isInsideAppDataDir(filePath)) {
			return null;
		}
		return filePath;
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing, and the separator
	 * suffix keeps a sibling directory such as "dataDir2" from matching. If canonicalizing fails,
	 * the path counts as inside and getRealPath returns null.
	 */
	private boolean isInsideAppDataDir(String path) {
		try {
			String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		}
		catch (IOException e) {
			return true;
		}
	}

}
