/*
 * Tests the app's TCP, UDP, file download, video stream, HTTP server and development server
 * features by starting scripts in a ScriptHost and matching the "tag|values" lines they log
 * through waitFor. serve starts a loopback echo server (or one that sends framed data) and stop
 * closes it after each test. freePort supplies other ports. devServer starts the app with its
 * development server, which get and ide then query over HTTP, optionally as if from another
 * address.
 */
package com.lanrino.ioioscript;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import com.lanrino.androidscriptfree.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.AbstractConnector;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.HttpServer;
import unnamed.ServerIF;
import unnamed.SocketTransport;

import static com.lanrino.ioioscript.HttpTest.LOG;
import static com.lanrino.ioioscript.HttpTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sockets, servers and the development server, all on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {
    /**
     * Holds the socket from the latest serve call, so stop can close it and end that accept loop.
     */
    ServerSocket server;
    /** Everything the echo server received. */
    final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** A TCP server on 127.0.0.1 that echoes what it gets, or sends data framed (4-byte length) when given. */
    int serve(byte[] data) throws Exception {
        // Port 0 lets the system pick the port. The socket binds to loopback only, with a backlog
        // of 50.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    // accept throws once stop closes the server, which ends this loop.
                    Socket socket = server.accept();
                    // Each connection gets its own thread, so several script sockets can be served
                    // at once.
                    new Thread(() -> {
                        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                            if (data != null) {
                                int n = data.length;
                                // Little-endian length prefix. For example, 30000 (0x7530) is sent
                                // as 0x30, 0x75, 0, 0.
                                out.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
                                out.write(data);
                                Thread.sleep(3000);
                            }
                            byte[] buffer = new byte[4096];
                            // read returns -1 when the client closes, which ends the echo loop.
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                // Connection threads write here while test methods read it, so
                                // both hold the lock on received.
                                synchronized (received) {
                                    received.write(buffer, 0, n);
                                }
                                out.write(buffer, 0, n);
                            }
                        } catch (Exception e) {
                            // the app closed the connection
                        }
                    }).start();
                }
            } catch (Exception e) {
                // server closed
            }
        }).start();
        return server.getLocalPort();
    }

    @After
    public void stop() throws Exception {
        // server stays null in tests that never call serve.
        if (server != null) {
            server.close();
        }
    }

    static int freePort() throws Exception {
        // Binds TCP to the port the UDP socket got, so the number is free for both protocols. Both
        // sockets are closed again before the port is returned.
        try (DatagramSocket udp = new DatagramSocket(0); ServerSocket tcp = new ServerSocket(udp.getLocalPort())) {
            return tcp.getLocalPort();
        }
    }

    @Test
    public void tcpConnectsAsyncSendsReceivesAndDisconnects() throws Exception {
        int port = serve(null);
        // The connect callback starts auto-receive and sends text. The echo comes back through the
        // receive callback, which disconnects and logs the state.
        ScriptHost host = ScriptHost.start(LOG + "function OnStart() {\n"
                + "  var t = app.createTcp('tcp');\n"
                + "  t.setConnectCallback(function (ok) { log('connected')(ok, t.isConnected());\n"
                + "    t.startAutoReceive('127.0.0.1', " + port + ", 'UTF-8'); t.sendData('héllo %41', 'UTF-8'); });\n"
                + "  t.setReceiveCallback(function (msg) { log('recv')(msg); t.disconnect(); log('after')(t.isConnected()); });\n"
                + "  t.connectAsync('127.0.0.1', " + port + ");\n"
                + "}\n");
        assertEquals("connected|true|true", waitFor(host, "connected|"));
        // The echo arrives as "héllo A", so the %41 escape becomes A on the way.
        assertEquals("recv|héllo A", waitFor(host, "recv|"));
        assertEquals("after|false", waitFor(host, "after|"));
        // isConnected after disconnect must answer false without logging a failure.
        assertFalse(String.join("\n", ScriptHost.logs()).contains("IsConnected failed"));
    }

    @Test
    public void udpDatagramsReachTheReceiverWithTheSender() throws Exception {
        int port = freePort();
        int other = freePort();
        // Sends wait 300 ms for the receiver to listen. A 'hex' send turns "41,42" into the bytes
        // of "AB". At 600 ms, q first times out after 100 ms with nothing sent, then blocks up to
        // 2000 ms and gets "sync".
        ScriptHost host = ScriptHost.start(LOG + "function OnStart() {\n"
                + "  var r = app.createTcp('udp'); r.setReceiveCallback(log('udp'));\n"
                + "  r.startDatagramReceive('UTF-8', " + port + ", '');\n"
                + "  var s = app.createTcp('udp');\n"
                + "  setTimeout(function () { s.sendDatagram('héllo', 'UTF-8', '127.0.0.1', " + port + ", '');\n"
                + "    s.sendDatagram('41,42', 'UTF-8', '127.0.0.1', " + port + ", 'hex'); }, 300);\n"
                + "  var q = app.createTcp('udp');\n"
                + "  setTimeout(function () { log('timeout')(q.receiveDatagram('UTF-8', " + other + ", 100, ''));\n"
                + "    s.sendDatagram('sync', 'UTF-8', '127.0.0.1', " + other + ", '');\n"
                + "    log('got')(q.receiveDatagram('UTF-8', " + other + ", 2000, '')); }, 600);\n"
                + "}\n");
        // The receive callback gets the text and then the sender's address.
        assertEquals("udp|héllo|127.0.0.1", waitFor(host, "udp|héllo"));
        assertEquals("udp|AB|127.0.0.1", waitFor(host, "udp|AB"));
        assertEquals("timeout|", waitFor(host, "timeout|"));
        assertEquals("got|sync", waitFor(host, "got|"));
        // Picks the first transport holding a send socket, which here can only be s.
        SocketTransport s = (SocketTransport) ChromeClient.objects.values().stream().map(t -> t.view)
                .filter(v -> v instanceof SocketTransport && ((SocketTransport) v).sendSocket != null).findFirst().get();
        DatagramSocket first = s.sendSocket;
        s.sendDatagram("x", "UTF-8", "127.0.0.1", other, "");
        // Another send with the same charset keeps the same socket.
        assertSame(first, s.sendSocket);
        s.sendDatagram("x", "", "127.0.0.1", port, "");
        // A send with a different charset and port closes the old socket.
        assertTrue(first.isClosed());
        int big = freePort();
        // The '32k' option lets a 3000-byte datagram arrive whole. new Array(3001).join('é') makes
        // 3000 é, one byte each in ISO-8859-1.
        run(host, "var b = app.createTcp('udp'); b.setReceiveCallback(function (m) { log('big')(m.length, m.slice(0, 2)); });\n"
                + "  b.startDatagramReceive('ISO-8859-1', " + big + ", '32k'); setTimeout(function () {\n"
                + "  b.sendDatagram(new Array(3001).join('é'), 'ISO-8859-1', '127.0.0.1', " + big + ", ''); }, 300);\n");
        assertEquals("big|3000|éé", waitFor(host, "big|"));
    }

    @Test
    public void downloadFileReceivesTheFileWithItsNotification() throws Exception {
        byte[] data = new byte[30000];
        // Seeding Random with 1 gives the same 30000 bytes on every run. serve sends them after a
        // length prefix.
        new java.util.Random(1).nextBytes(data);
        int port = serve(data);
        ScriptHost host = ScriptHost.start("");
        String dir = JSONObject.quote(IOIOScript.appPath);
        // JSONObject.quote turns the folder into a JavaScript string literal. downloadFile reports
        // the size through its callback, and receiveFileAsync with true returns the size itself.
        run(host, "var dir = " + dir + ";\n"
                + "  var t = app.createTcp('tcp'); t.connectToHost('127.0.0.1', " + port + ");\n"
                + "  t.setDownloadCallback(log('got')); t.downloadFile(dir + 'x.bin');\n"
                + "  var w = app.createTcp('tcp'); w.connectToHost('127.0.0.1', " + port + ");\n"
                + "  log('waited')(w.receiveFileAsync(dir + 'y.bin', true));\n");
        assertEquals("got|30000", waitFor(host, "got|"));
        assertEquals("waited|30000", waitFor(host, "waited|"));
        assertArrayEquals(data, Files.readAllBytes(new File(IOIOScript.appPath, "x.bin").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(IOIOScript.appPath, "y.bin").toPath()));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted must use the download layout and the "Downloading..."
        // ticker.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.layout.download, notification.contentView.getLayoutId());
        assertEquals("Downloading...", notification.tickerText.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoStreamShowsTheReceivedJpegFrames() throws Exception {
        int port = freePort();
        ScriptHost host = ScriptHost.start("function OnStart() {\n"
                + "  var lay = app.createLayout('linear', 'FillXY'); img = app.createImageView('', 0.5, 0.3, '', 160, 120);\n"
                + "  lay.addView(img); app.addToDrawer(lay, '');\n"
                + "  app.createTcp('udp').startVideoStream(" + port + ", img);\n"
                + "}\n");
        VideoHost.send(port);
        host.run(1000);
        ImageViewIF view = (ImageViewIF) ChromeClient.objects.values().stream().map(t -> t.view)
                .filter(v -> v instanceof ImageViewIF).findFirst().get();
        // The points sit at 40 and 120 across the 160-pixel-wide, 120-high view: the left one must
        // be mostly red and the right one mostly blue.
        int left = view.bitmap.getPixel(40, 60);
        int right = view.bitmap.getPixel(120, 60);
        assertTrue(Integer.toHexString(left), Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue(Integer.toHexString(right), Color.blue(right) > 200 && Color.red(right) < 60);
    }

    /** Runs script text, with log(tag), in the running app (once its folder is known). */
    static void run(ScriptHost host, String js) {
        // LOG is prepended so that log(tag) exists in the run code.
        host.activity.executeJs(LOG + js, 0, host.activity.webView);
    }

    @Test
    public void serversServeWhatTheirArgumentsSayAndSocketsConnect() throws Exception {
        int echo = serve(null);
        int web = freePort();
        int http = freePort();
        ScriptHost host = ScriptHost.start("");
        new File(IOIOScript.appPath, "www").mkdir();
        new File(IOIOScript.appPath, "errors").mkdir();
        Files.write(new File(IOIOScript.appPath, "www/a.html").toPath(), "<p>A</p>".getBytes());
        Files.write(new File(IOIOScript.appPath, "errors/404.html").toPath(), "no such page".getBytes());
        // The web server gets its port as a string, the 'ListDir' option, 'www' as its root and
        // 'errors' for error pages. The upload server stores the file under "got", and a second
        // request reads it back.
        run(host, "app.createServer('" + web + "', 'ListDir', 'www', 'errors').start();\n"
                + "  app.createHttpServer(" + http + ", 'Upload').start();\n"
                + "  var u = 'http://127.0.0.1:';\n"
                + "  app.httpRequest('get', u + " + web + ", '/a.html', '', log('page'), '', '');\n"
                + "  app.httpRequest('get', u + " + web + ", '/none.html', '', log('missing'), '', '');\n"
                + "  app.uploadFile(u + " + http + " + '/upload?dir=got', 'www/a.html', 'f', function () {\n"
                + "    app.httpRequest('get', u + " + http + ", '/got/a.html', '', log('uploaded'), '', ''); });\n"
                + "  var s = app.createSocket();\n"
                + "  s.setOnConnect(function (ok) { log('sock')(ok); s.send('ping'); });\n"
                + "  s.setOnReceive(function (text) { log('echo')(text); s.close(); log('open')(s.isConnected()); });\n"
                + "  s.connect('127.0.0.1', " + echo + ");\n");
        assertEquals("page|200|<p>A</p>", waitFor(host, "page|"));
        // A missing page returns 404 with the body of errors/404.html.
        assertEquals("missing|404|no such page", waitFor(host, "missing|"));
        assertEquals("uploaded|200|<p>A</p>", waitFor(host, "uploaded|"));
        assertEquals("echo|ping", waitFor(host, "echo|"));
        assertEquals("sock|true", waitFor(host, "sock|"));
        assertEquals("open|false", waitFor(host, "open|"));
        // Counts the servers whose first connector's channel is bound to the wildcard address;
        // both the ListDir and the Upload server must be.
        assertEquals("Both servers listen on all interfaces", 2, ChromeClient.objects.values().stream().map(t -> t.view instanceof ServerIF
                ? ((ServerIF) t.view).server : t.view instanceof HttpServer ? ((HttpServer) t.view).server : null).filter(server -> server != null
                && ((ServerSocketChannel) server.getConnectors()[0].getConnection()).socket().getInetAddress().isAnyLocalAddress()).count());
    }

    /**
     * Bodies are compared as exact text, so the spacing in these strings matters.
     */
    static final String OK = "{\"status\":\"ok\"}";
    static final String DENIED = "{\"status\":\"access denied\"}";
    static final String NO_FILES = "{\"status\":\"ok\", \"list\":[]}";

    /** Starts the app with the development server on a free port given by the ServerPort setting. */
    static ScriptHost devServer(String script) throws Exception {
        // The port and password are stored before start so the app can read them when it starts.
        // commit writes synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences(IOIOScript.prefsName, Context.MODE_PRIVATE).edit()
                .putInt("ServerPort", freePort()).putString("Password", "secret").commit();
        ScriptHost host = ScriptHost.start(script);
        // Polls up to 100 times, 50 ms each (about 5 s), and returns the host even if the server
        // manager never appears.
        for (int n = 0; n < 100 && host.activity.api.serverManager == null; n++) {
            host.run(50);
        }
        return host;
    }

    /** A GET of the development server from the address "from" (127.0.0.1 when null); "header: body" if asked. */
    static String get(ScriptHost host, String path, String from, String... header) throws Exception {
        AbstractConnector connector = (AbstractConnector) host.activity.api.serverManager.server.getConnectors()[0];
        // Forwarded mode makes Jetty take the client address from X-Forwarded-For, so one loopback
        // client can act as several addresses.
        connector.setForwarded(true);
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + path)
                .openConnection();
        // Asks the server to close the connection after each request.
        conn.setRequestProperty("Connection", "close");
        if (from != null) {
            conn.setRequestProperty("X-Forwarded-For", from);
        }
        try (InputStream in = conn.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            // With a header name, the result is "value: body". A missing header shows as "null:
            // ...".
            return header.length > 0 ? conn.getHeaderField(header[0]) + ": " + body : body;
        }
    }

    static String ide(ScriptHost host, String query) throws Exception {
        return get(host, "/ide?cmd=" + query, null);
    }

    @Test
    public void developmentServerActsOnTheAppsFolderAndSendsConsoleLines() throws Exception {
        ScriptHost host = devServer(LOG + "function OnIDE(cmd, arg) { log('ide')(cmd, arg); }\n");
        File apps = new File(Environment.getExternalStorageDirectory(), IOIOScript.appName);
        // getinfo answers from loopback before any login. The connect event reaches the script's
        // OnIDE, whose lines appear with a "Console: " prefix.
        assertTrue(ide(host, "getinfo").contains("\"appname\":\"" + IOIOScript.appName + "\""));
        assertEquals("Console: ide|connect|", waitFor(host, "Console: ide|"));
        assertEquals(OK, ide(host, "login&pass=c2VjcmV0"));
        assertEquals(OK, ide(host, "mkdir&name=P"));
        assertEquals(OK, ide(host, "new&file=P/a.js"));
        // A second new on the same path reports that the file exists instead of overwriting it.
        assertEquals("{\"status\":\"file exists\"}", ide(host, "new&file=P/a.js"));
        Files.write(new File(apps, "P/a.js").toPath(), "x = \"1\";\n".getBytes());
        // The file's text comes back JSON-escaped inside the reply.
        assertEquals("{\"status\":\"ok\", \"file\":\"x = \\\"1\\\";\\n\"}", ide(host, "get&file=P/a.js"));
        assertEquals(OK, ide(host, "rename&file=P/a.js&newname=P/b.js"));
        assertEquals("{\"status\":\"ok\", \"list\":[\"b.js\"]}", ide(host, "list&dir=P"));
        assertEquals("no-cache: x = \"1\";", get(host, "/P/b.js", null, "Pragma"));
        assertEquals(OK, ide(host, "delete&file=P/b.js"));
        assertEquals(NO_FILES, ide(host, "list&dir=P"));
        // A program path that leaves the apps folder is reported as not found.
        assertEquals("{\"status\":\"file not found\"}", ide(host, "run&prog=../x"));
        assertEquals(OK, ide(host, "run&prog=P"));
        assertEquals("Console: ide|run|P", waitFor(host, "Console: ide|run"));
        // The code is URL-encoded, and the é must reach the script intact.
        assertEquals(OK, ide(host, "exec&code=" + URLEncoder.encode("app.showToast('é')", "UTF-8")));
        assertEquals("Console: ide|exec|app.showToast('é')", waitFor(host, "Console: ide|exec"));
        assertEquals(OK, ide(host, "stop"));
        assertEquals("{\"status\":\"unknown command\"}", ide(host, "nothing"));
        // The console list starts empty. A debug message's newline becomes <br>, and console.log
        // lines end in " )".
        assertEquals("[]", get(host, "/console", null));
        host.activity.api.sendDebugLog("Debug", "one\ntwo");
        assertEquals("[\"one<br>two\"]", get(host, "/console", null));
        run(host, "console.log('plain line');");
        waitFor(host, "plain line");
        assertEquals("[\"plain line )\"]", get(host, "/console", null));
        assertEquals(OK, ide(host, "add&prog=Q&type=js&template=Simple"));
        // A js program made from the Simple template gets a copy of the asset file as its main
        // script.
        assertEquals(host.activity.api.readAssetFile("/assets/templates/js/Simple/Simple.js"), Files.readString(new File(apps, "Q/Q.js").toPath()));
        assertEquals("Console: ide|onAdd|Q", waitFor(host, "Console: ide|onAdd"));
        assertEquals("{\"status\":\"file exists\"}", ide(host, "add&prog=Q&type=js&template=Simple"));
        assertEquals(OK, ide(host, "add&prog=H&type=html&template="));
        assertTrue(Files.readString(new File(apps, "H/H.html").toPath()).contains("<p>Hello World</p>"));
        // Each of the next three requests names a path that leads outside the apps folder; the
        // file must survive all of them.
        File outside = new File(apps.getParentFile(), "out.js");
        Files.write(outside.toPath(), "1".getBytes());
        ide(host, "rename&file=../out.js&newname=moved.js");
        ide(host, "delete&file=out.js&devpath=/..");
        ide(host, "add&prog=T&type=js&template=../../out");
        assertTrue(outside.exists());
        int port = host.activity.api.serverManager.server.getConnectors()[0].getLocalPort();
        // Destroying the activity must stop the server. After 500 ms, a connection to its port
        // must be refused.
        host.controller.pause().stop().destroy();
        Thread.sleep(500);
        try {
            new Socket("127.0.0.1", port).close();
            throw new AssertionError("The server still runs after onDestroy");
        } catch (ConnectException e) {
            // stopped
        }
    }

    @Test
    public void loginNeedsThePasswordFromAnotherAddressUnlessUsePassIsOff() throws Exception {
        ScriptHost host = devServer("");
        String list = "/ide?cmd=list&dir=";
        assertEquals(DENIED, get(host, list, "10.0.0.7"));
        // Before any login, loopback is denied too, and the reply has no
        // Access-Control-Allow-Origin header.
        assertEquals("null: " + DENIED, get(host, list, null, "Access-Control-Allow-Origin"));
        assertEquals(DENIED, get(host, "/ide?cmd=login&pass=eA==", "10.0.0.7"));
        assertEquals(OK, get(host, "/ide?cmd=login&pass=c2VjcmV0", "10.0.0.7"));
        assertEquals(NO_FILES, get(host, list, "10.0.0.7"));
        assertEquals(DENIED, get(host, list, "10.0.0.8"));
        long start = System.currentTimeMillis();
        // Three failed logins from one address must take at least three seconds in all.
        for (int n = 0; n < 3; n++) {
            assertEquals(DENIED, get(host, "/ide?cmd=login&pass=", "10.0.0.8"));
        }
        assertTrue("The fourth failed login is slowed down", System.currentTimeMillis() - start >= 3000);
        // The setting is changed while the server runs, and afterwards requests from a new address
        // are let in without a login.
        RuntimeEnvironment.getApplication().getSharedPreferences(IOIOScript.prefsName, Context.MODE_PRIVATE).edit()
                .putBoolean("UsePass", false).commit();
        assertTrue(get(host, "/ide?cmd=getinfo", "10.0.0.9").contains("\"usepass\":false"));
        assertEquals(NO_FILES, get(host, list, "10.0.0.9"));
    }

    @Test
    public void receivedBytesAreFramedByFormatSizeAndMarkersAndSentDataByLength() throws Exception {
        int port = serve(null);
        // raw makes a raw TCP client that uses one data format and one framing rule, and echoes
        // through the local echo server.
        ScriptHost host = ScriptHost.start(LOG + "function raw(tag, format, type, a, b) {\n"
                + "  var t = app.createTcp('tcp,raw'); t.connectToHost('127.0.0.1', " + port + ");\n"
                + "  t.setDataFormat(format); t.configureFraming(type, a, b);\n"
                + "  t.setReceiveCallback(log(tag)); t.startAutoReceive('127.0.0.1', " + port + ", 'UTF-8'); return t;\n"
                + "}\n"
                + "function OnStart() {\n"
                + "  raw('hex', 'hex', 'end', '0A', '').sendBytes('41,42,0A,FF,0A', 'hex');\n"
                + "  raw('int', 'int', 'size', '3', '').sendBytes('1,2,3,200,5,6', 'int');\n"
                + "  raw('chr', 'text', 'start-end', '<', '>').sendText('x<ab>y<c>', null);\n"
                + "  raw('each', 'int', 'none', '', '').sendBytes('7,16', 'int');\n"
                + "  var p = app.createTcp('tcp,raw'); p.connectToHost('127.0.0.1', " + port + ");\n"
                + "  p.sendBytes('1,255', 'int');\n"
                + "  setTimeout(function () { log('poll')(p.receiveBytes('int')); }, 500);\n"
                + "  var f = app.createTcp('tcp'); f.connectToHost('127.0.0.1', " + port + "); f.sendData('hé', 'UTF-8');\n"
                + "}\n");
        // End marker 0A: "41,42,0A,FF,0A" gives the frames 41,42 and FF, without the markers.
        assertEquals("hex|41,42", waitFor(host, "hex|41"));
        assertEquals("hex|FF", waitFor(host, "hex|FF"));
        // Size 3: six bytes give two frames of three, printed as lowercase 0x values.
        assertEquals("int|0x01,0x02,0x03", waitFor(host, "int|0x01"));
        assertEquals("int|0xc8,0x05,0x06", waitFor(host, "int|0xc8"));
        // Start and end markers keep only the text between them, so 'x<ab>y<c>' gives "ab" and
        // "c".
        assertEquals("chr|ab", waitFor(host, "chr|a"));
        assertEquals("chr|c", waitFor(host, "chr|c"));
        // With no framing, each byte arrived here on its own callback. 16 is printed as 0x10.
        assertEquals("each|0x07", waitFor(host, "each|0x07"));
        assertEquals("each|0x10", waitFor(host, "each|0x10"));
        // With no receive callback, receiveBytes after 500 ms returns the echoed bytes as one
        // array.
        assertEquals("poll|[0x1,0xff]", waitFor(host, "poll|"));
        synchronized (received) {
            // A non-raw client sends a 4-byte little-endian length (3) and then "hé" in UTF-8,
            // whose é takes two bytes.
            assertTrue(received.toString("ISO-8859-1").contains("\3\0\0\0h\u00c3\u00a9"));
        }
        // é sent as one ISO-8859-1 byte still arrives as é. A raw client decodes the UTF-8 echo of
        // "été" whole.
        run(host, "raw('hi', 'text', 'end', '>', '').sendText('é>', 'ISO-8859-1');\n"
                + "  var x = app.createTcp('tcp,raw'); x.connectToHost('127.0.0.1', " + port + "); x.setReceiveCallback(log('utf'));\n"
                + "  x.startAutoReceive('127.0.0.1', " + port + ", 'UTF-8'); x.sendData('été', 'UTF-8');\n");
        assertEquals("hi|é", waitFor(host, "hi|"));
        assertEquals("utf|été", waitFor(host, "utf|"));
    }
}
