/*
 * Sends one HTTP request per call to request(), using HttpURLConnection with a shared base URL,
 * header map, timeouts and optional logging. request() runs the steps in a fixed order:
 * openConnection builds and checks the URL, configure sets method, timeouts and content type, and
 * applyHeaders adds the stored headers. The connection is then opened, the body written and the
 * response read. Error statuses surface as exceptions from the input stream, so the catch path
 * reads the error stream and still returns a response that carries a positive status. The response
 * is logged and the connection disconnected on every exit once request() has begun.
 */
package unnamed;

import com.turbomanage.httpclient.ConsoleRequestLogger;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wrapper around {@link HttpURLConnection} with a base URL, default request headers,
 * timeouts and request/response logging.
 */
public abstract class HttpRequester {
    /**
     * Prefix placed in front of every path passed to request(); the constructor replaces the empty
     * default.
     */
    public String baseUrl = "";
    /**
     * Turns a response or error stream into the body bytes.
     */
    public final RequestHandler reader;
    public ConsoleRequestLogger logger = new ConsoleRequestLogger();
    /**
     * Extra request headers, applied in sorted key order after configure(), so an entry here
     * replaces a Content-Type or Accept-Charset value set there.
     */
    public Map<String, String> headers = new TreeMap<>();

    /**
     * Set to false at the start of each request() and to true once connect() returns, so a failure
     * that leaves it false happened before or during connecting.
     */
    public boolean connected;
    /**
     * Timeouts in milliseconds, applied to each new connection by configure().
     */
    public int connectTimeout = 2000;
    public int readTimeout = 8000;

    public HttpRequester(String baseUrl, RequestHandler reader) {
        this.baseUrl = baseUrl;
        this.reader = reader;
    }

    /**
     * The URL is parsed twice: the first parse only turns a MalformedURLException into an
     * IllegalArgumentException that names the bad URL; openConnection() itself does not contact
     * the server before connect().
     */
    public HttpURLConnection openConnection(String urlStr) throws IOException {
        String url = LogStringBuilder.appendTwo(new StringBuilder(), this.baseUrl, urlStr);
        try {
            new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(Conversions.concat(url, " is not a valid URL"), ex);
        }

        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Configures the {@link HttpURLConnection}.
     */
    public void configure(HttpURLConnection conn, int method, String contentType) throws ProtocolException {
        conn.setConnectTimeout(this.connectTimeout);
        conn.setReadTimeout(this.readTimeout);
        // method is an int code that Conversions maps to the method name and to whether a body is
        // sent and read; these flags must be set before connect(), and request() connects only
        // afterwards.
        conn.setRequestMethod(Conversions.httpMethodName(method));
        conn.setDoOutput(Conversions.sendsBody(method));
        conn.setDoInput(Conversions.readsBody(method));
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        conn.setRequestProperty("Accept-Charset", "UTF-8");
    }

    public final void applyHeaders(HttpURLConnection conn) {
        for (String name : headers.keySet()) {
            conn.setRequestProperty(name, headers.get(name));
        }
    }

    /**
     * For an error status getInputStream throws, so the exception reaches request(), which falls
     * back to readErrorResponse; a failure while closing the stream is ignored so it cannot
     * replace the result.
     */
    public HttpResponse readResponse(HttpURLConnection conn) throws IOException {
        InputStream in = null;
        byte[] body = null;
        try {
            in = conn.getInputStream();
            if (in != null) {
                body = this.reader.readStream(in);
            }
            return new HttpResponse(conn, body);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public HttpResponse readErrorResponse(HttpURLConnection conn) throws IOException {
        InputStream err = null;
        byte[] body = null;
        try {
            // getErrorStream gives null when there is no error body, which yields a response with
            // a null body.
            err = conn.getErrorStream();
            if (err != null) {
                body = reader.readStream(err);
            }
            return new HttpResponse(conn, body);
        } finally {
            if (err != null) {
                try {
                    err.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reading the response code after the write sends the request and waits for the reply; the
     * finally block then closes the stream, ignoring close errors.
     */
    public int writeBody(HttpURLConnection conn, byte[] body) throws IOException {
        OutputStream out = null;
        try {
            out = conn.getOutputStream();
            if (out != null) {
                out.write(body);
            }
            return conn.getResponseCode();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public HttpResponse request(String urlString, int method, String contentType, byte[] body) throws HttpRequestException {
        HttpURLConnection conn = null;
        HttpResponse response = null;
        try {
            // Reset first, so a failure in openConnection or configure leaves it false.
            this.connected = false;
            conn = openConnection(urlString);
            configure(conn, method, contentType);
            applyHeaders(conn);
            if (this.logger.isLoggingEnabled()) {
                this.logger.logRequest(conn, body);
            }
            conn.connect();
            this.connected = true;
            if (conn.getDoOutput() && body != null) {
                writeBody(conn, body);
            }
            // Methods that read nothing still get a response object wrapping the connection, with
            // a null body.
            if (conn.getDoInput()) {
                response = readResponse(conn);
            } else {
                response = new HttpResponse(conn, null);
            }
        } catch (Exception e) {
            // The error stream may still carry a status code such as 404
            try {
                // If openConnection failed, conn is null here; the resulting exception is
                // swallowed and HttpRequestException is thrown with a null response.
                response = readErrorResponse(conn);
            } catch (Exception ex) {
                e.printStackTrace();
            } finally {
                // Example: a 404 makes getInputStream throw, the error stream is read, and its
                // response, status 404, is returned as a normal result; only when no response was
                // built or its status is not positive is the first exception rethrown together
                // with that response.
                if (response != null && response.getStatus() > 0) {
                    return response;
                }
                throw new HttpRequestException(e, response);
            }
        } finally {
            // Runs on every exit, including the return and the throw inside the catch block, so
            // the logged response may be null.
            if (this.logger.isLoggingEnabled()) {
                this.logger.logResponse(response);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }
}
