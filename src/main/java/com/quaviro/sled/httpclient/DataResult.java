package com.quaviro.sled.httpclient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's result envelope {"s":1|0,"m":"message","r":result}: s = 1 is success, m the message,
 * r the result. Read with Gson (Retrofit; r typed by T) or from JSON text / a JSONObject with init,
 * where r stays as parsed: an object gives a JSONObject, an array a JSONArray, a string a String.
 * A list result may carry its total as "count".
 */
public class DataResult<T> {

	protected int s;
	protected String m;
	protected T r;
	protected long count;

	public DataResult() {
	}

	public DataResult(String json) throws JSONException {
		init(json);
	}

	public void init(String json) throws JSONException {
		init(new JSONObject(json));
	}

	@SuppressWarnings("unchecked")
	public void init(JSONObject json) throws JSONException {
		Object success = json.opt("s");
		if (success instanceof Boolean) {
			s = (Boolean) success ? 1 : 0;
		} else {
			s = json.optInt("s");
		}
		// a message set before init (callers preset a default failure text) stays when none comes
		if (!json.isNull("m") && json.optString("m").length() > 0) {
			m = json.optString("m");
		}
		r = json.isNull("r") ? null : (T) json.opt("r");
		count = json.optLong("count");
	}

	public boolean isS() {
		return s == 1;
	}

	public int getS() {
		return s;
	}

	public void setS(int s) {
		this.s = s;
	}

	public String getM() {
		return m;
	}

	public void setM(String m) {
		this.m = m;
	}

	public T getR() {
		return r;
	}

	public void setR(T r) {
		this.r = r;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	@Override
	public String toString() {
		return "DataResult{s=" + s + ", m=" + m + ", r=" + r + "}";
	}
}
