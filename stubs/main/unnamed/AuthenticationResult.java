// Stand-in for jetty-security's UserAuthentication (the jetty-security module is not on the class path).
package unnamed;

import org.eclipse.jetty.security.a;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.ContextHandler;

/** A request authenticated as a user by the given method ("BASIC"). */
public class AuthenticationResult implements Authentication.User {
    public final String method;
    public final UserIdentity user;

    public AuthenticationResult(String method, UserIdentity user) {
        this.method = method;
        this.user = user;
    }

    @Override
    public String getAuthMethod() {
        return method;
    }

    @Override
    public UserIdentity getUserIdentity() {
        return user;
    }

    @Override
    public boolean isUserInRole(UserIdentity.Scope scope, String role) {
        return user.isUserInRole(role, scope);
    }

    /** Ends the login with the login service of the current context's security handler. */
    @Override
    public void logout() {
        ContextHandler.Context context = ContextHandler.getCurrentContext();
        a security = context != null ? context.getContextHandler().getChildHandlerByClass(a.class) : null;
        if (security != null && security.s != null) {
            security.s.logout(user);
        }
    }
}
