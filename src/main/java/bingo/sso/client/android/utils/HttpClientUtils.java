/*
 * Sends form-encoded POST requests for the SSO handlers and keeps the client's cookies. post gets
 * a client for the URL from HttpUtils and adds a UTF-8 form body, an X-Requested-With header and
 * UTF-8 element charset. It then executes the request and stores the client's cookie store in the
 * static cookieStore. On failure it notifies HttpUtils.onNetworkErrorFunction when one is set and
 * rethrows.
 */
package bingo.sso.client.android.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class HttpClientUtils {
	/**
	 * Replaced after every successful post, so it holds the cookie store of the last client used,
	 * and it is null before the first post.
	 */
	public static CookieStore cookieStore;

	public static HttpResponse post(String url, Map<String, String> data)
			throws Exception {
		try {
			
			HttpClient httpClient = HttpUtils.getHttpClient(url);
			
			HttpPost httppost = new HttpPost(url);

			// Null or empty data sends a POST with no body, which also keeps the null result of
			// toNameValuePairList out of the entity.
			if (data != null && !data.isEmpty()) {
				httppost.setEntity(new UrlEncodedFormEntity(
						toNameValuePairList(data), "UTF-8"));
			}
			List<Header> headers=new ArrayList<Header>();
			headers.add(new BasicHeader("X-Requested-With","XMLHttpRequest"));
			httpClient.getParams().setParameter("http.default-headers",headers);
			
			
			httpClient.getParams().setParameter("http.protocol.element-charset", "UTF-8");

			HttpResponse response = httpClient.execute(httppost);
			
			// The cast requires HttpUtils to return an AbstractHttpClient; otherwise the
			// ClassCastException takes the error path below.
			cookieStore = ((AbstractHttpClient) httpClient).getCookieStore();
			return response;
		}catch(Exception e){
			e.printStackTrace();
			if(HttpUtils.onNetworkErrorFunction!=null){
				HttpUtils.onNetworkErrorFunction.onError(e);
			}
			throw e;
		}
	}

	/**
	 * Returns null for an empty map, and otherwise one pair per entry in the map's iteration
	 * order.
	 */
	private static List<NameValuePair> toNameValuePairList(
			Map<String, String> content) {
		List<NameValuePair> nameValuePairs = null;
		if (content.isEmpty()) {
			nameValuePairs = null;
		} else {
			nameValuePairs = new ArrayList<NameValuePair>();

			for (String key : content.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(
						key, content.get(key)));
			}
			
		}
		return nameValuePairs;
	}

	/**
	 * Joins URL-encoded key=value pairs with &: for example, key "a b" with value "x&y" becomes
	 * a+b=x%26y.
	 */
	private String toFormUrlencode(Map<String, String> content) {
		String result = null;
		if (content.isEmpty()) {
			result = "";
		} else {
			try {
				boolean isFirst = true;
				StringBuilder sb = new StringBuilder();
				for (String key : content.keySet()) {
					if (isFirst) {
						isFirst = false;
					} else {
						sb.append("&");
					}

					sb.append(URLEncoder.encode(key, "UTF-8")).append("=");
					sb.append(URLEncoder.encode(content.get(key), "UTF-8"));
				}
				result = sb.toString();
			} catch (UnsupportedEncodingException e) {
				throw (new RuntimeException(e));
			}
		}
		return result;
	}

	/**
	 * Concatenates the lines of a UTF-8 stream with the line breaks dropped, so a, newline, b
	 * reads as ab.
	 */
	private static String toString(InputStream response) throws IOException {
		StringBuffer sb = new StringBuffer();
		String str = null;
		
	    InputStreamReader inputStreamReader = new InputStreamReader(response,"UTF-8");  
		BufferedReader bufferReader = new BufferedReader(inputStreamReader);

		while ((str = bufferReader.readLine()) != null) {
			sb.append(str);

		}
		if (sb != null) {
			str = sb.toString();
		}
		return str;
	}

}
