package unnamed;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.util.LazyList;

/** Rewrite Handler.
 *
 *
 *
 */
public class RewriteHandler extends HandlerWrapper
{
    public RewriteRules _rewrite = new RewriteRules();

    public RewriteHandler()
    {
        super();
    }

    public void addMapping(RewriteRule rule)
    {
        // Adds the rule to the end of the rule array and stores the returned array back.
        _rewrite.rules = LazyList.addToArray(_rewrite.rules,rule,RewriteRule.class);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
        if (super.isStarted()) {
            // A null result means no rule rewrote the target, so the original is kept.
            String rewritten = _rewrite.apply(target, httpRequest, httpResponse); //the rules do the rewriting
            if (rewritten != null)
                target = rewritten;

            // If the base request's p flag is set once the rules have run, the request is not
            // passed on.
            if (baseRequest.isHandled())
                return;
            
            super.handle(target, baseRequest, httpRequest, httpResponse);
        }
    }
}
