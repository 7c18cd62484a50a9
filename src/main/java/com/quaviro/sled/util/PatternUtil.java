package com.quaviro.sled.util;

import java.util.regex.Pattern;

/**
 * The patterns of the app's text formats.
 */
public class PatternUtil {

	/** a mainland mobile number: 1 and ten more digits */
	public static final Pattern MOBILE_PATTERN = Pattern.compile("1\\d{10}");

	public static final Pattern EMAIL_PATTERN = Pattern.compile("[\\w.%+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+");

	/**
	 * A mention in blog and chat text: "@" followed by a JSON object {"id","name","type"}; group 1
	 * is the JSON (names carry no ASCII braces, insertAt swaps them for full-width ones).
	 */
	public static final Pattern LINK_AT_PATTERN = Pattern.compile("@(\\{[^{}]*\\})");

	/** a plain mention "@name" in chat text; group 1 is the name */
	public static final Pattern AT_PATTERN = Pattern.compile("@([^\\s@]+)");

	/** a topic "#title#"; group 1 is the title */
	public static final Pattern TOPIC_PATTERN = Pattern.compile("#([^#\\r\\n]+)#");

	/** a web link */
	public static final Pattern LINK_PATTERN = Pattern.compile("(?:https?|ftp)://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");

	/** the link in shared text (a title followed by its URL) */
	public static final Pattern LINK_FOR_VISIBLE_PATTERN = Pattern.compile("(?:https?|ftp)://[^\\s]+");

	/**
	 * A file put into blog text: " [file:{json}] " for a disk file ({"diskUrl","name","size","diskId"})
	 * or " [file:path] " for a local one (']' in its name is made full-width).
	 */
	public static final Pattern LINK_FILE_PATTERN = Pattern.compile("\\[file:[^\\]]+\\]");
}
