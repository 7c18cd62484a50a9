package bingo.touch.newcore;

import android.os.Bundle;

/**
 * Reads the container's settings from the starting intent's extras. A missing extra (or no extras at
 * all) gives the default; a boolean may also be given as the text "true"/"false".
 */
public class PropertyHelper {
	protected Bundle extras;

	public PropertyHelper(Bundle extras) {
		this.extras = extras;
	}

	public String getStringProperty(String name, String defaultValue) {
		Object value = extras == null ? null : extras.get(name);
		return value == null ? defaultValue : value.toString();
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		Object value = extras == null ? null : extras.get(name);
		if (value == null)
			return defaultValue;
		if (value instanceof Boolean)
			return (Boolean) value;
		return Boolean.parseBoolean(value.toString());
	}
}
