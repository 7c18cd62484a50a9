/*
 * Singleton concrete client. getInstance creates the single instance on first use, requests use
 * OkHttp builders from CMOkHttpClientFactory, and no default request setup is added.
 */
package com.quaviro.sled.file.storage;

import com.quaviro.sled.httpclient.CMOkHttpClientFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FileStorageClient extends BaseFileStorageClient{
	
	protected static FileStorageClient instance;
	
	public static FileStorageClient getInstance(){
		if(instance == null)
			instance = new FileStorageClient();
		return instance;
	}
	
	private FileStorageClient(){
		
	}

	@Override
	protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
		return CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder();
	}

	@Override
	protected void requestInitDefault(Request.Builder requestContext) {
	}
}
