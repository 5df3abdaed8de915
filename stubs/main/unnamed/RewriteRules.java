// Stand-in for jetty-rewrite's RuleContainer (the jetty-rewrite module is not on the class path).
package unnamed;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.PathMap;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.URIUtil;

/** The rules of a RewriteHandler, tried in order. */
public class RewriteRules {
    public RewriteRule[] rules;

    /**
     * Returns the target as the first matching rule rewrites it ("/a/*" to "/b" turns "/a/x" into
     * "/b/x"), or null when no rule matches. The request's URI and path info follow the new target, so
     * the handlers after the rewriter see it.
     */
    public String apply(String target, HttpServletRequest request, HttpServletResponse response) {
        if (rules == null) {
            return null;
        }
        for (RewriteRule rule : rules) {
            if (PathMap.match(rule.pattern, target)) {
                String rewritten = URIUtil.addPaths(rule.replacement, PathMap.pathInfo(rule.pattern, target));
                Request baseRequest = Request.getRequest(request);
                baseRequest.setRequestURI(rewritten);
                baseRequest.setPathInfo(rewritten);
                return rewritten;
            }
        }
        return null;
    }
}
