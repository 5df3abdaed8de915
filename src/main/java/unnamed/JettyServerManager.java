package unnamed;

import android.content.Context;
import android.util.Log;

import com.lanrino.ioioscript.IOIOScript;

import org.eclipse.jetty.server.handler.d;

public class JettyServerManager {

    public RootHandler handler;
    public HandlerGroup handlers = new HandlerGroup();
    public String rootPath = null;
    public String basePath = null;
    public WebServer server;

    /**
     * Serves static files with caching disabled and CORS open to any origin.
     */
    public class NoCacheHandler extends d {
        @Override
        public void y(JettyResponse res, ServedResource resource, String mimeType) {
            super.y(res, resource, mimeType);
            res.setHeader("Pragma", "no-cache");
            res.setHeader("Access-Control-Allow-Origin", "*");
        }
    }

    public void configureServer() {
        d fh = new NoCacheHandler();
        PathRewriteHandler rewriteHandler = new PathRewriteHandler();

        RewriteRule rule = new RewriteRule();
        rule.pattern = "/edit";
        rule.replacement = "/.edit";
        rewriteHandler.addMapping(rule);

        rule = new RewriteRule();
        rule.pattern = "/edit/*";
        rule.replacement = "/.edit";
        rewriteHandler.addMapping(rule);

        handlers.addHandler(HandlerFactory.createHandler(handlers.server, rewriteHandler, ServerHandler.class));

        fh.z(FileResolver.resolvePath("/sdcard/" + IOIOScript.appName, ""));
        fh.s = true;
        fh.q = new String[] { ".redirect.html", "index.html" };
        handlers.addHandler(HandlerFactory.createHandler(handlers.server, fh, ServerHandler.class));

        AppContextHandler contextHandler = new AppContextHandler(null, null, null, null, null, null);
        contextHandler.mode = 1;
        contextHandler.setContextPath("/");

        ServletBinding uploadServletHolder = new ServletBinding(UploadServlet.class);
        ServletBinding ideServletHolder = new ServletBinding(IdeCommandHandler.class);
        contextHandler.addServlet(uploadServletHolder, "/upload");
        uploadServletHolder.initParams.put("IsIDE", "yes");
        contextHandler.addServlet(ideServletHolder, "/ide");

        handlers.addHandler(HandlerFactory.createHandler(handlers.server, contextHandler, ServerHandler.class));

        handler = new RootHandler();
        server.setHandler(handler);
        handler.setHandlers(handlers);
        handler.rootPath = rootPath;
        handler.basePath = basePath;

        if (AppLog.logEnabled) {
            Log.d("Nxt", "Starting Jetty server...");
        }
        server.start();
    }

    public JettyServerManager(Context context, int port) {
        if (AppLog.logEnabled) {
            Log.d("Nxt", "Creating Jetty server on port " + port);
        }
        this.server = new WebServer(port);
    }

    public void sendConsoleMessage(String msg) {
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

    public void stopServer (boolean destroy) throws InterruptedException {
        if (AppLog.logEnabled) {
            Log.d("Nxt", "Stopping Jetty server...");
        }
        server.stop();
        if (destroy) {
            server.destroy();
        }
    }
}
