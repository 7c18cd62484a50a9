/*
 * Checked exception that carries an OkHttp Response, which a catcher can read back through
 * getResponse.
 */
package okhttp3.extension;

import okhttp3.Response;

public class ResponseException extends Exception {
    protected Response response;

    public ResponseException(Response response){
        this.response = response;
    }

    public Response getResponse(){
        return response;
    }

}
