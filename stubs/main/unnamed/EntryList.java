// Stand-in for Jetty's HttpFields and its linked Field entries (their links are private in jetty-http).
package unnamed;

/** A list of header values linked entry to entry. */
public class EntryList {
    public static class Entry {
        public Entry next;
        public Object value;

        public Object getValue() {
            return value;
        }
    }
}
