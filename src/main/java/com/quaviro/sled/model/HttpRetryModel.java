/*
 * Persists a failed request as an ActiveAndroid row of the HttpRetry table: a retry id, a code,
 * the server url, a type, the parameters as one string and a creation time. The class only stores
 * and returns these values.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;

/**
 * A request that failed and is sent again later by HttpRetry.
 */
@Table(name = "HttpRetry")
public class HttpRetryModel extends Model {
    @Key
    @Column(name = "retryId")
    protected String retryId;
    @Column(name = "code")
    protected String code;
    @Column(name = "serverUrl")
    protected String serverUrl;
    @Column(name = "type")
    protected String type;
    /**
     * All request parameters share this one text column, so they must be encoded into a string
     * before saving and decoded after loading.
     */
    @Column(name = "param")
    protected String param;
    /**
     * A long that is 0 in a new instance; its unit is not fixed by this class.
     */
    @Column(name = "createTime")
    protected long createTime;

    public String getRetryId() {
        return retryId;
    }

    public void setRetryId(String retryId) {
        this.retryId = retryId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
