// Stand-in for jetty-security's ServerAuthException (the jetty-security module is not on the class path).
package unnamed;

import java.security.GeneralSecurityException;

/** An authenticator could not check a request. */
public class ServerAuthException extends GeneralSecurityException {
    public ServerAuthException(Throwable cause) {
        super(cause);
    }
}
