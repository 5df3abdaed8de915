package unnamed;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.rewrite.handler.RewritePatternRule;
import org.eclipse.jetty.rewrite.handler.RuleContainer;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/** Rewrite Handler.
 *
 *
 *
 */
public class RewriteHandler extends HandlerWrapper
{
    public RuleContainer _rules = new RuleContainer();

    public RewriteHandler()
    {
        super();
    }

    public void addMapping(RewritePatternRule rule)
    {
        // Adds the rule to the end of the container's rules.
        _rules.addRule(rule);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
        if (super.isStarted()) {
            // The container returns the target as its matching rules rewrote it, or unchanged when none matches.
            String rewritten = _rules.matchAndApply(target, httpRequest, httpResponse); //the rules do the rewriting
            if (rewritten != null)
                target = rewritten;

            // If the base request's handled flag is set once the rules have run, the request is not
            // passed on.
            if (baseRequest.isHandled())
                return;
            
            super.handle(target, baseRequest, httpRequest, httpResponse);
        }
    }
}
