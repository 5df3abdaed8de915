// Stand-in for the pair HttpSessionBindingListener / HttpSessionActivationListener under the name SecuritySession uses.
package unnamed;

import javax.servlet.http.HttpSessionEvent;

/** Told when a session drops its value (logout) and when the session is passivated. */
public interface SessionEventListener {
    void logout(HttpSessionEvent event);

    void passivate(HttpSessionEvent event);
}
