package unnamed;

/**
 * Turns the 1-based codes that the program stores (states, phases, styles) into 0-based case
 * numbers.
 */
public final class EnumUtil {
    private EnumUtil() {
    }

    public static int ordinal(int code) {
        return code - 1;
    }
}
