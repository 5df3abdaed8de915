// Stand-in for jetty-security's SecurityHandler under the one-letter name the library fragments use
// (the jetty-security module is not on the class path).
package org.eclipse.jetty.security;

import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import unnamed.AccountService;
import unnamed.IdentityBinding;

/** The handler that holds a context's login service (s) and identity service (u). */
public class a extends HandlerWrapper {
    public static final Logger w = Log.getLogger(a.class);
    public AccountService s;
    public IdentityBinding u;
}
