/*
 * Uploads one event log file to the analysis-log commit endpoint and returns the server's reply.
 * putLogFile builds a FileUploader whose HTTP client comes from the shared OkHttp factory. Its
 * request is a PutEventFileRequestContext carrying the file name, file and access fields. Progress
 * from the upload stream is passed to an optional listener. The response is then read, and its "d"
 * object is unwrapped when present.
 */
package com.quaviro.sled.analytic;

import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.file.storage.PutFileRequestBuilder;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.util.ProgressListener;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import rx.functions.Action1;

public class EventFileClient {

    protected static EventFileClient instance;

    private EventFileClient(){}

    /**
     * Created on first call. The instance holds no state, so each putLogFile call is independent.
     */
    public static EventFileClient getInstance(){
        if(instance==null) instance = new EventFileClient();
        return instance;
    }

    public PutEventFileRequestContext createPutFileRequestContext(){
        return new PutEventFileRequestContext();
    }

    public JSONObject putLogFile(final String fileName, final File file, final String accessId, final Integer accessType, final ProgressListener progressListener) throws Exception {
        // A null or empty name falls back to the file's own name.
        final String finalFileName = TextUtils.isEmpty(fileName) ? file.getName() : fileName;
        FileUploader fileUploader = new FileUploader("EventFile_"+file.getAbsoluteFile()) {
            @Override
            protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
                return CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder();
            }

            @Override
            protected Request.Builder createRequestBuilder() throws Exception{
                PutEventFileRequestContext requestContext = EventFileClient.this.createPutFileRequestContext();
                requestContext.setFileName(finalFileName);
                requestContext.setFile(file);
                requestContext.setAccessId(accessId);
                requestContext.setAccessType(accessType);
                return requestContext;
            }
        };

        // Debounce drops progress values that another follows within 500 ms. The listener
        // therefore sees fewer updates, and with a null listener nothing is reported.
        fileUploader.upload().debounce(500, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<ProgressInfo>() {
                    @Override
                    public void call(ProgressInfo progressInfo) {
                        if(progressListener!=null)
                            progressListener.progressTransferred(progressInfo.transferred, progressInfo.total);
                    }
                });
        JSONObject result = null;
        Response response = fileUploader.getResponse();
        // A successful non-empty body is parsed. If it has "d", that inner object is returned,
        // otherwise the whole object. An empty body or a failed response gives null, and on
        // failure the body is closed so the connection is released.
        if(response.isSuccessful()){
            String json = response.body().string();
            if(!TextUtils.isEmpty(json)){
                result = new JSONObject(json);
                if(result.has("d")){
                    result = result.getJSONObject("d");
                }
            }
        } else {
            response.body().close();
        }
        return result;
    }

    /**
     * The constructor fixes the URL by joining UAM_URL with the same commit path that
     * EventLogHelper uses as its cache key.
     */
    public class PutEventFileRequestContext extends PutFileRequestBuilder{

        public PutEventFileRequestContext(){
            url(HttpRequest.packUrl(ATCompileUtil.UAM_URL, "analysisLoging/commitAnalysisLogs"));
        }
    }


}
