/*
 * Checked exception that can carry a Response; the Response constructor uses its toString as the
 * message, and the transient field is dropped on serialization.
 */
package unnamed;

import com.sun.mail.iap.Response;

public class ResponseException extends java.lang.Exception
{
    public transient Response response = null;

    public ResponseException() {
    }

    public ResponseException(Response response) {
        super(response.toString());
        this.response = response;
    }
    public ResponseException(String message) {
        super(message);
    }

    public Response getResponse() {
        return response;
    }
}
