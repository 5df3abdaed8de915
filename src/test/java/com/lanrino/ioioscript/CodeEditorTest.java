/*
 * Tests that drive createCodeEditor from script text, through DialogsTest's start and js helpers,
 * and check the results as JSON text, as toasts, as the clipboard or as drawn pixels. editor finds
 * the native view so tests can hold its document lock, type into it, press keys or draw it.
 * Searches finish asynchronously, so find runs the host after each one. Holding the document's
 * lock keeps a replace unfinished long enough to see its popup.
 */
package com.lanrino.ioioscript;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.SyntaxSelector;

import static com.lanrino.ioioscript.DialogsTest.dialog;
import static com.lanrino.ioioscript.DialogsTest.js;
import static com.lanrino.ioioscript.DialogsTest.log;
import static com.lanrino.ioioscript.DialogsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The code editor (createCodeEditor) driven by a script, and the rules of its search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodeEditorTest {
    /** Starts a script with the code editor ed on the screen, then runs body. */
    static ScriptHost start(String body) throws Exception {
        // The body uses lay and runs after ed has been added to it.
        return DialogsTest.start("ed = app.createCodeEditor(0.9, 0.4, '');\nlay.addView(ed);\n" + body, "");
    }

    static CodeEditIF editor(ScriptHost host) {
        // Depth-first search of the main layout for the first code editor view.
        return BusyHost.editor(host.activity.mainLayout);
    }

    @Test
    public void contentIsSetReadClearedAndCounted() throws Exception {
        ScriptHost host = start("ed.setContent('a\\nbb\\nccc');");
        // js returns JSON text, so strings come back quoted with escaped newlines.
        assertEquals("\"a\\nbb\\nccc\"", js(host, "ed.getAllText()"));
        // getRowOf(n) gives the offset where row n starts: row 1 starts at 2, row 2 at 5, and row
        // 5 does not exist, giving -1.
        assertEquals("[3,2,5,-1,0]",
                js(host, "[ed.getLineCount(), ed.getRowOf(1), ed.getRowOf(2), ed.getRowOf(5), ed.getCaretOffset()]"));
        // Clearing leaves one empty line, not zero.
        assertEquals("[\"\",1]", js(host, "ed.clearText(); [ed.getAllText(), ed.getLineCount()]"));
    }

    @Test
    public void editsInsertReplacePasteCutAndCopyThroughTheClipboard() throws Exception {
        // Trace: "zero one two", then "zero 1 two" once 5..8 is replaced, then "zero 1 2" once
        // 7..10 is replaced. "zero" is copied and pasted at offset 8.
        ScriptHost host = start("ed.setContent('one two');\n"
                + "ed.insertAt('zero ', 0);\n"
                + "ed.replaceRange('1', 5, 8);\n"
                + "ed.selectRange(7, 10); ed.replaceSelection('2');\n"
                + "ed.selectRange(0, 4); ed.copy();\n"
                + "ed.gotoOffset(8); ed.pasteText();\n");
        assertEquals("\"zero 1 2zero\"", js(host, "ed.getAllText()"));
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("zero", clipboard.getText().toString());
        // Offsets 4..6 are " 1", which is cut into the clipboard.
        assertEquals("\"zero 2zero\"", js(host, "ed.selectRange(4, 6); ed.cut(); ed.getAllText()"));
        assertEquals(" 1", clipboard.getText().toString());
        // After the cut nothing is selected, so only a toast appears and the text stays as it was.
        js(host, "ed.replaceSelection('x')");
        assertEquals(Arrays.asList("No selected text to replace"), host.toasts());
        clipboard.clearPrimaryClip();
        // Pasting from an empty clipboard leaves the text unchanged.
        assertEquals("\"zero 2zero\"", js(host, "ed.pasteText(); ed.getAllText()"));
    }

    @Test
    public void caretAndSelectionMoveAndTellWhereTheyAre() throws Exception {
        ScriptHost host = start("ed.setContent('abc\\ndef\\nghi');");
        assertEquals("[5,false]", js(host, "ed.gotoOffset(5); [ed.getCaretOffset(), ed.isSelectingText()]"));
        assertEquals("[\"def\",4,7,7,true]", js(host, "ed.selectRange(4, 7); [ed.getSelection(),"
                + " ed.getSelectionStartOffset(), ed.getSelectionEndOffset(), ed.getCaretOffset(), ed.isSelectingText()]"));
        // A reversed range selects nothing and puts the caret at the first argument.
        assertEquals("[6,false]", js(host, "ed.selectRange(6, 2); [ed.getCaretOffset(), ed.isSelectingText()]"));
        // Row 2 starts at offset 8, after "abc\n" and "def\n".
        assertEquals("8", js(host, "ed.highlightRow(2); ed.getCaretOffset()"));
    }

    /**
     * Offsets: Alpha 0, beta 6, alphabet 11, BETA 20, alpha 25.
     */
    static final String TEXT = "ed.setContent('Alpha beta alphabet\\nBETA alpha');";

    /** Runs a find (after the script code before) and returns where the selection then starts. */
    static String find(ScriptHost host, String before, String args) {
        // The third and fourth arguments act as match case and whole word, and the second as the
        // direction.
        js(host, before + "ed.find(" + args + ")");
        // Lets the search finish and select its hit before the selection is read.
        host.run(200);
        return js(host, "ed.getSelectionStartOffset()");
    }

    @Test
    public void findSelectsTheHitAndReplaceAllCountsWhileAPopupShows() throws Exception {
        ScriptHost host = start(TEXT);
        CodeEditIF editor = editor(host);
        assertEquals("11", find(host, "", "'alpha', '', false, false"));
        assertEquals("[\"alpha\",true]", js(host, "[ed.getSelection(), ed.isSelectingText()]"));
        // Holding the document's monitor keeps the replace from finishing, so its "Replacing…"
        // popup can be seen; once the lock is released, 400 ms more lets it finish.
        synchronized (editor.getDocument()) {
            js(host, "ed.replaceAll('beta', 'GAMMA', false, true)");
            host.run(400);
            assertTrue(dialog().isShowing() && texts(dialog()).contains("Replacing…"));
        }
        host.run(400);
        assertFalse(dialog().isShowing());
        assertEquals("\"Alpha GAMMA alphabet\\nGAMMA alpha\"", js(host, "ed.getAllText()"));
        assertEquals(Arrays.asList("Replacements: 2"), host.toasts());
    }

    @Test
    public void searchMatchesCaseAndWholeWordsGoesBackwardsWrapsAndReportsNoHit() throws Exception {
        ScriptHost host = start(TEXT);
        // A hit at the caret itself is skipped: from offset 0 the search finds 11, then 25, and
        // then wraps back to 0.
        assertEquals("11", find(host, "", "'alpha', '', false, false"));
        assertEquals("25", find(host, "", "'alpha', '', false, false"));
        assertEquals("0", find(host, "", "'alpha', '', false, false"));
        assertEquals("11", find(host, "ed.gotoOffset(0);", "'alpha', '', true, false"));
        // With whole words on, "alphabet" no longer matches, so the hit is 25.
        assertEquals("25", find(host, "ed.gotoOffset(0);", "'alpha', '', true, true"));
        // The direction word is read without case; backwards from 25 the hit is BETA at 20, and
        // with case matched it is beta at 6.
        assertEquals("20", find(host, "ed.gotoOffset(25);", "'beta', 'Back', false, false"));
        assertEquals("6", find(host, "ed.gotoOffset(25);", "'beta', 'back', true, false"));
        // With no hit the selection stays at 6 and a single toast reports it.
        assertEquals("6", find(host, "", "'gamma', '', false, false"));
        assertEquals(Arrays.asList("No results found"), host.toasts());
    }

    @Test
    public void clearHistoryForgetsEarlierEditsAndApplyEditedFlagEntersSelectMode() throws Exception {
        ScriptHost host = start("ed.setContent('one'); ed.insertAt(' two', 3); ed.clearHistory();");
        CodeEditIF editor = editor(host);
        // Typed through the input connection after clearHistory. The first Ctrl+Z undoes "abc",
        // and the second finds nothing earlier to undo.
        editor.onCreateInputConnection(new EditorInfo()).commitText("abc", 1);
        for (int n = 0; n < 2; n++) {
            editor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0, KeyEvent.META_CTRL_ON));
        }
        assertEquals("\"one two\"", js(host, "ed.getAllText()"));
        assertEquals("[true,false]", js(host, "ed.applyEditedFlag(true); var on = ed.isSelectingText();"
                + " ed.applyEditedFlag(false); [on, ed.isSelectingText()]"));
    }

    @Test
    public void languageIsPickedByTheFileName() throws Exception {
        ScriptHost host = start("");
        // The extension picks the language regardless of case, as with Main.CS, and unknown names
        // give no keywords.
        String[][] cases = {{"main.c", "[]"}, {"main.cpp", "[namespace, class]"},
            {"Main.CS", "[namespace, foreach, class]"}, {"main.py", "[def, class]"}, {"notes.txt", "[]"},
            {"app.js", "[function, class]"}};
        for (String[] pick : cases) {
            js(host, "ed.setLanguageFromName('" + pick[0] + "')");
            String text = "def namespace foreach function class";
            List<String> keywords = new ArrayList<>();
            // tokenize is static, yet its result changes with each setLanguageFromName, so it
            // reads the language the editor last set.
            List<int[]> spans = SyntaxSelector.tokenize(text);
            for (int n = 0; n < spans.size(); n++) {
                if (spans.get(n)[1] == SyntaxSelector.KEYWORD) {
                    // A span is [start, kind] and runs to the next span's start, or to the end of
                    // the text.
                    keywords.add(text.substring(spans.get(n)[0], n + 1 < spans.size() ? spans.get(n + 1)[0] : text.length()));
                }
            }
            assertEquals(pick[0], pick[1], keywords.toString());
        }
    }

    static int pixel(CodeEditIF editor, int x, int y) {
        // Draws the whole editor into a new bitmap of its own size and reads one pixel.
        Bitmap bitmap = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        editor.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void colorThemeAndNavigationModeChangeTheLook() throws Exception {
        ScriptHost host = start("");
        CodeEditIF editor = editor(host);
        int corner = editor.getHeight() - 2;
        assertEquals(0xFFFFFFFF, pixel(editor, 2, corner));
        // In the default navigation mode a black handle is drawn at (2, 40); after Dark and
        // Standard it is background colour.
        assertEquals("yoyo handle", 0xFF000000, pixel(editor, 2, 40));
        js(host, "ed.setColorTheme('Dark'); ed.setNavigationMode('Standard')");
        assertEquals(0xFF1E1E1E, pixel(editor, 2, corner));
        assertEquals(0xFF1E1E1E, pixel(editor, 2, 40));
    }

    @Test
    public void fontSizeAndKeyboardFollowTheScript() throws Exception {
        ScriptHost host = start("ed.setContent('a\\nb\\nc\\nd\\ne');");
        CodeEditIF editor = editor(host);
        // Tapping at mid-width lands past the short line's text: offset 7 is the end of row 3 with
        // the default font.
        EditorHost.tap(host, editor, editor.getWidth() / 2f, 50);
        assertEquals(7, editor.getCaretOffset());
        assertTrue(EditorHost.keyboardShown(host));
        js(host, "ed.hideKeyboard(); ed.setFontSizeWithUnit(40, 'px'); ed.setKeyboardEnabled(false)");
        assertFalse(EditorHost.keyboardShown(host));
        EditorHost.tap(host, editor, editor.getWidth() / 2f, 50);
        // With 40 px text the same tap hits row 1, whose end is offset 3, and with the keyboard
        // disabled the tap no longer shows it.
        assertEquals(3, editor.getCaretOffset());
        assertFalse(EditorHost.keyboardShown(host));
        js(host, "ed.showKeyboard()");
        assertTrue(EditorHost.keyboardShown(host));
    }

    @Test
    public void focusBlurAndSourceNameCallbacksReachTheScript() throws Exception {
        ScriptHost host = start("ed.setContent('line 0\\nline 1\\n');\n"
                + "ed.setOnFocusScript(function () { console.log('focus'); });\n"
                + "ed.setOnBlurScript(function () { console.log('blur ' + JSON.stringify(ed.getAllText())); });\n"
                + "ed.setSourceName(function (caret) { console.log('typed, caret ' + caret); });\n"
                + "ed.insertAt('!', 0);");
        new EditorHost().act(host);
        String log = log();
        assertTrue(log, log.contains("Console: focus\n") && log.contains("Console: typed, caret 18")
                && log.contains("Console: blur \"!line 0\\nline 1\\nabc\""));
        // Blur must be logged exactly once.
        assertEquals(1, log.split("Console: blur").length - 1);
    }
}
