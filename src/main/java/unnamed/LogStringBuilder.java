/*
 * Static helpers that chain appends. The append methods change the builder they are given and
 * return its whole text.
 */
package unnamed;

/** Small string-building helpers for log lines and script calls. */
public final class LogStringBuilder {
    public static StringBuilder of(String s) {
        return new StringBuilder().append(s);
    }

    /**
     * The result is the builder's full contents, not just a and b.
     */
    public static String appendTwo(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String appendThree(StringBuilder sb, String a, String b, String c) {
        return sb.append(a).append(b).append(c).toString();
    }

    public static String concat(String s, int value) {
        return s + value;
    }
}
