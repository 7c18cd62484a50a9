package bingo.sso.client.android.utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP clients for the SSO calls. The app plugs in how sockets are made for a URL (its own
 * certificates) and what to do on a network error.
 */
public class HttpUtils {

	private static final int TIMEOUT = 30000;

	public static CreateSchemeRegistryFunction createSchemeRegistryFunction;
	public static OnNetworkErrorFunction onNetworkErrorFunction;

	public interface CreateSchemeRegistryFunction {
		SchemeRegistry createSchemeRegistry(String url) throws Exception;
	}

	public interface OnNetworkErrorFunction {
		void onError(Throwable e);
	}

	/**
	 * A new client for the given URL; without a createSchemeRegistryFunction, plain http and the
	 * system's https.
	 */
	public static DefaultHttpClient getHttpClient(String url) throws Exception {
		SchemeRegistry schemeRegistry;
		if (createSchemeRegistryFunction != null) {
			schemeRegistry = createSchemeRegistryFunction.createSchemeRegistry(url);
		} else {
			schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		}
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}

	/**
	 * GETs the URL and returns the body as UTF-8 text, whatever the status code.
	 */
	public static String doGetRequest(DefaultHttpClient httpClient, String url) throws Exception {
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("X-Requested-With", "XMLHttpRequest");
			HttpResponse response = httpClient.execute(httpGet);
			return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			if (onNetworkErrorFunction != null) {
				onNetworkErrorFunction.onError(e);
			}
			throw e;
		}
	}

}
