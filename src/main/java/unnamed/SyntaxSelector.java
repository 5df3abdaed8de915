/*
 * Splits editor text into coloured spans in one left-to-right pass, using the SyntaxLanguage given
 * to setSyntax, which is a single static value shared by every caller. Each step reads one token
 * (a comment, a literal, an identifier, a number or one other character) and gives it one of the
 * five type codes. A span is recorded only when a token's type differs from the previous token's,
 * so neighbouring tokens of the same type merge.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The code editor's lexer: the language in use (shared by all editors) and its split of text into coloured spans. */
public class SyntaxSelector {
    public static final int NORMAL = 0;
    public static final int KEYWORD = 1;
    public static final int OPERATOR = 2;
    public static final int LITERAL = 3;
    public static final int COMMENT = 4;

    private static SyntaxLanguage language = new NullCharMatcher();

    public static void setSyntax(SyntaxLanguage lang) {
        language = lang;
    }

    /** The spans of text, in order, each as {start offset, token type}; a span runs to the next one's start. */
    public static List<int[]> tokenize(CharSequence text) {
        // Read once, so a setSyntax call on another thread cannot switch languages partway through
        // one text.
        SyntaxLanguage lang = language;
        List<int[]> spans = new ArrayList<int[]>();
        int length = text.length();
        int i = 0;
        // No type is -1, so the first token always opens a span; empty text gives an empty list.
        int last = -1;
        while (i < length) {
            int start = i;
            char c = text.charAt(i);
            // 0 stands for "no following character".
            char next = i + 1 < length ? text.charAt(i + 1) : 0;
            int type;
            // Line comments are tested before block comments. They stop before the '\n', which
            // then becomes a NORMAL token.
            if (lang.isCommentChar(c) || lang.isLineCommentStart(c, next)) {
                type = COMMENT;
                while (i < length && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (lang.isBlockCommentStart(c, next)) {
                type = COMMENT;
                i += 2;
                while (i + 1 < length && !lang.isBlockCommentEnd(text.charAt(i), text.charAt(i + 1))) {
                    i++;
                }
                i = Math.min(length, i + 2);
            } else if (lang.isStringDelimiter(c) || lang.isCharDelimiter(c)) {
                type = LITERAL;
                i++;
                while (i < length && text.charAt(i) != c && text.charAt(i) != '\n') {
                    // An escape jumps over the next character, so \" does not close the string;
                    // the jump can overshoot length, which the min below corrects. An unclosed
                    // literal stops at the newline.
                    i += lang.isEscapeChar(text.charAt(i)) ? 2 : 1;
                }
                if (i < length && text.charAt(i) == c) {
                    i++;
                }
                i = Math.min(length, i);
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < length && Character.isJavaIdentifierPart(text.charAt(i))) {
                    i++;
                }
                type = lang.isKeyword(text.subSequence(start, i).toString()) ? KEYWORD : NORMAL;
            } else if (Character.isDigit(c)) {
                type = LITERAL;
                // Letters and dots are taken in as well, so 0x1F or 1.5e3 each become one LITERAL.
                while (i < length && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
            } else {
                type = lang.isOperator(c) ? OPERATOR : NORMAL;
                i++;
            }
            // Example: for "int x = 1;" with int a keyword, the spans are {0,KEYWORD}, {3,NORMAL},
            // {6,OPERATOR}, {7,NORMAL}, {8,LITERAL} and {9,OPERATOR}.
            if (type != last) {
                spans.add(new int[] {start, type});
                last = type;
            }
        }
        return spans;
    }
}
