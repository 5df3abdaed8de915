// Stand-in for jetty-security's IdentityService (the jetty-security module is not on the class path).
package unnamed;

/** Associates a user identity with the current thread; release ends the association. */
public interface IdentityBinding {
    void release(Object previous);
}
