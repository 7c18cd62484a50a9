/*
 * Shared UTF-8 Charset constant, looked up once when the class loads.
 */
package bingo.oauth.client.util;

import java.nio.charset.Charset;

public class Charsets {

	public static final Charset UTF_8 = Charset.forName("UTF-8");

}
