// Stand-in for ActiveAndroid (maker's fork), written from the app's calls: content URIs of tables
// and rows, used to observe and announce changes. createDUri names a DBFlow model's table.
package com.activeandroid.content;

import android.content.Context;
import android.net.Uri;

import com.activeandroid.Cache;

public final class ContentProvider {
	private ContentProvider() {
	}

	/** content://<package>/<table>[/<id>] for an ActiveAndroid model class. */
	public static Uri createUri(Class<?> type, String id) {
		return uri(Cache.getTableName(type), id);
	}

	/** content://<package>/d/<class>[/<id>] for a DBFlow model class. */
	public static Uri createDUri(Class<?> type, String id) {
		return uri("d/" + type.getSimpleName().toLowerCase(), id);
	}

	public static void notifyChange(Class<?> type, String id) {
		notify(createUri(type, id));
	}

	public static void notifyDChange(Class<?> type, String id) {
		notify(createDUri(type, id));
	}

	private static Uri uri(String path, String id) {
		Context context = Cache.getContext();
		StringBuilder uri = new StringBuilder("content://").append(context.getPackageName()).append('/')
				.append(path.toLowerCase());
		if (id != null) {
			uri.append('/').append(id);
		}
		return Uri.parse(uri.toString());
	}

	private static void notify(Uri uri) {
		Cache.getContext().getContentResolver().notifyChange(uri, null);
	}
}
