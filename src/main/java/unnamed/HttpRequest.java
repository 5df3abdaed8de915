package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * One HTTP request of an HttpClient: path, method, content type and body. The script's method codes
 * (DELETE 0, GET 1, HEAD 2, POST 3, PUT 4) are turned into HttpRequester's codes (GET 1, POST 2,
 * PUT 3, DELETE 4, HEAD 5).
 */
public class HttpRequest {
    public static final String URLENCODED = "application/x-www-form-urlencoded;charset=UTF-8";
    public static final int[] METHODS = {4, 1, 5, 2, 3};

    public String path;
    public int method;
    public String contentType;
    public byte[] body;

    /** A POST sends the params as a form body; the other methods append them to the path as a query. */
    public HttpRequest(String path, FormData params, int method) {
        this.method = METHODS[method];
        if (method == 3) {
            this.path = path;
            contentType = URLENCODED;
            body = (params != null ? params.encode() : "").getBytes(StandardCharsets.UTF_8);
        } else {
            this.path = withQuery(path, params);
        }
    }

    /** A request with its own body; any params go into the query. */
    public HttpRequest(String path, FormData params, String contentType, byte[] body, int method) {
        this.path = withQuery(path, params);
        this.method = METHODS[method];
        this.contentType = contentType;
        this.body = body;
    }

    public static String withQuery(String path, FormData params) {
        String query = params != null ? params.encode() : "";
        return query.isEmpty() ? path : path + (path.contains("?") ? "&" : "?") + query;
    }
}
