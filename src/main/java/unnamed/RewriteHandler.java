package unnamed;

/** Rewrite Handler.
 *
 *
 *
 */
public class RewriteHandler extends DelegatingHandler
{
    public RewriteRules _rewrite = new RewriteRules();

    public RewriteHandler()
    {
        super();
    }

    public void addMapping(RewriteRule rule)
    {
        // Adds the rule to the end of the rule array and stores the returned array back.
        _rewrite.rules = ArrayUtil.addToArray(_rewrite.rules,rule,RewriteRule.class);
    }

    @Override
    public void handle(String target, org.eclipse.jetty.server.b baseRequest, JettyRequest httpRequest, JettyResponse httpResponse) {
        if (super.isStarted()) {
            // A null result means no rule rewrote the target, so the original is kept.
            String rewritten = _rewrite.apply(target, httpRequest, httpResponse); //the rules do the rewriting
            if (rewritten != null)
                target = rewritten;

            // If the base request's p flag is set once the rules have run, the request is not
            // passed on.
            if (baseRequest.p)
                return;
            
            super.handle(target, baseRequest, httpRequest, httpResponse);
        }
    }
}
