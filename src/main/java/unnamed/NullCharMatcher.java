/*
 * Supplies an empty syntax scheme. It registers no keywords and an empty operator set, and it
 * answers false to every delimiter, escape and comment query, so these tests treat no character as
 * special.
 */
package unnamed;

/**
 * Syntax scheme with no keywords and no operators; every character test is false.
 */
public class NullCharMatcher extends SyntaxLanguage {

    /**
     * Slot for a shared instance; this class never assigns it.
     */
    public static SyntaxLanguage instance;
    public static final String[] EMPTY_STRINGS = new String[0];
    public static final char[] EMPTY_CHARS = new char[0];

    /**
     * The static empty arrays are reused instead of allocating new ones for each instance.
     */
    public NullCharMatcher() {
        setKeywords(EMPTY_STRINGS);
        operators = buildCharSet(EMPTY_CHARS);
    }

    @Override
    public boolean isStringDelimiter(char c) {
        return false;
    }

    @Override
    public boolean isEscapeChar(char c) {
        return false;
    }

    @Override
    public boolean isCharDelimiter(char c) {
        return false;
    }

    @Override
    public boolean isCommentChar(char c) {
        return false;
    }

    @Override
    public boolean isLineCommentStart(char first, char second) {
        return false;
    }

    @Override
    public boolean isBlockCommentStart(char first, char second) {
        return false;
    }

    @Override
    public boolean isBlockCommentEnd(char first, char second) {
        return false;
    }
}
