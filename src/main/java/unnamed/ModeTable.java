package unnamed;

/** String helpers for listings: gamepad axis entries, bracketing and suffixes. */
public final class ModeTable {
    /** Appends "axisN:value," (the prefix holds "axisN:") to out. */
    public static void appendAxis(GamepadState state, float value, StringBuilder prefix, String sep, StringBuilder out) {
        out.append(prefix).append(value).append(sep);
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static StringBuilder withSuffix(String s, String suffix) {
        return new StringBuilder().append(s).append(suffix);
    }
}
