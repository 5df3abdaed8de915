package com.lanrino.ioioscript;

import android.webkit.WebView;

/**
 * The channel from Java objects back to the script: each call runs JavaScript in the WebView that
 * owns the object.
 */
public interface IEvent {
    void OnControlEvent(String id, String event, String args, int delay);

    void OnEvent(String js);

    void OnEvent(String js, boolean delay);

    void OnEvent(String js, boolean delay, String id);

    void OnDebug(String msg);

    void OnError(String msg);

    void OnEvent(String js, int delay, WebView view, boolean unescape);

    void OnEvent(String id, String event, String args);

    void OnEvent(String id, String event, String args, int delay);
}
