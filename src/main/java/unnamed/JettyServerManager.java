/*
 * Builds and controls an embedded Jetty server for the app's web interface. The constructor only
 * creates the server on a port. configureServer then assembles the handler list, wraps it in a
 * RootHandler and starts the server, so it must run before sendConsoleMessage, which uses that
 * handler. Root and base paths may be set before or after configuration: they are stored here and
 * copied to the handler once it exists. stopServer stops the server and can also destroy it.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.lanrino.ioioscript.IOIOScript;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.rewrite.handler.RewritePatternRule;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

public class JettyServerManager {

    public RootHandler handler;
    public HandlerList handlers = new HandlerList();
    public String rootPath = null;
    public String basePath = null;
    public Server server;

    /**
     * Serves static files with caching disabled and CORS open to any origin.
     */
    public class NoCacheHandler extends ResourceHandler {
        /**
         * The parent's headers are written first, so these two setHeader calls replace any value
         * it gave under the same names.
         */
        @Override
        public void doResponseHeaders(HttpServletResponse res, Resource resource, String mimeType) {
            super.doResponseHeaders(res, resource, mimeType);
            res.setHeader("Pragma", "no-cache");
            res.setHeader("Access-Control-Allow-Origin", "*");
        }
    }

    public void configureServer() throws Exception {
        ResourceHandler fh = new NoCacheHandler();
        RewriteHandler rewriteHandler = new RewriteHandler();

        // Both /edit and every path under /edit/ are rewritten to /.edit.
        RewritePatternRule rule = new RewritePatternRule();
        rule.setPattern("/edit");
        rule.setReplacement("/.edit");
        rewriteHandler.addMapping(rule);

        rule = new RewritePatternRule();
        rule.setPattern("/edit/*");
        rule.setReplacement("/.edit");
        rewriteHandler.addMapping(rule);

        handlers.addHandler(rewriteHandler);

        fh.setResourceBase(ScriptUtils.resolvePath("/sdcard/" + IOIOScript.appName, ""));
        fh.setDirectoriesListed(true);
        // A directory request is answered with .redirect.html when that file exists, otherwise
        // with index.html.
        fh.setWelcomeFiles(new String[] { ".redirect.html", "index.html" });
        handlers.addHandler(fh);

        ServletContextHandler contextHandler = new ServletContextHandler(null, null, ServletContextHandler.SESSIONS);
        contextHandler.setContextPath("/");

        // /upload goes to the upload servlet, which is given the init parameter IsIDE=yes, and
        // /ide goes to the IDE command servlet.
        ServletHolder uploadServletHolder = new ServletHolder(UploadServlet.class);
        ServletHolder ideServletHolder = new ServletHolder(IdeCommandHandler.class);
        contextHandler.addServlet(uploadServletHolder, "/upload");
        uploadServletHolder.setInitParameter("IsIDE", "yes");
        contextHandler.addServlet(ideServletHolder, "/ide");

        handlers.addHandler(contextHandler);

        // The RootHandler wraps the whole list and takes whatever paths were stored before
        // configuration.
        handler = new RootHandler();
        server.setHandler(handler);
        handler.setHandlers(handlers);
        handler.rootPath = rootPath;
        handler.basePath = basePath;

        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Starting Jetty server...");
        }
        server.start();
    }

    public JettyServerManager(Context context, int port) {
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Creating Jetty server on port " + port);
        }
        this.server = new Server(port);
    }

    public void sendConsoleMessage(String msg) {
        // Newlines become <br> so a multi-line message shows its line breaks as HTML.
        msg = msg.replaceAll("\n", "<br>");
        handler.append(msg, null, -1);
    }

    public void setBasePath (String path) {
        basePath = path;
        if (handler != null) {
            handler.basePath = path;
        }
    }

    public void setRootPath (String path) {
        rootPath = path;
        if (handler != null) {
            handler.rootPath = path;
        }
    }

    public void stopServer (boolean destroy) throws Exception {
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Stopping Jetty server...");
        }
        server.stop();
        // Passing true also destroys the server after it stops; false only stops it.
        if (destroy) {
            server.destroy();
        }
    }
}
