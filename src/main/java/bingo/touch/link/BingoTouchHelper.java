package bingo.touch.link;

import com.quaviro.sled.util.Base64Util;

/**
 * Helpers for handing the login to the maker's other apps.
 */
public class BingoTouchHelper {

	/**
	 * The password as the app encodes stored passwords (Base64Util.estswc), so the receiving app
	 * decodes it with Base64Util.dstswc.
	 */
	public static String encryptPassword(String password) {
		return Base64Util.estswc(password);
	}
}
