// Stand-in for Google datatransport's EventInternal: the event that is stored.
package com.google.android.datatransport.runtime;

public abstract class EventInternal {
}
