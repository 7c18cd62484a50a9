// Stand-in for ActiveAndroid, written from the app's calls: the built-in java.util.Date serializer
// (epoch milliseconds), used until the app registers its own through AA_SERIALIZERS.
package com.activeandroid.serializer;

import java.util.Date;

public final class UtilDateSerializer extends TypeSerializer {
	@Override
	public Class<?> getDeserializedType() {
		return Date.class;
	}

	@Override
	public Class<?> getSerializedType() {
		return long.class;
	}

	@Override
	public Long serialize(Object data) {
		return data == null ? null : ((Date) data).getTime();
	}

	@Override
	public Date deserialize(Object data) {
		return data == null ? null : new Date(((Number) data).longValue());
	}
}
