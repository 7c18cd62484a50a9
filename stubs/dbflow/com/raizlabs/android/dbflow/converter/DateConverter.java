// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: dates stored as epoch milliseconds.
package com.raizlabs.android.dbflow.converter;

import java.util.Date;

public class DateConverter extends TypeConverter<Long, Date> {
	@Override
	public Long getDBValue(Date model) {
		return model == null ? null : model.getTime();
	}

	@Override
	public Date getModelValue(Long data) {
		return data == null ? null : new Date(data);
	}
}
