/*
 * Turns a file upload response into fileId and fullFileId. setInnerResponseContext rejects any
 * non-2xx code with its status code. Otherwise it reads the body into a DataResult: on success,
 * ModelHelper.fill copies the result JSON into this object's fields, and on failure a
 * CustomException carries the server's message.
 */
package com.quaviro.sled.file.storage;

import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult;

import okhttp3.Response;

import org.json.JSONObject;

public class PutFileResponseContext
{
    protected String fileId;
    protected String fullFileId;
    protected Response innerResponse;

    public String getFileId()
    {
        return fileId;
    }

    public void setFileId(String fileId)
    {
        this.fileId = fileId;
    }

    public String getFullFileId()
    {
        return fullFileId;
    }

    public void setFullFileId(String fullFileId)
    {
        this.fullFileId = fullFileId;
    }

    public Response getInnerResponse()
    {
        return innerResponse;
    }

    public void setInnerResponseContext(Response innerResponse) throws Exception
    {
        if(!innerResponse.isSuccessful())
        {
            throw new Exception("请求错误代码：" + innerResponse.code());
        }

        this.innerResponse = innerResponse;
        // OkHttp's body().string() consumes the body, so the stored innerResponse cannot have its
        // body read again.
        String responseText = innerResponse.body().string();
        DataResult<JSONObject> dataResult = new DataResult<>(responseText);

        if(dataResult.isS())
        {
            JSONObject jsonObject = dataResult.getR();
            ModelHelper.fill(this, jsonObject);
        }
        else
        {
            throw new CustomException(dataResult.getM());
        }
    }
}
