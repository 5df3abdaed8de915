package unnamed;

/** Plain text for the code editor: NullCharMatcher's scheme with no keywords or operators, sharing its instance. */
public class PlainTextSyntax extends NullCharMatcher {
}
