/*
 * Builds an HTTP request body from a list of form items and forwards every HttpEntity call to it.
 * If any item is a file or byte array, the body is multipart; otherwise all items become
 * URL-encoded name-value pairs in the given charset. The choice and the entity are fixed in the
 * constructor, so the wrapper always behaves as whichever Apache entity it built.
 */
package com.quaviro.sled.http;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class FormEntity  implements HttpEntity{

	/**
	 * Set once by the constructor to either a MultipartEntity or a UrlEncodedFormEntity; each
	 * override below delegates to it.
	 */
	protected HttpEntity innerHttpEntity;
		
	public FormEntity(List<FormItem> items, String charset) throws UnsupportedEncodingException
	{
		// One file or byte-array item anywhere in the list switches the whole form to multipart;
		// an empty list stays URL-encoded and yields an empty body.
		boolean isMultipartEntity = false;
		for(FormItem item : items)
		{
			if(item instanceof FileFormItem || item instanceof ByteArrayFormItem)
			{
				isMultipartEntity = true;
				break;
			}
		}
		if(isMultipartEntity)
		{
			// Stays null when charset is null, empty or not a usable charset name; the failure is
			// only logged, and MultipartEntity then receives a null charset.
			Charset chaset = null;
			try
			{
				if(!TextUtils.isEmpty(charset))
				{
					chaset = Charset.forName(charset);
				}
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, chaset);
            // Parts are added in list order; an item of any FormItem type other than the three
            // checked below adds no part.
            for(FormItem item : items)
            {
                if(item instanceof StringFormItem)
                {
                	StringFormItem stringFormItem = (StringFormItem)item;
                	// String parts are always encoded as UTF-8, whatever charset was passed to the
                	// constructor.
                	entity.addPart(item.getKey(),
                    		new StringBody(stringFormItem.getValue(), Charset.forName("UTF-8")));
                }
                else if(item instanceof FileFormItem)
                {
                	FileFormItem fileFormItem = (FileFormItem)item;
                	File file = new File(fileFormItem.getFilePath());
                	String fileName = file.getName();
                	// A trailing .compress is stripped only from the name sent with the part; the
                	// bytes still come from the full path, so photo.jpg.compress is read from disk
                	// but uploaded as photo.jpg.
                	if(fileName.endsWith(".compress"))
                		fileName = fileName.substring(0, fileName.length() - ".compress".length());
                    // Each file part is declared application/octet-stream with UTF-8 as its
                    // charset.
                    entity.addPart(item.getKey(),
                    		new FileBody(new File(fileFormItem.getFilePath()), fileName, "application/octet-stream", "UTF-8"));
                }
                else if(item instanceof ByteArrayFormItem)
                {
                	ByteArrayFormItem byteArrayFormItem = (ByteArrayFormItem)item;
                	ByteArrayBody obj;
                	// Without a MIME type the two-argument ByteArrayBody constructor uses the
                	// library's default type; in both branches the anonymous subclass reports
                	// UTF-8 as the part charset.
                	if(byteArrayFormItem.getMimeType() == null)
                	{
                		obj = new ByteArrayBody(
	                			byteArrayFormItem.getData(), byteArrayFormItem.getFileName()){
	                				public String getCharset() {
	                					return Charset.forName("UTF-8").name();
	                				}
	                			};
                	}
                	else
                	{
	                	obj = new ByteArrayBody(
	                			byteArrayFormItem.getData(), byteArrayFormItem.getMimeType(), byteArrayFormItem.getFileName()){
	                				public String getCharset() {
	                					return Charset.forName("UTF-8").name();
	                				}
	                			};
                	}
                	entity.addPart(item.getKey(), obj);
                }
            }
            this.innerHttpEntity = entity;
		}
		else
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
            for(FormItem item : items)
            {
                // This branch runs only when the scan found no file or byte-array item, and each
                // item is cast to StringFormItem.
                StringFormItem stringFormItem = (StringFormItem)item;
                params.add(new BasicNameValuePair(stringFormItem.getKey(), stringFormItem.getValue() ));
            }
            // Unlike string parts in the multipart branch, these pairs are encoded with the
            // constructor's charset; an unsupported name makes the constructor throw
            // UnsupportedEncodingException.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, charset);
            this.innerHttpEntity = entity;
		}
	}
	
	/**
	 * All overrides forward unchanged to the inner entity, so the content type, including a
	 * multipart boundary, comes from it.
	 */
	@Override
	public boolean isRepeatable() {
		return innerHttpEntity.isRepeatable();
	}

	@Override
	public boolean isChunked() {
		return innerHttpEntity.isChunked();
	}

	@Override
	public long getContentLength() {
		return innerHttpEntity.getContentLength();
	}

	@Override
	public Header getContentType() {
		return innerHttpEntity.getContentType();
	}

	@Override
	public Header getContentEncoding() {
		return innerHttpEntity.getContentEncoding();
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return innerHttpEntity.getContent();
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		innerHttpEntity.writeTo(outstream);
	}

	@Override
	public boolean isStreaming() {
		return innerHttpEntity.isStreaming();
	}

	@Override
	public void consumeContent() throws IOException {
		innerHttpEntity.consumeContent();
	}
}
