// Stand-in for jetty-servlet's ServletContextHandler (the jetty-servlet module is not on the class path).
package unnamed;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.PathMap;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HandlerContainer;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * A context whose requests go to servlets by path spec ("/upload", "/files/*"), through the session
 * and security handlers it is given; mode SESSIONS (1) makes a session handler when none is given.
 */
public class AppContextHandler extends ContextHandler {
    public static final int SESSIONS = 1;
    public int mode;
    public SessionHandler sessionHandler;
    public HandlerWrapper securityHandler;
    public Handler servletHandler;
    public final PathMap servlets = new PathMap();

    public AppContextHandler(HandlerContainer parent, String contextPath, SessionHandler sessionHandler,
            HandlerWrapper securityHandler, Handler servletHandler, ErrorHandler errorHandler) {
        super(parent, contextPath);
        this.sessionHandler = sessionHandler;
        this.securityHandler = securityHandler;
        this.servletHandler = servletHandler;
        setErrorHandler(errorHandler);
    }

    public void addServlet(ServletBinding binding, String pathSpec) {
        servlets.put(pathSpec, binding);
    }

    /** Chains session, security and servlet handling inside the context before it starts. */
    @Override
    protected void startContext() throws Exception {
        Handler chain = servletHandler != null ? servletHandler : new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                    HttpServletResponse response) throws IOException, ServletException {
                Map.Entry<?, ?> entry = servlets.getMatch(target);
                if (entry == null) {
                    return;
                }
                String pathSpec = (String) entry.getKey();
                baseRequest.setServletPath(PathMap.pathMatch(pathSpec, target));
                baseRequest.setPathInfo(PathMap.pathInfo(pathSpec, target));
                baseRequest.setHandled(true);
                ((ServletBinding) entry.getValue()).getServlet(getServletContext()).service(request, response);
            }
        };
        if (securityHandler != null) {
            securityHandler.setHandler(chain);
            chain = securityHandler;
        }
        if ((mode & SESSIONS) != 0 && sessionHandler == null) {
            sessionHandler = new SessionHandler();
        }
        if (sessionHandler != null) {
            sessionHandler.setHandler(chain);
            chain = sessionHandler;
        }
        setHandler(chain);
        super.startContext();
    }
}
