package com.quaviro.sled.util;

public class StringUtil {

	/**
	 * True for null, "" and text of white space only.
	 */
	public static boolean isNullOrWhiteSpace(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * The value, or defaultText when the value is null or blank.
	 */
	public static String getDefaultText(String value, String defaultText) {
		return isNullOrWhiteSpace(value) ? defaultText : value;
	}

	/**
	 * Compares ignoring case; null and "" count as the same (empty) value.
	 */
	public static boolean isEqualsNoCaseEmptyOrNull(String a, String b) {
		if (a == null || a.length() == 0) {
			return b == null || b.length() == 0;
		}
		return a.equalsIgnoreCase(b);
	}

	/**
	 * "true" (any case) and "1" are true; anything else, null included, is false.
	 */
	public static boolean toBoolean(String value) {
		if (value == null) {
			return false;
		}
		value = value.trim();
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	/**
	 * True when the text holds a Chinese (CJK) character.
	 */
	public static boolean isCN(String value) {
		if (value == null) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			Character.UnicodeBlock block = Character.UnicodeBlock.of(value.charAt(i));
			if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
					|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
					|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
				return true;
			}
		}
		return false;
	}
}
