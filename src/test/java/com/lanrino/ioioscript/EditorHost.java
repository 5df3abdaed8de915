/*
 * Simulates editing in the code editor as one ScriptHost action: a tap places the caret, text is
 * committed through an input connection, undo is requested with Ctrl+Z, and then the focus is
 * dropped. The typed text and the undo count come from the system properties type and undo. Caret,
 * focus, keyboard state and the resulting text are printed to stdout for inspection, not asserted.
 * The looper runs after each step so the editor can process it.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user works in the code editor: taps its middle 50 px below its top, types -Dtype (default "abc") on the
 * keyboard, presses Ctrl+Z -Dundo times, then leaves the editor (it loses the focus).
 */
public class EditorHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        CodeEditIF editor = BusyHost.editor(host.activity.mainLayout);
        tap(host, editor, editor.getWidth() / 2f, 50);
        System.out.println("Tapped: caret " + editor.getCaretOffset() + ", focused " + editor.isFocused()
                + ", keyboard shown " + keyboardShown(host));
        // Committing through the editor's input connection sends the text as a soft keyboard
        // would; the 1 leaves the caret after the inserted text.
        editor.onCreateInputConnection(new EditorInfo()).commitText(System.getProperty("type", "abc"), 1);
        // Integer.getInteger gives the default 0 when the property is missing or not a number.
        // Only key-down events are sent, one for each undo.
        for (int n = Integer.getInteger("undo", 0); n > 0; n--) {
            long now = SystemClock.uptimeMillis();
            editor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0,
                    KeyEvent.META_CTRL_ON));
        }
        host.run(300);
        System.out.println("Typed: " + editor.getAllText());
        // Dropping the focus is what makes the editor treat the user as having left; the looper
        // run after it lets any handlers of that focus loss finish.
        editor.clearFocus();
        host.run(300);
    }

    static void tap(ScriptHost host, CodeEditIF editor, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap; the 500 ms looper
        // run then lets the editor's reaction finish.
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(500);
    }

    static boolean keyboardShown(ScriptHost host) {
        return shadowOf((InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }
}
