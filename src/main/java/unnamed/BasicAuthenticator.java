/*
 * Implements HTTP Basic authentication for a Jetty security handler. It decodes the Authorization
 * header and checks the user name and password with the login service. On failure it sends a 401
 * challenge naming the service's realm.
 */
package unnamed;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.B64Code;

public class BasicAuthenticator extends LoginAuthenticator {
   @Override
   public String getAuthMethod() {
      return "BASIC";
   }

   @Override
   public boolean secureResponse(ServletRequest request, ServletResponse response, boolean mandatory, Authentication.User validatedUser) {
      // Responses need no extra work after authentication, so every response is accepted as it is.
      return true;
   }

   @Override
   public Authentication validateRequest(ServletRequest request, ServletResponse response, boolean mandatory) throws ServerAuthException {
      HttpServletRequest jettyRequest = (HttpServletRequest)request;
      HttpServletResponse jettyResponse = (HttpServletResponse)response;
      String header = jettyRequest.getHeader("Authorization");

      try {
         // When authentication is not mandatory, the check is deferred without reading the header.
         if (!mandatory) {
            return new DeferredAuthentication(this);
         }

         if (header != null) {
            // Everything after the first space is decoded as ISO-8859-1. A header without a space
            // is decoded whole, because indexOf gives -1 and the substring starts at 0.
            String credentials = B64Code.decode(header.substring(header.indexOf(' ') + 1), "ISO-8859-1");
            int colon = credentials.indexOf(':');
            // The split is at the first colon, so the password may itself contain colons, and
            // colon > 0 rejects an empty user name.
            if (colon > 0) {
               String username = credentials.substring(0, colon);
               String password = credentials.substring(colon + 1);
               UserIdentity user = this._loginService.login(username, password);
               if (user != null) {
                  this.renewSession(jettyRequest, jettyResponse);
                  return new UserAuthentication("BASIC", user);
               }
            }
         }

         // A deferred response gets no challenge; the request simply stays unauthenticated.
         if (DeferredAuthentication.isDeferred(jettyResponse)) {
            return Authentication.UNAUTHENTICATED;
         }

         jettyResponse.setHeader("WWW-Authenticate", "basic realm=\"" + this._loginService.getName() + '"');
         jettyResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      } catch (IOException e) {
         throw new ServerAuthException(e);
      }

      return Authentication.SEND_CONTINUE;
   }
}
