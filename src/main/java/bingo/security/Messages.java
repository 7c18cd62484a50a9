/*
 * Looks up text in the bingo.security.messages bundle, loaded once when the class initializes; a
 * missing key returns the key wrapped in exclamation marks, e.g. "!Foo!", instead of throwing.
 */
package bingo.security;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "bingo.security.messages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static String getString(String key,Object...args) {
		try {
			// MessageFormat fills {0}-style placeholders, so a literal single quote in bundle text
			// must be doubled.
			return MessageFormat.format(RESOURCE_BUNDLE.getString(key),args);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
