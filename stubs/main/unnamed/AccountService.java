// Stand-in for jetty-security's LoginService (the jetty-security module is not on the class path).
package unnamed;

import org.eclipse.jetty.server.UserIdentity;

/** Checks user names and passwords and ends a user's login. */
public interface AccountService {
    String getName();

    UserIdentity login(String username, String password);

    void logout(UserIdentity user);
}
