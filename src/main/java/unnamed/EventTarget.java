package unnamed;

import android.webkit.WebView;

/** The registry entry of a script object: its id, the Java object, and the WebView whose script owns it. */
public class EventTarget {
    public final String id;
    public final Object view;
    public final WebView webView;

    public EventTarget(String id, Object view, WebView webView) {
        this.id = id;
        this.view = view;
        this.webView = webView;
    }
}
