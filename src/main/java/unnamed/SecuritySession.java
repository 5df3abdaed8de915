package unnamed;

import java.io.Serializable;
import java.util.EventListener;

/**
 * Authenticated user kept in a session; logging out is done when the session
 * signals it through {@link #valueUnbound(javax.servlet.http.HttpSessionBindingEvent)}.
 */
public class SecuritySession implements org.eclipse.jetty.server.Authentication.User, Serializable, EventListener, javax.servlet.http.HttpSessionBindingListener, javax.servlet.http.HttpSessionActivationListener {
  public final static org.eclipse.jetty.util.log.Logger LOG= org.eclipse.jetty.util.log.Log.getLogger(SecuritySession.class.getName());


  public final String method;
  /**
   * Transient: userIdentity and session are not written when the session is serialized.
   */
  public transient org.eclipse.jetty.server.UserIdentity userIdentity;
  public final Object data;
  public transient javax.servlet.http.HttpSession session;

  /**
   * If the current context has a security handler, its login service logs out the user identity and its
   * identity service disassociates the thread. The secured attribute is removed from the session whether or not
   * a handler was found.
   */
  @Override
  public void valueUnbound(final javax.servlet.http.HttpSessionBindingEvent event) {

    final org.eclipse.jetty.server.handler.ContextHandler.Context context = org.eclipse.jetty.server.handler.ContextHandler.getCurrentContext();
    final org.eclipse.jetty.security.SecurityHandler security;
    // Outside a context there is no handler to notify, and only the attribute is cleared.
    if (context == null) {
      security = null;
    } else {
      security = context.getContextHandler().getChildHandlerByClass(org.eclipse.jetty.security.SecurityHandler.class);
    }
    if (security != null) {
      org.eclipse.jetty.util.log.Log.getLogger(org.eclipse.jetty.security.SecurityHandler.class).debug("logout {}", this);

      final org.eclipse.jetty.security.LoginService logoutservice = security.getLoginService();
      if (logoutservice != null) {
        logoutservice.logout(userIdentity);
      }

      final org.eclipse.jetty.security.IdentityService identityService = security.getIdentityService();
      if (identityService != null) {
        identityService.disassociate(null);
      }
    }
    if (session != null) {
      session.removeAttribute("org.eclipse.jetty.security.secured");
    }
  }

  public SecuritySession(final String method, final org.eclipse.jetty.server.UserIdentity userIdentity, final Object data) {
    this.method = method;
    this.userIdentity =  userIdentity;
    final String name = userIdentity.getUserPrincipal().getName();
    this.data = data;
  }


  @Override
  public String getAuthMethod() {
    return this.method;
  }


  @Override
  public void sessionWillPassivate(final javax.servlet.http.HttpSessionEvent event) {
  }


  @Override
  public void sessionDidActivate(final javax.servlet.http.HttpSessionEvent event) {
  }


  @Override
  public void valueBound(final javax.servlet.http.HttpSessionBindingEvent event) {
  }


  @Override
  public org.eclipse.jetty.server.UserIdentity getUserIdentity() {
    return this.userIdentity;
  }


  @Override
  public boolean isUserInRole(final org.eclipse.jetty.server.UserIdentity.Scope scope, final String role) {
    return userIdentity.isUserInRole(role, scope);
  }


  @Override
  public void logout() {
    valueUnbound(null);
  }


  @Override
  public String toString() {
    final StringBuilder builder = LogStringBuilder.of("Session");
    // The output is "Session" followed by Object.toString(), that is, the class name and hash.
    builder.append(super.toString());
    return builder.toString();
  }
}
