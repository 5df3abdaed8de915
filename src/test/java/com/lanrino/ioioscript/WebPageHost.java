/*
 * Starts a JDK HttpServer on a free loopback port that maps each request path onto a file under a
 * folder; act serves the app's folder and runs the script's OnHost with the server address. One
 * handler answers every path: a missing file gets 404, a /private/ path without the expected
 * Authorization header gets 401, anything else gets 200 with the file's bytes.
 */
package com.lanrino.ioioscript;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * A web server on 127.0.0.1 for the app's pages: serves the app's folder (pages under /private/ ask
 * for basic auth as user "u", password "p"; pages named slow* answer after 1.5 s), then calls the
 * script's OnHost(address).
 */
public class WebPageHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) throws Exception {
        HttpServer server = serve(new File(IOIOScript.appPath));
        host.activity.executeJs("OnHost('http://127.0.0.1:" + server.getAddress().getPort() + "/')", 0, null);
    }

    public static HttpServer serve(final File folder) throws IOException {
        // Port 0 lets the system choose a free port; callers read the real one from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path);
            // The file check comes first, so a missing file under /private/ gives 404, not 401.
            int code = !file.isFile() ? 404 : path.startsWith("/private/")
                    && !"Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401 : 200;
            // The delay depends only on the file name, so a missing slow* file also waits 1.5 s
            // before its 404.
            if (file.getName().startsWith("slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = code == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
            // The challenge header is added to every reply, not only to 401 ones.
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"app\"");
            // A length of -1 tells HttpExchange that no body follows; the empty body write then
            // sends nothing.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A cached pool lets a slow reply run beside other requests, and daemon threads do not
        // keep the JVM alive after the tests.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }
}
