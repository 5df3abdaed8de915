package com.lanrino.ioioscript;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** HTTP requests, uploads and downloads from a script, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    HttpServer server;
    String url;
    /** What the server received: "METHOD uri ct=type x=header body=text", one entry a request. */
    final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 takes the system default; url
        // reads the chosen port back, so no test depends on a fixed number.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path and reads the whole body before answering, so the echo
        // includes what a POST or PUT sent; headers the request lacks appear as null, as in
        // ct=null.
        server.createContext("/", ex -> {
            String text = ex.getRequestMethod() + " " + ex.getRequestURI() + " ct="
                    + ex.getRequestHeaders().getFirst("Content-Type") + " x=" + ex.getRequestHeaders().getFirst("X-Test")
                    + " body=" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Recorded before the response is written, so a test reading seen after its callback
            // has logged finds the entry; CopyOnWriteArrayList lets the server thread add while
            // the test thread reads.
            seen.add(text);
            // Only /upload answers JSON; every other path echoes the request prefixed with got,
            // which is what the callbacks log as their body.
            byte[] out = (ex.getRequestURI().getPath().equals("/upload") ? "{\"saved\":1}\n" : "got " + text)
                    .getBytes(StandardCharsets.UTF_8);
            // /missing gets 404 but still carries the echo body; passing out.length sends a fixed
            // Content-Length.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Delay 0 stops without waiting for exchanges still running.
        server.stop(0);
    }

    /** log(tag) makes a callback that logs "tag|arg|arg...". */
    static final String LOG = "function log(tag) { return function () {"
            + " console.log([tag].concat([].slice.call(arguments)).join('|')); }; }\n";

    /** Runs the looper until the app has logged a line containing text; returns the line from text on. */
    static String waitFor(ScriptHost host, String text) {
        // 100 rounds of host.run(100) bound the wait; a line already logged is found on the first
        // pass without running the looper.
        for (int n = 0; n < 100; n++) {
            for (String line : ScriptHost.logs()) {
                if (line.contains(text)) {
                    // Cutting at text drops whatever the log puts before the script's message, so
                    // tests compare from the tag on, e.g. get|200|...
                    return line.substring(line.indexOf(text));
                }
            }
            host.run(100);
        }
        throw new AssertionError("No log line with " + text + " in\n" + String.join("\n", ScriptHost.logs()));
    }

    @Test
    public void requestCallsBackWithStatusAndBodyAndAnUnknownMethodThrows() throws Exception {
        // Params use | between pairs, and the test expects b~x=y to arrive as b=x%3Dy, with the =
        // inside the value encoded; the header string X-Test~hi arrives as X-Test: hi.
        ScriptHost host = ScriptHost.start(LOG + "function OnStart() {\n"
                + "  app.httpRequest('get', '" + url + "', '/g', 'a=1|b~x=y', log('get'), 'X-Test~hi', '');\n"
                + "  app.httpRequest('get', '" + url + "', '/missing', '', log('missing'), '', '');\n"
                + "  try { app.httpRequest('patch', '" + url + "', '/p', '', log('patch'), '', ''); }\n"
                + "  catch (e) { console.log('thrown|' + e.message); }\n"
                + "  app.httpRequest('get', '" + url + "', '/e', 'a=', log('empty'), 'X-Test=', '');\n"
                + "}\n");
        // A GET puts the params in the query string and sends no Content-Type, hence ct=null and
        // an empty body.
        assertEquals("get|200|got GET /g?a=1&b=x%3Dy ct=null x=hi body=", waitFor(host, "get|"));
        assertEquals("missing|404|got GET /missing ct=null x=null body=", waitFor(host, "missing|"));
        // patch is not accepted and the call throws at once, so the catch in OnStart logs it and
        // the following request still runs.
        assertEquals("thrown|Unknown HTTP request type", waitFor(host, "thrown|"));
        // Empty values survive: a= stays in the query and X-Test= sends the header with an empty
        // value, shown as x=.
        assertEquals("empty|200|got GET /e?a= ct=null x= body=", waitFor(host, "empty|"));
    }

    @Test
    public void uploadSendsTheFileAsMultipartAndCallsBack() throws Exception {
        // The second upload targets a port closedPort just released, so the connection normally
        // fails and the callback reports error.
        ScriptHost host = ScriptHost.start(LOG + "function OnStart() {\n"
                + "  app.uploadFile('" + url + "/upload', 'App.js', 'doc', log('up'));\n"
                + "  app.uploadFile('http://127.0.0.1:" + closedPort() + "/upload', 'App.js', 'doc', log('bad'));\n"
                + "}\n");
        String path = IOIOScript.appPath + "App.js";
        // The callback gets a status word, the local file path, then the server's reply unchanged,
        // trailing newline included.
        assertEquals("up|ok|" + path + "|{\"saved\":1}\n", waitFor(host, "up|"));
        assertEquals("bad|error|" + path + "|", waitFor(host, "bad|"));
        // Only the first upload reached this server, so seen holds just its request.
        String request = seen.get(0);
        assertTrue(request, request.startsWith("POST /upload ct=multipart/form-data; boundary="));
        assertTrue(request, request.contains("Content-Disposition: form-data; name=\"doc\"; filename=\"App.js\""));
        assertTrue(request, request.contains(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)));
    }

    @Test
    public void downloaderFetchesTheUrlIntoTheFolderWithTheHeaders() throws Exception {
        // The fourth argument carries headers; the echoed file content below shows X-Test=dl
        // arrived.
        ScriptHost host = ScriptHost.start(LOG + "function OnStart() {\n"
                + "  var dl = app.createDownloader('" + url + "/files/page.txt', 'saved', '', 'X-Test=dl');\n"
                + "  dl.setOnComplete(log('done'));\n"
                + "  var bad = app.createDownloader('" + url + "/missing', 'saved', '', '');\n"
                + "  bad.setOnError(log('failed'));\n"
                + "}\n");
        // The file takes the URL's last path segment as its name, inside the saved folder under
        // appPath.
        File file = new File(IOIOScript.appPath, "saved/page.txt");
        assertEquals("done|" + file.getPath(), waitFor(host, "done|"));
        assertEquals("got GET /files/page.txt ct=null x=dl body=",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A 404 goes to the error callback with the status in the message and leaves no file
        // behind.
        assertTrue(waitFor(host, "failed|").contains("HTTP 404"));
        assertTrue(!new File(IOIOScript.appPath, "saved/missing").exists());
    }

    @Test
    public void eachMethodEncodesItsParamsAsTheCodeSays() throws Exception {
        ScriptHost host = ScriptHost.start(LOG + "function OnStart() {\n"
                + "  app.httpRequest('post', '" + url + "', '/p', 'a=1|b~x=y', log('post'), '', '');\n"
                + "  app.httpRequest('json', '" + url + "', '/j', '{\"k\":\"é\"}', log('json'), '', '');\n"
                + "  app.httpRequest('put', '" + url + "', '/u', 'a=1|b=2 3', log('put'), '', '');\n"
                + "  app.httpRequest('delete', '" + url + "', '/d', 'a=1', log('delete'), 'Content-Type=text/x', '');\n"
                + "}\n");
        // POST form-encodes the params into the body, with the same | and ~ handling as the GET
        // query.
        assertEquals("post|200|got POST /p ct=application/x-www-form-urlencoded;charset=UTF-8 x=null body=a=1&b=x%3Dy",
                waitFor(host, "post|"));
        // json sends the params text unchanged as a UTF-8 POST body, so the é arrives intact.
        assertEquals("json|200|got POST /j ct=application/json;charset=UTF-8 x=null body={\"k\":\"é\"}",
                waitFor(host, "json|"));
        // PUT form-encodes too: the space in 2 3 becomes +.
        assertEquals("put|200|got PUT /u ct=application/x-www-form-urlencoded;charset=UTF-8 x=null body=a=1&b=2+3",
                waitFor(host, "put|"));
        // DELETE keeps the params in the query like GET, and a Content-Type given in the headers
        // argument is sent as given.
        assertEquals("delete|200|got DELETE /d?a=1 ct=text/x x=null body=", waitFor(host, "delete|"));
    }

    /** Requests that get no HTTP status are tried maxRetries (5) times; any status ends the tries. */
    @Test
    public void requestsWithoutAStatusAreRetriedThenReachTheErrorLog() throws Exception {
        AtomicInteger count = new AtomicInteger();
        ServerSocket flaky = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = flaky.accept()) {
                        InputStream in = socket.getInputStream();
                        // Reads only up to the end of the request line; the rest of the request is
                        // never read.
                        while (in.read() != '\n') {
                        }
                        // The first three requests (the JVM's connection repeats a failed GET once itself,
                        // so that is one and a half tries) and all once dead is set go unanswered.
                        if (count.incrementAndGet() > 3 && !dead) {
                            OutputStream out = socket.getOutputStream();
                            // Content-Length tells the client the body ends after ok; a socket
                            // closed without any reply gives the client an unexpected end of file
                            // instead.
                            out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        thread.start();
        String base = "http://127.0.0.1:" + flaky.getLocalPort();
        ScriptHost host = ScriptHost.start(LOG + "function OnStart() {\n"
                + "  app.httpRequest('get', '" + base + "', '/flaky', '', log('flaky'), '', '');\n"
                + "}\n");
        assertEquals("flaky|200|ok", waitFor(host, "flaky|"));
        // Connections 1 and 2 are the first try and its repeat, 3 is the second try and 4,
        // answered, is its repeat, so count stops at 4.
        assertEquals(4, count.get());
        count.set(0);
        // From here no request is answered, so every try fails.
        dead = true;
        // Called through the Java API with the callback as source text; the test expects the final
        // failure as a WARNING log line.
        host.activity.api.httpRequest("get", base, "/dead", "", "log('dead')", "", "");
        assertTrue(waitFor(host, "WARNING: HttpRequest failed").contains("Unexpected end of file"));
        // Five tries, each made twice on the connection, give 10 accepted connections.
        assertEquals(10, count.get());
        // Closing the socket makes accept throw, which ends the server thread through its catch.
        flaky.close();
    }

    /**
     * Written by the test thread and read by the server thread, hence volatile.
     */
    volatile boolean dead;

    /**
     * Opens and closes a socket on a system-chosen port, returning a port with no listener right
     * afterwards.
     */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
