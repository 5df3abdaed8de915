// Stand-in for jetty-security's LoginAuthenticator (the jetty-security module is not on the class path).
package unnamed;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Authentication;

/** An authenticator that checks credentials against a login service. */
public abstract class AbstractAuthenticator {
    public DeferredAuth deferred = new DeferredAuth();
    public AccountService loginService;

    public abstract String getAuthMethod();

    public abstract boolean secureResponse(ServletRequest request, ServletResponse response, boolean mandatory,
            Authentication.User validatedUser);

    public abstract Authentication validateRequest(ServletRequest request, ServletResponse response,
            boolean mandatory) throws ServerAuthException;

    /** After a login the session gets a new id (against session fixation); its attributes are kept. */
    public void onLoggedIn(HttpServletRequest request) {
        HttpSession old = request.getSession(false);
        if (old == null) {
            return;
        }
        Map<String, Object> attributes = new HashMap<>();
        for (Enumeration<String> names = old.getAttributeNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            attributes.put(name, old.getAttribute(name));
        }
        old.invalidate();
        HttpSession session = request.getSession(true);
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            session.setAttribute(entry.getKey(), entry.getValue());
        }
    }
}
