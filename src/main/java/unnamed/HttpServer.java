package unnamed;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import java.util.Locale;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A script's HTTP server on a port of all interfaces: serves the app's folder. Option "ListDir" lists
 * folders; option "Upload" takes multipart file uploads at "/upload" into the app's folder (its "dir"
 * parameter names a sub-folder).
 */
public class HttpServer implements IBase {
    public IEvent events;
    public String id;
    public final int port;
    public final Server server;

    public HttpServer(IEvent events, int port, String options) {
        this.events = events;
        this.port = port;
        String opts = options != null ? options.toLowerCase(Locale.ROOT) : "";
        server = new Server(port);
        HandlerList handlers = new HandlerList();
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(IOIOScript.appPath);
        files.setDirectoriesListed(opts.contains("listdir"));
        handlers.addHandler(files);
        if (opts.contains("upload")) {
            ServletContextHandler uploads = new ServletContextHandler(null, "/", null, null, null, null);
            uploads.addServlet(new ServletHolder(UploadServlet.class), "/upload");
            handlers.addHandler(uploads);
        }
        server.setHandler(handlers);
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
}
