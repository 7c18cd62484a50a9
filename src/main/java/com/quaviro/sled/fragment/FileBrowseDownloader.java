/*
 * Adapts a FileBrowseModel to the Downloader base class: the key, target and temporary files come
 * from the model. Requests use the shared HTTP client with the default context settings, two
 * retries and the model's URI. The ETag is read from the model and written back to it, and the
 * model is saved after each update.
 */
package com.quaviro.sled.fragment;

import com.quaviro.sdk.disk.Downloader;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.FileBrowseModel;

public class FileBrowseDownloader extends Downloader{

    protected FileBrowseModel fileBrowseModel;

    public FileBrowseDownloader(FileBrowseModel fileBrowseModel) {
        super(fileBrowseModel.getDownloadKey(), fileBrowseModel.getFile(), fileBrowseModel.getTmpFile());
        this.fileBrowseModel = fileBrowseModel;
    }

    @Override
    protected HttpRequest createHttpRequest() throws Exception {
        return HttpRequestClient.createHttpClient();
    }

    @Override
    protected RequestContext createRequestContext() {
        RequestContext requestContext = new RequestContext();
        HttpRequestClient.requestContextInitDefault(requestContext);
        requestContext.setRetryCount(2);
        requestContext.setUrl(fileBrowseModel.getUri());
        return requestContext;
    }

    @Override
    protected String getEtag() throws Exception {
        return fileBrowseModel.getEtag();
    }

    @Override
    protected void saveEtag(String etag) throws Exception {
        fileBrowseModel.setEtag(etag);
        fileBrowseModel.save();
    }
}
