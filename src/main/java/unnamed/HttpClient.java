package unnamed;

import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;

/**
 * Asynchronous HTTP client of the script's httpRequest: runs each request on a thread of its own and
 * retries a request that got no HTTP status at all, with longer timeouts, up to maxRetries tries.
 */
public class HttpClient extends HttpRequester {
    public int maxRetries = 3;

    public HttpClient(String baseUrl) {
        super(baseUrl, new BasicRequestHandler() {
        });
    }

    /** Any response with a status goes to onComplete; after the last failed try the error goes to onError. */
    public void execute(final HttpRequest request, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                HttpRequestException error = null;
                for (int n = 0; n < Math.max(1, maxRetries) && response == null; n++) {
                    try {
                        response = request(request.path, request.method, request.contentType, request.body);
                    } catch (HttpRequestException e) {
                        error = e;
                        connectTimeout *= 2;
                        readTimeout *= 2;
                    }
                }
                if (response != null) {
                    callback.onComplete(response);
                } else {
                    callback.onError(error);
                }
            }
        }).start();
    }
}
