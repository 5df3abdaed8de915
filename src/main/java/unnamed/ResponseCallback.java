package unnamed;

import com.turbomanage.httpclient.AsyncCallback;

/**
 * What an HttpClient calls when a request ends: onComplete with the response (any HTTP status), or
 * onError with the exception once every try has failed.
 */
public abstract class ResponseCallback extends AsyncCallback {
}
