/*
 * Runs a small script through ScriptHost and checks the screen, the toasts and the error log. APP
 * builds a layout with a text and a button whose click changes the text and shows a toast. The
 * third test injects errors into it and checks the script line numbers reported.
 */
package com.lanrino.ioioscript;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A script runs in the launcher activity, its callbacks run, its errors are reported. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String APP = "function OnStart() {\n"
            + "    var lay = app.createLayout('linear', 'VCenter,FillXY');\n"
            + "    txt = app.createTextView('Hello', 0.8, 0.1, '');\n"
            + "    lay.addView(txt);\n"
            + "    var btn = app.createButton('Press', 0.4, 0.1, '');\n"
            + "    btn.setClickScript(function () { txt.setText('Pressed'); app.showToast('Hi there', 'short'); });\n"
            + "    lay.addView(btn);\n"
            + "    app.addToDrawer(lay, '');\n"
            + "}\n";

    @Test
    public void scriptPutsItsLayoutOnTheScreen() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // Both views must be in mainLayout after addToDrawer.
        assertNotNull(ScriptHost.find(host.activity.mainLayout, "Hello"));
        assertNotNull(ScriptHost.find(host.activity.mainLayout, "Press"));
    }

    @Test
    public void clickRunsTheScriptCallback() throws Exception {
        // click() returns the host, so the result can be checked directly.
        ScriptHost host = ScriptHost.start(APP).click("Press");
        assertNotNull(ScriptHost.find(host.activity.mainLayout, "Pressed"));
        assertEquals(Arrays.asList("Hi there"), host.toasts());
    }

    @Test
    public void scriptErrorsAreReportedWithTheirLineAndTheAppGoesOn() throws Exception {
        ScriptHost host = ScriptHost.start(APP.replace("app.addToDrawer(lay, '');",
                "app.addToDrawer(lay, '');\n    app.noSuchMethod();")
                .replace("app.showToast('Hi there', 'short');", "app.showToast('Hi there', 'short'); throw new Error('boom');"));
        assertTrue(String.join("\n", ScriptHost.logs()),
                ScriptHost.logs().stream().anyMatch(l -> l.contains("Script Error") && l.contains("noSuchMethod")
                        && l.contains("Line 9")));
        // The layout still works after the error, and the toast shows before the throw.
        host.click("Press");
        assertEquals(Arrays.asList("Hi there"), host.toasts());
        assertTrue(ScriptHost.logs().stream().anyMatch(l -> l.contains("boom") && l.contains("Line 6")));
    }
}
