/*
 * Answers the character-level questions that SyntaxSelector.tokenize asks while scanning: which
 * words are keywords, which single characters are operators, and which characters or pairs open
 * and close strings, characters and comments. A language subclass changes these answers by
 * overriding the predicates or replacing the keyword set.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** A code editor's language: keywords, operators, string and comment delimiters (C-family defaults). */
public abstract class SyntaxLanguage {
    public Set<String> keywords = new HashSet<String>();
    public Set<Character> operators = buildCharSet("(){}[]<>=+-*/%&|!?:;,.^~".toCharArray());

    public void setKeywords(String[] words) {
        // Replaces the set rather than adding to it; duplicate words collapse, and lookups are
        // case-sensitive.
        keywords = new HashSet<String>(Arrays.asList(words));
    }

    public Set<Character> buildCharSet(char[] chars) {
        Set<Character> set = new HashSet<Character>();
        for (char c : chars) {
            set.add(c);
        }
        return set;
    }

    public boolean isKeyword(String word) {
        return keywords.contains(word);
    }

    public boolean isOperator(char c) {
        return operators.contains(c);
    }

    public boolean isStringDelimiter(char c) {
        return c == '"';
    }

    public boolean isEscapeChar(char c) {
        return c == '\\';
    }

    public boolean isCharDelimiter(char c) {
        return c == '\'';
    }

    /** A character that by itself starts a comment running to the end of the line, such as '#'. */
    public boolean isCommentChar(char c) {
        return false;
    }

    /**
     * When first is the last character of the text, tokenize passes 0 as second, so no pair can
     * match there.
     */
    public boolean isLineCommentStart(char first, char second) {
        return first == '/' && second == '/';
    }

    public boolean isBlockCommentStart(char first, char second) {
        return first == '/' && second == '*';
    }

    public boolean isBlockCommentEnd(char first, char second) {
        return first == '*' && second == '/';
    }
}
