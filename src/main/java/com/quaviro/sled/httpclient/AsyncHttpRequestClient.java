/*
 * Runs one HTTP GET or POST on a background AsyncTask thread, parses the reply as JSON and reports
 * it through HttpRequestCallBack on the main thread. Callers set the callback, params, type and
 * optional timeout before execute(url). onPreExecute arms a delayed timeout message on a
 * main-looper Handler, and doInBackground posts the start message, sends the request and withdraws
 * that timeout. onPostExecute or onCancelled then reports the outcome. The callback field is
 * shared by the handler and the task steps, and clearing it is how a timed-out request avoids
 * reporting twice. Static helpers build query strings and run a bare request on the application's
 * thread pool.
 */
package com.quaviro.sled.httpclient;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.util.LogPrint;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class AsyncHttpRequestClient extends AsyncTask<String, Void, JSONObject> {
    private static final String TAG = "AsyncHttpRequestClient";

    /**
     * Bookkeeping key that packGetUrl and the POST body builder both leave out, so it can sit in
     * the params map without being sent.
     */
    public static String TIME_OF_START_REQUEST_KEY = "TIME_OF_START_REQUEST_KEY3141_5926_5358_9793238462643383";
    /**
     * Error strings passed to onFailure: timeout comes from the handler, data error from
     * onPostExecute when no JSON came back, and cancellation from onCancelled.
     */
    public static String REQUEST_TIME_OUT = "request_time_out";
    public static String REQUEST_DATA_ERROR = "request_data_error";
    public static String USER_CANCELLED_REQUEST = "user_cancelled_request";

    private HttpRequestCallBack callBack;
    private HashMap<String, String> mParams;
    private String mUrl;
    private final boolean isDeug = true;
    private boolean mIsTimeOutable = false;
    /**
     * Despite the name this holds milliseconds: the default is 60 000, one minute, and it is only
     * read when mIsTimeOutable is true.
     */
    private int mTimeOutSecond = 1000 * 60;

    private final int TIME_OUT_MSG = 101;
    private final int ON_START_MSG = 102;

    private HttpRequest.HttpType mRequestType = HttpRequest.HttpType.GET;

    private Object mTag = null;

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /**
     * All callbacks run on the main thread. Each finished request gets either onFailure or
     * onSuccess and then onFinish, unless the callback was removed first.
     */
    public interface HttpRequestCallBack {
        public void onStart(String url, HashMap<String, String> params);

        public void onFailure(String url, HashMap<String, String> params, String errorStr);

        public void onSuccess(String url, HashMap<String, String> params, JSONObject jsonObject);

        public void onFinish(String url, HashMap<String, String> params);
    }

    /**
     * No-op base, so callers override only the callbacks they need.
     */
    public static class SimpleHttpRequestCallBack implements HttpRequestCallBack {

        @Override
        public void onStart(String url, HashMap<String, String> params) {

        }

        @Override
        public void onFailure(String url, HashMap<String, String> params, String errorStr) {

        }

        @Override
        public void onSuccess(String url, HashMap<String, String> params, JSONObject jsonObject) {

        }

        @Override
        public void onFinish(String url, HashMap<String, String> params) {

        }
    }

    public AsyncHttpRequestClient setHttpRequestCallBack(HttpRequestCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    /**
     * After this no further callbacks fire, because every report checks for null first.
     */
    public void removeHttpRequestCallBack() {
        callBack = null;
    }

    public AsyncHttpRequestClient setRequestParams(HashMap<String, String> params) {
        this.mParams = params;
        return this;
    }

    public void setRequestHttpType(HttpRequest.HttpType type) {
        this.mRequestType = type;
    }

    /**
     * Converts seconds to milliseconds, so 30 becomes 30 000. It only takes effect if set before
     * execute, since onPreExecute reads it once.
     */
    public void setTimeOut(int second) {
        LogPrint.debug(TAG, "setTimeOut:" + second);
        this.mTimeOutSecond = second * 1000;
    }

    public void setTimeOutable(boolean isTimeOutable) {
        this.mIsTimeOutable = isTimeOutable;
    }

    /**
     * Bound to the main looper so the timeout and start callbacks reach the UI thread, even when
     * the start message is posted from doInBackground.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case TIME_OUT_MSG:
                    LogPrint.debug(TAG, "handleMessage->网络请求超时");
                    LogPrint.debug(TAG, "mTimeOutSecond->" + mTimeOutSecond);

                    if (callBack != null) {
                        callBack.onFailure(mUrl, mParams, REQUEST_TIME_OUT);
                        callBack.onFinish(mUrl, mParams);
                        // Cleared before dispose so the onCancelled that follows cancel() finds no
                        // callback and does not report a second failure.
                        callBack = null;
                    }
                    dispose();
                    break;

                case ON_START_MSG:

                    if (callBack != null) {
                        callBack.onStart(mUrl, mParams);
                    }
                    break;

            }

        }
    };

    @Override
    protected void onPreExecute() {
        LogPrint.debug(TAG, "onPreExecute");

        if (mIsTimeOutable) {
            // Drops any earlier timeout so only one pending timeout exists for this task.
            if (mHandler.hasMessages(TIME_OUT_MSG)) {
                mHandler.removeMessages(TIME_OUT_MSG);
            }
            mHandler.sendEmptyMessageDelayed(TIME_OUT_MSG, mTimeOutSecond);
        }
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        LogPrint.debug(TAG, "doInBackground");
        LogPrint.debug(TAG, "mIsTimeOutable:" + mIsTimeOutable);
        LogPrint.debug(TAG, "mTimeOutSecond:" + mTimeOutSecond);

        String reqUrl = strings[0];
        mUrl = reqUrl;
        // Posted once mUrl is set, so onStart runs on the main thread in a later message.
        mHandler.sendEmptyMessage(ON_START_MSG);
        JSONObject jsonObject = null;

        try {
            String result = null;
            // Any type other than GET or POST sends nothing and leaves result null, which
            // onPostExecute reports as a data error.
            if (mRequestType == HttpRequest.HttpType.GET) {

                // GET params go into the query string. POST keeps the bare URL and sends the
                // params as a JSON body below.
                reqUrl = packGetUrl(mUrl, mParams);

                result = HttpRequestClient.doRequestCore(reqUrl, HttpRequest.HttpType.GET, null, null);
            } else if (mRequestType == HttpRequest.HttpType.POST) {

                JSONObject params = null;
                if (mParams != null) {
                    params = new JSONObject();

                    Set<String> keySets = mParams.keySet();
                    Iterator<String> it = keySets.iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        if (key.equals(TIME_OF_START_REQUEST_KEY)) {
                            continue;
                        }

                        String value = mParams.get(key);
                        params.put(key, value);
                    }
                }
                result = HttpRequestClient.doRequestCore(reqUrl, HttpRequest.HttpType.POST, params, null);
            }

            if (result != null)
                jsonObject = new JSONObject(result);
        } catch (Exception e) {
            // Network or JSON parse errors are only logged; the null return makes onPostExecute
            // report REQUEST_DATA_ERROR.
            LogPrint.error(e.toString());
        } finally {
            // The reply arrived or failed before the deadline, so the pending timeout is
            // withdrawn. If it already fired, dispose has cancelled the task, and onCancelled runs
            // instead of onPostExecute.
            if (mHandler.hasMessages(TIME_OUT_MSG)) {
                mHandler.removeMessages(TIME_OUT_MSG);
            }
        }

        logger("---------------doInBackground---------------");
        logger("doInBackground:mUrl->" + mUrl);
        logger("reqUrl->" + reqUrl);
        logger("doInBackground:mParams->" + mParams);
        logger("HttpType->" + mRequestType.name());

        return jsonObject;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        LogPrint.debug(TAG, "---------------onPostExecute---------------");
        LogPrint.debug(TAG, "onPostExecute:" + jsonObject);

        // Exactly one of onFailure or onSuccess runs, followed by onFinish.
        if ((JSONObject.NULL.equals(jsonObject) || jsonObject == null) && callBack != null) {
            callBack.onFailure(mUrl, mParams, REQUEST_DATA_ERROR);
        }
        if (!JSONObject.NULL.equals(jsonObject) && jsonObject != null && callBack != null) {
            callBack.onSuccess(mUrl, mParams, jsonObject);
        }
        if (callBack != null) {
            callBack.onFinish(mUrl, mParams);
        }

        super.onPostExecute(jsonObject);
    }

    @Override
    protected void onCancelled() {
        LogPrint.debug(TAG, "onCancelled");
        super.onCancelled();

        if (callBack != null) {

            callBack.onFailure(mUrl, mParams, USER_CANCELLED_REQUEST);
            callBack.onFinish(mUrl, mParams);
        }
    }

    /**
     * Silences the callback and cancels the task if it has not finished. On a finished task it
     * only removes the callback.
     */
    public void dispose() {
        removeHttpRequestCallBack();
        LogPrint.debug(TAG, "dispose");
        if (getStatus() != Status.FINISHED) {
            LogPrint.debug(TAG, "cancel");
            cancel(true);
        }
    }

    /**
     * Appends the params as ?k=v&k=v with URL-encoded values, in HashMap order. For example, url
     * "/list" with {a:"x y", b:"1"} gives "/list?a=x+y&b=1", or the same with the pairs swapped.
     * Null or empty params return url unchanged.
     */
    public static String packGetUrl(String url, HashMap<String, String> param) {
        if (param != null && !param.isEmpty()) {

            StringBuilder sb = new StringBuilder(url);
            Set<String> keys = param.keySet();
            Iterator<String> iterator = keys.iterator();
            boolean isFirstParam = true;
            while (iterator.hasNext()) {
                String key = iterator.next();

                if (key.equals(TIME_OF_START_REQUEST_KEY)) {
                    continue;
                }

                String value = URLEncoder.encode(param.get(key));

                if (isFirstParam) {
                    sb.append("?");
                    isFirstParam = false;
                }
                sb.append(key).append("=").append(value).append("&");
            }
            // Removes the trailing &. If every key was skipped, no ? was added and nothing is
            // removed.
            if (!isFirstParam) sb.deleteCharAt(sb.length() - 1);
            url = sb.toString();
        }
        return url;
    }

    public static String packUrl(String url) {
        return HttpRequestClient.packUrl(url);
    }

    private void logger(String msg) {
        LogPrint.debug(TAG, msg);
    }

    public interface OnBackgroundListener {
        void onPreExecute(String url, JSONObject extraData);

        void onPostExecute(String url, JSONObject response, JSONObject extraData);
    }


    /**
     * Fires a bare request for url on the application's thread pool, so it can run alongside other
     * tasks. It hands the parsed reply, or null if the request throws, to listener with extraData
     * passed through. The started task is returned so callers can cancel it or poll it with
     * isAsyncTaskRunning.
     */
    public static AsyncTask<Object, Object, JSONObject> runNetAsyncTask(final String url, final JSONObject extraData, final OnBackgroundListener listener) {
        return new AsyncTask<Object, Object, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LogPrint.debug(TAG, "runInBackground onPreExecute url:" + url);
                if (listener != null) {
                    listener.onPreExecute(url, extraData);
                }
            }

            @Override
            protected JSONObject doInBackground(Object... objects) {
                LogPrint.debug(TAG, "runInBackground doInBackground");

                JSONObject d = null;
                try {
                    d = HttpRequestClient.doRequest(url);
                    LogPrint.debug(TAG, "runInBackground d:" + d);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return d;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                LogPrint.debug(TAG, "runInBackground onPostExecute");
                if (listener != null) {
                    listener.onPostExecute(url, jsonObject, extraData);
                }
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.executeOnExecutor(BaseApplication.Instance.getThreadPool());
    }

    /**
     * True while the task is pending or running; null counts as not running.
     */
    public static boolean isAsyncTaskRunning(AsyncTask asyncTask) {
        return asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED;
    }
}
