package com.lanrino.ioioscript;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import static org.robolectric.Shadows.shadowOf;

/** The user copies text in another app, then presses Paste, Copy, Keyboard, Hide and Wait in this one. */
public class InputHost implements ScriptHost.Action {
    /** Whether the soft keyboard showed after Keyboard, and after Hide. */
    public boolean shown, shownAfterHide;

    @Override
    public void act(ScriptHost host) {
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        InputMethodManager input = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "copied elsewhere"));
        host.click("Paste").click("Copy").click("Keyboard");
        shown = shadowOf(input).isSoftInputVisible();
        host.click("Hide").click("Wait");
        shownAfterHide = shadowOf(input).isSoftInputVisible();
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText() + ", keyboard shown "
                + shown + ", then " + shownAfterHide);
    }
}
