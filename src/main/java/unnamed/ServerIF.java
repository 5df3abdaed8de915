/*
 * Wraps an embedded Jetty server for a script. The constructor parses the address, roots a static
 * file handler at the resolved folder, and may add a handler that answers errors from a page
 * folder. Nothing listens until start, and stop shuts the same server down. SetId only stores the
 * id it is given.
 */
package unnamed;

import android.content.Context;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * A script's web server: serves a folder's files at an address ("host:port", or a port alone for
 * all interfaces), answering errors with the pages of another folder ("404.html", "500.html", ...) where
 * they exist. Option "ListDir" lists folders.
 */
public class ServerIF implements IBase {
    public Context context;
    public IEvent events;
    public String id;
    public final Server server;

    public ServerIF(Context context, IEvent events, String address, String options, String folder,
            String errorPages) {
        this.context = context;
        this.events = events;
        int colon = address.lastIndexOf(':');
        String host = colon > 0 ? address.substring(0, colon) : "0.0.0.0";
        server = new Server(new InetSocketAddress(host, Integer.parseInt(address.substring(colon + 1).trim())));
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(ScriptUtils.resolvePath(folder, IOIOScript.appPath));
        // The match is case-insensitive and can fall anywhere in the options, so "ListDir" or
        // "listdir,foo" both turn on listings.
        files.setDirectoriesListed(options != null && options.toLowerCase(Locale.ROOT).contains("listdir"));
        server.setHandler(files);
        if (errorPages != null && errorPages.length() > 0) {
            // Added as a bean, the handler can be found by Jetty as the server's error handler.
            server.addBean(new ErrorPages(new File(ScriptUtils.resolvePath(errorPages, IOIOScript.appPath))));
        }
    }

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Answers an error status with the folder's "code.html" page, or Jetty's own page when there is none. */
    public static class ErrorPages extends ErrorHandler {
        public final File folder;

        public ErrorPages(File folder) {
            this.folder = folder;
        }

        @Override
        protected void handleErrorPage(HttpServletRequest request, Writer writer, int code, String message)
                throws IOException {
            // A 404 looks for "404.html" directly in the folder.
            File page = new File(folder, code + ".html");
            if (page.isFile()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(page)) {
                    byte[] buffer = new byte[8192];
                    // Copies the whole file into memory; read returns -1 at the end.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                }
                // The page is decoded as UTF-8 whatever its actual encoding.
                writer.write(text.toString("UTF-8"));
            } else {
                super.handleErrorPage(request, writer, code, message);
            }
        }
    }
}
