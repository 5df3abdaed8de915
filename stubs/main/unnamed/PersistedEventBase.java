// Stand-in for Google datatransport's PersistedEvent: a stored event with its id and transport context.
package unnamed;

public abstract class PersistedEventBase {
    public abstract long getId();

    public abstract com.google.android.datatransport.runtime.d getTransportContext();

    public abstract com.google.android.datatransport.runtime.c getEvent();
}
