// Shadow of Universal Image Loader 1.9.5's ImageDownloader (served; this own class comes ahead of the
// jar's), written from the app's calls and from what the rest of the served UIL uses (getStream;
// Scheme.ofUri/wrap/crop and the stock schemes). Adds the maker fork's schemes DISK (old disk file),
// NEW_DISK (new disk item) and STORE (file storage id). See README.
package com.nostra13.universalimageloader.core.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Gives the stream of an image URI.
 */
public interface ImageDownloader {

	InputStream getStream(String imageUri, Object extra) throws IOException;

	/**
	 * The kinds of image URI, told apart by their "name://" prefix (case ignored); UNKNOWN is a
	 * URI with none of them (for the app: a bare file storage id).
	 */
	enum Scheme {
		HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS("assets"), DRAWABLE("drawable"),
		DISK("disk"), NEW_DISK("newdisk"), STORE("store"), UNKNOWN("");

		private final String uriPrefix;

		Scheme(String scheme) {
			uriPrefix = scheme.length() == 0 ? "" : scheme + "://";
		}

		public static Scheme ofUri(String uri) {
			if (uri != null) {
				for (Scheme scheme : values()) {
					if (scheme != UNKNOWN && scheme.belongsTo(uri)) {
						return scheme;
					}
				}
			}
			return UNKNOWN;
		}

		private boolean belongsTo(String uri) {
			return uri.toLowerCase(Locale.US).startsWith(uriPrefix);
		}

		/** The URI of path in this scheme, e.g. STORE.wrap("42") = "store://42". */
		public String wrap(String path) {
			return uriPrefix + path;
		}

		/** The path of a URI of this scheme, e.g. STORE.crop("store://42") = "42". */
		public String crop(String uri) {
			if (!belongsTo(uri)) {
				throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, name()));
			}
			return uri.substring(uriPrefix.length());
		}
	}
}
