// Stand-in for Google datatransport's TransportContext: where an event goes.
package com.google.android.datatransport.runtime;

public abstract class TransportContext {
}
