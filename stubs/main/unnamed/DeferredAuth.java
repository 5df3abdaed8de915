// Stand-in for jetty-security's DeferredAuthentication (the jetty-security module is not on the class path).
package unnamed;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Authentication;

/**
 * Authentication put off until the application asks for it; a check made for it runs against
 * deferredResponse, which must not get a challenge.
 */
public class DeferredAuth implements Authentication {
    public HttpServletResponse deferredResponse;

    public boolean isDeferred(HttpServletResponse response) {
        return response == deferredResponse;
    }
}
