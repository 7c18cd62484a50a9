/*
 * Converts java.util.Date fields for ActiveAndroid: serialize stores a Date as its epoch
 * milliseconds, and deserialize rebuilds a Date from text, accepting either the wrapped form or a
 * bare number.
 */
package com.quaviro.sled.dao;

import com.activeandroid.serializer.TypeSerializer;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilDateSerializer extends TypeSerializer {

	@Override
	public Class<?> getDeserializedType() {
		return Date.class;
	}

	@Override
	public Class<?> getDbType() {
		return long.class;
	}

	@Override
	public Class<?> getSerializedType() {
		return String.class;
	}

	@Override
	public Long serialize(Object data) {
		if(data == null)
			return null;
		Date date = (Date) data;
		return date.getTime();
	}

	@Override
	public Date deserialize(Object data) {
		if(data == null)
			return null;
		String msg = (String)data;
		long datetime = -1;
		// matches the "\/Date(millis)\/" JSON date form
		Matcher m = Pattern.compile("(?<=\\\\\\/Date\\()-?\\d+(?=\\)\\\\\\/)").matcher(msg);
		// Text such as \/Date(-5)\/ yields -5 ms; a plain "1500" falls through to the second
		// parse, and any other text returns null.
		if (m.find()) {
			datetime = Long.parseLong(m.group());
			return new Date(datetime);
		}
		try {
			return new Date(Long.parseLong(data.toString()));
		} catch(Exception e) {
			return null;
		}		
	}

}
