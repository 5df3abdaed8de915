package com.lanrino.ioioscript;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The user copies text in another app, then presses Paste, Copy, Keyboard, Hide and Wait in this one. */
public class InputHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        Context context = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        InputMethodManager input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "copied elsewhere"));
        host.click("Paste").click("Copy");
        System.out.println("clipboard now: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        host.click("Keyboard");
        System.out.println("keyboard visible: " + shadowOf(input).isSoftInputVisible());
        host.click("Hide");
        System.out.println("keyboard visible: " + shadowOf(input).isSoftInputVisible());
        long start = System.nanoTime();
        host.click("Wait");
        System.out.println("wait took " + (System.nanoTime() - start) / 1000000 + " ms");
    }
}
