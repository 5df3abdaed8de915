// Stand-in for jetty-rewrite's RewritePatternRule (the jetty-rewrite module is not on the class path).
package unnamed;

/** A rewrite rule: a request path matching the servlet-style pattern is rewritten to the replacement. */
public class RewriteRule {
    public String pattern;
    public String replacement;
}
