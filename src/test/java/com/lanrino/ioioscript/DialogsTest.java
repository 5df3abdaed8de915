/*
 * Robolectric tests that run a script through ScriptHost and check what the user would see. Each
 * test wraps script code into OnStart with start, then clicks buttons or sends back,
 * outside-touch, tap or swipe actions and lets the looper run. It then checks the latest dialog,
 * toast, drawer, window or debug console through Robolectric shadows, the activity's fields and
 * the collected log. js reads values back from the page as JSON. Some state outlives a single call
 * and must be reset or read in order: static IOIOScript fields such as blockTouches, ChromeClient
 * flags and the ScriptHost log.
 */
package com.lanrino.ioioscript;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alerts, dialogs, progress, toasts, list dialogs, drawers, the debug panel, title and menu. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /** Starts a script whose OnStart puts the layout lay on the screen, then runs body. */
    static ScriptHost start(String body, String more) throws Exception {
        // The body goes inside OnStart, so its var names are local to it, while more goes after
        // the closing brace and can define top-level handlers such as OnMenu. btn is global: it
        // adds to the given layout a button sized 0.3 by 0.06 whose click runs fn.
        return ScriptHost.start("function OnStart() {\n var lay = app.createLayout('linear', 'VCenter,FillXY');\n"
                + " app.addToDrawer(lay, '');\n" + body + "\n}\n" + more
                + "function btn(lay, name, fn) { var b = app.createButton(name, 0.3, 0.06, ''); b.setClickScript(fn);"
                + " lay.addView(b); }\n");
    }

    /** Runs JavaScript in the app's page; returns its value as JSON. */
    static String js(ScriptHost host, String code) {
        // A one-element array lets the lambda store the callback's value, since a lambda cannot
        // assign a local variable.
        String[] value = new String[1];
        host.activity.webView.evaluateJavascript(code, v -> value[0] = v);
        // Running the looper gives the evaluation time to deliver its callback; if it has not
        // arrived by then, null is returned. String results come JSON-quoted, e.g. "\"Closed
        // Open\"".
        host.run(100);
        return value[0];
    }

    static String log() {
        return String.join("\n", ScriptHost.logs());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String texts(Dialog dialog) {
        return ScriptHost.tree(dialog.getWindow().getDecorView());
    }

    /** The latest dialog is showing with all the texts. */
    static boolean shows(String... texts) {
        // Starting from isShowing makes a hidden dialog fail even when its texts are still in the
        // view tree.
        boolean all = dialog().isShowing();
        for (String text : texts) {
            // Wrapping each text in double quotes makes it match only where the tree output quotes
            // it as a whole text, not inside a longer one.
            all &= texts(dialog()).contains('"' + text + '"');
        }
        return all;
    }

    @Test
    public void alertsShowTheirMessageAndTitle() throws Exception {
        // 'ShowNow' shows the first alert at once, while the second, created with no options,
        // stays hidden until the Show button calls show().
        ScriptHost host = start("app.createAlert('Hello now', 'Greeting', 'ShowNow');\n"
                + "var later = app.createAlert('Later message', '', '');\n"
                + "btn(lay, 'Show', function () { later.show(); });", "");
        assertTrue(shows("Hello now", "Greeting"));
        host.click("OK");
        assertFalse(dialog().isShowing());
        host.click("Show");
        assertTrue(shows("Later message"));
    }

    /**
     * OPTIONS is replaced by each test with a JavaScript string literal. dlg is assigned without
     * var, so it stays global and js() can reach it after OnStart returns.
     */
    static final String DIALOG = "dlg = app.createDialog('My Dialog', OPTIONS);\n"
            + "var inner = app.createLayout('linear', '');\n"
            + "btn(inner, 'Hide', function () { dlg.hideDialog(); });\n"
            + "btn(inner, 'Close', function () { dlg.close(); });\n"
            + "dlg.addContent(inner);\n"
            + "dlg.setBackEventName(function () { console.log('back'); });\n"
            + "dlg.setCancelEventName(function (byBack) { console.log('cancel ' + byBack); });\n"
            + "btn(lay, 'Open', function () { dlg.show(); });\n"
            + "dlg.show();";

    @Test
    public void dialogShowsItsLayoutHidesClosesAndGoesOnBack() throws Exception {
        ScriptHost host = start(DIALOG.replace("OPTIONS", "''"), "");
        Dialog dialog = dialog();
        assertTrue(shows("My Dialog", "Hide"));
        host.click("Hide");
        assertFalse(dialog.isShowing());
        // click returns the host, so Open and then Close run in order on the reopened dialog.
        host.click("Open").click("Close");
        assertFalse(dialog.isShowing());
        host.click("Open");
        // The looper run after the back press lets the back and cancel callbacks reach the
        // console; a back press on a cancellable dialog logs both, with byBack true.
        new BackHost().act(host);
        host.run(200);
        assertFalse(dialog.isShowing());
        assertTrue(log(), log().contains("Console: back\n") && log().contains("Console: cancel true"));
    }

    @Test
    public void noCancelDialogStaysOnBackAndModalBlocksTouchesUntilClosed() throws Exception {
        // With 'Modal', the static blockTouches flag is already set once the dialog shows, and it
        // is cleared only when the dialog is closed.
        ScriptHost host = start(DIALOG.replace("OPTIONS", "'NoCancel,Modal'"), "");
        assertTrue(IOIOScript.blockTouches);
        new BackHost().act(host);
        host.run(200);
        assertTrue(dialog().isShowing());
        // 'NoCancel' keeps the dialog open on back: only the back handler runs, and no cancel line
        // is logged.
        assertTrue(log().contains("Console: back") && !log().contains("cancel"));
        host.click("Close");
        assertFalse(IOIOScript.blockTouches);
    }

    @Test
    public void dialogSettingsReachItsWindowAndATouchOutsideCancels() throws Exception {
        // setSize takes fractions of the display, so 0.5 and 0.25 on a 1080 by 1920 display give a
        // window of 540 by 480.
        ScriptHost host = start(DIALOG.replace("OPTIONS", "'AutoCancel'") + "\n"
                + "dlg.setSize(0.5, 0.25, '');\n"
                + "dlg.setTitleAndGravity('New title', 'Right');\n"
                + "dlg.setBackgroundColor(0xff2040a0, 0);\n"
                + "dlg.setDimAmount(0.3, '');\n"
                + "btn(lay, 'Bounds', function () { dlg.setBounds(10, 20, 200, 150, 'px'); });", "");
        WindowManager.LayoutParams window = dialog().getWindow().getAttributes();
        assertEquals(IOIOScript.displayWidth / 2, window.width);
        assertEquals(IOIOScript.displayHeight / 4, window.height);
        assertEquals(0.3f, window.dimAmount, 0.001f);
        assertNotNull(ScriptHost.find(dialog().getWindow().getDecorView(), "New title"));
        GradientDrawable back = (GradientDrawable) shadowOf(dialog().getWindow()).getBackgroundDrawable();
        assertEquals(0xff2040a0, back.getColor().getDefaultColor());
        // The title height comes back as a fraction of the display height: a 48 px title on a 1920
        // px display gives 0.025.
        assertEquals(48f / IOIOScript.displayHeight, Float.parseFloat(js(host, "dlg.getTitleHeight()")), 0.001f);
        host.click("Bounds");
        window = dialog().getWindow().getAttributes();
        // Bounds in 'px' become the window's x, y, width and height as given, with gravity pinned
        // to left and top so that x and y count from that corner.
        assertEquals(Arrays.asList(10, 20, 200, 150, Gravity.LEFT | Gravity.TOP),
                Arrays.asList(window.x, window.y, window.width, window.height, window.gravity));
        // With 'AutoCancel', a touch outside the window cancels the dialog, and the cancel handler
        // gets false because no back press caused it.
        new OutsideHost().act(host);
        host.run(200);
        assertFalse(dialog().isShowing());
        assertTrue(log().contains("Console: cancel false"));
        // A second script is started without reassigning host; dialog() still picks up its window,
        // because it always returns the latest dialog. 'System' makes an overlay window that still
        // takes touches.
        start(DIALOG.replace("OPTIONS", "'System'"), "");
        window = dialog().getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY + " 0", window.type + " "
                + (window.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
    }

    @Test
    public void modalProgressBlocksTouchesUntilClosedAndNonModalDoesNot() throws Exception {
        // The first progress has no options and is modal; the timer closes it after 1000 ms. The
        // Count button logs each tap it receives and then shows a 'NonModal' progress.
        ScriptHost host = start("var n = 0;\n"
                + "btn(lay, 'Count', function () { console.log('count ' + (++n)); app.showProgress('', 'NonModal'); });\n"
                + "app.showProgress('Please wait', '');\n"
                + "setTimeout(function () { app.closeDialog(); }, 1000);", "");
        assertTrue(shows("Please wait"));
        View count = ScriptHost.find(host.activity.mainLayout, "Count");
        // While the modal progress is up, the tap never reaches Count, so 'count 1' is not logged.
        TapHost.tap(host, count);
        assertFalse(log().contains("count 1"));
        host.run(1000);
        assertFalse(dialog().isShowing());
        // This tap reaches Count and opens a non-modal progress, and the next tap still gets
        // through, which brings the count to 2.
        TapHost.tap(host, count);
        assertTrue(dialog().isShowing());
        TapHost.tap(host, count);
        assertTrue(log().contains("count 2"));
    }

    @Test
    public void loadingDialogShowsItsProgressUntilDismissed() throws Exception {
        // showLoading starts at 0 and setProgress moves it to 40. The dialog stays determinate, so
        // that value is what it shows.
        ScriptHost host = start("app.showLoading('Loading files', 0, '');\n"
                + "app.setProgress(40, '');\n"
                + "setTimeout(function () { app.dismissProgress(); }, 1000);", "");
        ProgressDialog dialog = (ProgressDialog) dialog();
        assertTrue(shows("Loading files"));
        assertEquals(40, dialog.getProgress());
        assertFalse(dialog.isIndeterminate());
        host.run(1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void toastsAreShortOrLongAndOneWithinTenMillisecondsOfTheLastIsDropped() throws Exception {
        ScriptHost host = start("app.showToast('Short one', 'short');\n"
                + "btn(lay, 'Long', function () { app.showToast('Long one', 'Long'); });", "");
        // Duration names are matched without regard to case: 'short' gives LENGTH_SHORT and 'Long'
        // gives LENGTH_LONG.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        host.click("Long");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Setting the last toast time to now and calling the API directly from Java puts the next
        // toast within 10 ms of the previous one, so it is dropped.
        host.activity.api.lastToastTime = System.currentTimeMillis();
        host.activity.api.showToast("Too soon", "short");
        assertEquals(Arrays.asList("Short one", "Long one"), host.toasts());
    }

    @Test
    public void listDialogsShowTitleAndItemsAndReportTheChoice() throws Exception {
        // The list comes from a comma-separated string, and setOnSelect receives the item text and
        // its zero-based index. The second dialog lists the app folder once Data has been created.
        ScriptHost host = start("var list = app.createFileHandle('Fruit', 'Apple,Banana,Cherry', 'ShowNow');\n"
                + "list.setOnSelect(function (item, index) { console.log('chose ' + item + ' at ' + index); });\n"
                + "var files = app.createFileWatcher('Pick a file', '');\n"
                + "btn(lay, 'Files', function () { app.createDirectory('Data'); files.show(); });", "");
        assertTrue(shows("Fruit", "Apple", "Cherry"));
        // Banana is the second item, so the handler logs index 1.
        host.click("Banana");
        assertTrue(log().contains("Console: chose Banana at 1"));
        host.click("Files");
        assertTrue(texts(dialog()), shows("Pick a file", "App.js", "Data"));
    }

    /**
     * The left drawer gets a width of 0.6 and an edge of 0.1, both as fractions of the screen
     * width; the right drawer is given -1 and 0.
     */
    static final String DRAWERS = "var left = app.createLayout('linear', '');\n"
            + "left.addView(app.createTextView('Left menu', 0.5, 0.1, ''));\n"
            + "app.animateDrawer(left, 'Left', 0.6, 0.1);\n"
            + "var right = app.createLayout('linear', '');\n"
            + "right.addView(app.createTextView('Right menu', 0.5, 0.1, ''));\n"
            + "app.animateDrawer(right, 'Right', -1, 0);\n";

    @Test
    public void drawersGetTheirLayoutsOpenCloseAndTellTheirState() throws Exception {
        // extra is global so that js() can hide it later. The edge size of 40 with false lands on
        // the right drawer's dragger, while the left one keeps its 0.1 fraction.
        ScriptHost host = start(DRAWERS + "extra = app.createLayout('linear', '');\n"
                + "extra.addView(app.createTextView('Extra', 0.5, 0.1, ''));\n"
                + "app.showDrawerContent(extra);\n"
                + "app.setDrawerEdgeSize(40, false);", "");
        IOIOScript activity = host.activity;
        assertNotNull(ScriptHost.find(activity.leftDrawer, "Left menu"));
        assertNotNull(ScriptHost.find(activity.rightDrawer, "Right menu"));
        // Casting to int cuts off the fraction: a 1080 px screen gives 648 px for the drawer and
        // 108 px for the left edge.
        assertEquals((int) (0.6f * IOIOScript.screenWidth), activity.leftDrawer.getWidth());
        assertEquals((int) (0.1f * IOIOScript.screenWidth), dragger(activity, "mLeftDragger").getEdgeSize());
        assertEquals(40, dragger(activity, "mRightDragger").getEdgeSize());
        assertNotNull(ScriptHost.find(activity.mainLayout, "Extra"));
        js(host, "app.hideDrawerContent(extra); app.openDrawer('Right')");
        // The looper run lets the drawer animation finish before its state is read. Side names are
        // matched without regard to case, as 'left' and 'RIGHT' show.
        host.run(1000);
        assertNull(ScriptHost.find(activity.mainLayout, "Extra"));
        assertEquals("\"Closed Open\"", js(host, "app.getDrawerState('left') + ' ' + app.getDrawerState('RIGHT')"));
        js(host, "app.closeDrawer('Right'); app.openDrawer('Left')");
        host.run(1000);
        assertEquals("\"Open Closed\"", js(host, "app.getDrawerState('left') + ' ' + app.getDrawerState('right')"));
    }

    static ViewDragHelper dragger(IOIOScript activity, String field) {
        // Reads DrawerLayout's private dragger fields by reflection, because the drawer layout has
        // no public getter for edge sizes.
        return ReflectionHelpers.getField(activity.drawerLayout, field);
    }

    @Test
    public void lockedDrawerIgnoresSwipesAndAHiddenOneLosesItsLayout() throws Exception {
        ScriptHost host = start(DRAWERS, "");
        DrawerLayout drawers = host.activity.drawerLayout;
        // An unlocked right drawer opens on a swipe.
        SwipeHost.swipe(host, true);
        assertTrue(drawers.isDrawerOpen(host.activity.rightDrawer));
        // After setDrawerLock('right') and a second of animation, the right drawer is shut and a
        // swipe no longer shows it; lockDrawer('right') lets the swipe open it again.
        js(host, "app.setDrawerLock('right')");
        host.run(1000);
        SwipeHost.swipe(host, true);
        assertFalse(drawers.isDrawerVisible(host.activity.rightDrawer));
        js(host, "app.lockDrawer('right')");
        SwipeHost.swipe(host, true);
        assertTrue(drawers.isDrawerOpen(host.activity.rightDrawer));
        // setDrawerVisibility('left') empties the left drawer and locks it closed.
        js(host, "app.setDrawerVisibility('left')");
        assertEquals(0, host.activity.leftDrawer.getChildCount());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(host.activity.leftDrawer));
    }

    @Test
    public void debugPanelShowsLogLinesAndTheDebugCallbackGetsThem() throws Exception {
        // The debug callback is set through the client object and receives each line as text;
        // every call replaces got's text, so only the last line stays visible.
        ScriptHost host = start("got = app.createTextView('', 0.9, 0.1, ''); lay.addView(got);\n"
                + "app._get('client')._set('debugCallback', function (line) { got.setText('got ' + line); });\n"
                + "app.showDebugPanel(true, '');\n"
                + "app.debugLog(['app.open(', 'a.txt'], false);\n"
                + "app.errorLog(['Error: disk full'], true, false);\n"
                + "app.logMessage(['plain line'], false, true, 0, true);\n"
                + "app.sendDebugLog('Title', 'sent message');", "");
        IOIOScript.DebugConsole console = host.activity.debugConsole;
        String text = console.getText().toString();
        // debugLog joins the parts with spaces and ends them with ' )', so ['app.open(', 'a.txt']
        // becomes 'app.open( a.txt )'.
        assertEquals("app.open( a.txt )\nError: disk full\nplain line", text);
        Spanned spans = (Spanned) console.getText();
        // Only the first colour span is taken; the error line is expected to be the only coloured
        // text.
        ForegroundColorSpan red = spans.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("Error: disk full", text.substring(spans.getSpanStart(red), spans.getSpanEnd(red)));
        assertNotNull(ScriptHost.find(host.activity.mainLayout, "got plain line"));
        assertTrue(log().contains("Nxt: Title: sent message"));
        // While paused, lines still reach the callback but no longer reach the console.
        js(host, "app.setDebugPaused(true); app.debugLog(['paused line'], false)");
        assertFalse(console.getText().toString().contains("paused"));
        assertNotNull(ScriptHost.find(host.activity.mainLayout, "got paused line )"));
        // The 'Clear' option empties the console.
        js(host, "app.showDebugPanel(true, 'Clear')");
        assertEquals("", console.getText().toString());
        assertEquals("false", js(host, "app.showDebugPanel(false, ''); app.isBannerVisible()"));
    }

    @Test
    public void titleAndOptionsMenuReachTheScript() throws Exception {
        // The menu string splits on commas and drops surrounding spaces; the part after ':' is an
        // icon and is not part of the title. OnMenu is defined at top level through the second
        // argument.
        ScriptHost host = start("app.setTitle('My App');\napp.setScriptParams('Open:open.png,Save, Settings', '');",
                "function OnMenu(name) { console.log('menu ' + name); }\n");
        assertEquals("My App", host.activity.getTitle().toString());
        assertEquals(Arrays.asList("Open", "Save", "Settings"), MenuHost.choose(host, "Settings"));
        assertTrue(log().contains("Console: menu Settings"));
    }
}
