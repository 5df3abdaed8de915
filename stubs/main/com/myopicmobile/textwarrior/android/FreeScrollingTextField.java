/*
 * Stand-in for com.myopicmobile.textwarrior.android.FreeScrollingTextField, the code-editor view of
 * the TextWarrior library in the modified build that CodeEditIF uses (no registry serves it). A small
 * working editor: it holds, edits, highlights and draws text with a caret and a selection, and has
 * the members CodeEditIF calls.
 */
package com.myopicmobile.textwarrior.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.EditorColors;
import unnamed.LightEditorColors;
import unnamed.StandardNavigation;
import unnamed.SyntaxSelector;
import unnamed.TextDocument;

/** A scrolling code editor: text with syntax colours, a caret and a selection. */
public abstract class FreeScrollingTextField extends View {
    /** The document. */
    public TextDocument document = new TextDocument();
    /** The controller: the selection flag and the editing operations. */
    public final Controller controller = new Controller();
    /** The number of lines. */
    public int lineCount = 1;
    /** The soft keyboard is disabled: a tap does not show it. */
    public boolean keyboardDisabled;
    /** The name of the script callback that sendCallback feeds. */
    public String sourceName;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint();
    private EditorColors colors = new LightEditorColors();
    private StandardNavigation navigation;
    /** The text as last laid out, its token spans and the start offset of each screen row. */
    private char[] chars = new char[0];
    private List<int[]> spans = new ArrayList<int[]>();
    private int[] rows = {0};
    private float contentWidth;
    private int caret;
    private int anchor;
    private int selStart;
    private int selEnd;
    private boolean edited;
    private boolean wordWrap;
    private boolean autoIndent;
    private boolean highlightRow;
    private int tabSpaces = 4;
    private final char[] one = new char[1];

    public FreeScrollingTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTypeface(Typeface.MONOSPACE);
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        paint.setTextSize(size);
        navigation = new StandardNavigation(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        controller.determineSpans();
    }

    /** Called when focus leaves the editor and after its text is changed through paste(text) or controller.replaceText(...). */
    public abstract void onBlur();

    /** Called when the editor gains focus. */
    public abstract void onFocus();

    /** Hands data to the script callback named sourceName; after each typed edit the editor sends the caret offset. */
    public abstract void sendCallback(String data);

    /** The editing operations and the selection flag. */
    public class Controller {
        /** Text is selected. */
        public boolean selectionMode;

        /** Copies the selection to the clipboard. */
        public void copy(ClipboardManager clipboard) {
            if (selectionMode) {
                clipboard.setText(getSelectedText());
            }
        }

        /** Replaces len characters at from with text, then selects it (select) or puts the caret after it. */
        public void replaceText(int from, int len, String text, boolean select) {
            edit(from, len, text);
            if (select) {
                setSelectionRange(from, text.length());
            }
            onBlur();
        }

        /** Moves the caret to offset, leaving selection mode. */
        public void moveCaret(int offset) {
            selectionMode = false;
            caret = Math.max(0, Math.min(offset, document.docLength() - 1));
            showCaret();
        }

        /** Deletes the selected text. */
        public void selectionDelete() {
            if (selectionMode) {
                edit(selStart, selEnd - selStart, "");
            }
        }

        /** Takes in the document's text again: counts its lines, colours it and lays it out. */
        public void determineSpans() {
            String text = document.toString();
            chars = text.toCharArray();
            spans = SyntaxSelector.tokenize(text);
            lineCount = 1;
            for (char c : chars) {
                if (c == '\n') {
                    lineCount++;
                }
            }
            layoutRows();
            invalidate();
        }
    }

    /** Inserts text at the caret in place of any selection. */
    public void paste(String text) {
        replaceSelection(text);
        onBlur();
    }

    /** Clears all text. */
    public void clearAllText() {
        controller.selectionMode = false;
        document.replace(0, document.docLength() - 1, "");
        caret = 0;
        controller.determineSpans();
        scrollTo(0, 0);
    }

    /** Enters (true) or leaves (false) selection mode; a new selection starts empty at the caret. */
    public void selectText(boolean select) {
        controller.selectionMode = select;
        anchor = caret;
        selStart = caret;
        selEnd = caret;
        invalidate();
    }

    /** The document. */
    public TextDocument getDocument() {
        return document;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public int getCaretPosition() {
        return caret;
    }

    public int getSelectionStart() {
        return controller.selectionMode ? selStart : caret;
    }

    public int getSelectionEnd() {
        return controller.selectionMode ? selEnd : caret;
    }

    public String getSelectedText() {
        return controller.selectionMode ? new String(document.subSequence(selStart, selEnd - selStart)) : "";
    }

    /** Selects length characters from start; the caret goes to the end of the selection. */
    public void setSelectionRange(int start, int length) {
        controller.selectionMode = true;
        anchor = start;
        selStart = start;
        selEnd = start + length;
        caret = selEnd;
        showCaret();
    }

    public void setHighlightCurrentRow(boolean highlight) {
        highlightRow = highlight;
        invalidate();
    }

    public void setColorScheme(EditorColors colors) {
        this.colors = colors;
        invalidate();
    }

    public void setNavigationMethod(StandardNavigation navigation) {
        this.navigation = navigation;
        invalidate();
    }

    public void setWordWrap(boolean wrap) {
        wordWrap = wrap;
        layoutRows();
        invalidate();
    }

    /** With auto-indent a new line starts with the white space of the line before. */
    public void setAutoIndent(boolean indent) {
        autoIndent = indent;
    }

    /** The width of a tab, in spaces. */
    public void setTabSpaces(int spaces) {
        tabSpaces = spaces;
        layoutRows();
        invalidate();
    }

    /** The text size in a TypedValue.COMPLEX_UNIT_* unit. */
    public void setFontSize(int unit, float size) {
        paint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
        layoutRows();
        invalidate();
    }

    /** The text offset nearest to a point of the content (view coordinates plus the scroll). */
    public int offsetAt(float px, float py) {
        int row = Math.max(0, Math.min(rows.length - 1, (int) ((py - getPaddingTop()) / paint.getFontSpacing())));
        float x = 0;
        int end = rowEnd(row);
        for (int i = rows[row]; i < end; i++) {
            float next = advance(x, chars[i]);
            if (px - getPaddingLeft() < (x + next) / 2) {
                return i;
            }
            x = next;
        }
        return end;
    }

    // Editing

    private void edit(int from, int len, String text) {
        document.replace(from, len, text);
        controller.selectionMode = false;
        caret = from + text.length();
        edited = true;
        controller.determineSpans();
        showCaret();
    }

    private void replaceSelection(String text) {
        if (controller.selectionMode) {
            edit(selStart, selEnd - selStart, text);
        } else {
            edit(caret, 0, text);
        }
    }

    /** A typed edit: it is reported to the source callback. */
    private void typed(int from, int len, String text) {
        edit(from, len, text);
        if (sourceName != null) {
            sendCallback(String.valueOf(caret));
        }
    }

    private void type(String text) {
        int from = controller.selectionMode ? selStart : caret;
        if (autoIndent && text.equals("\n")) {
            int i = from;
            while (i > 0 && chars[i - 1] != '\n') {
                i--;
            }
            int lineStart = i;
            while (i < from && (chars[i] == ' ' || chars[i] == '\t')) {
                i++;
            }
            text += new String(chars, lineStart, i - lineStart);
        }
        typed(from, controller.selectionMode ? selEnd - selStart : 0, text);
    }

    private void deleteAround(int before, int after) {
        if (controller.selectionMode) {
            typed(selStart, selEnd - selStart, "");
        } else {
            int from = Math.max(0, caret - before);
            int to = Math.min(document.docLength() - 1, caret + after);
            if (to > from) {
                typed(from, to - from, "");
            }
        }
    }

    /** Moves the caret by key; in selection mode the selection runs from its anchor to the caret. */
    private void moveCaret(int offset) {
        if (controller.selectionMode) {
            caret = Math.max(0, Math.min(offset, document.docLength() - 1));
            selStart = Math.min(anchor, caret);
            selEnd = Math.max(anchor, caret);
            showCaret();
        } else {
            controller.moveCaret(offset);
        }
    }

    private void undoRedo(boolean undo) {
        int offset = undo ? document.history.undo(document) : document.history.redo(document);
        if (offset >= 0) {
            controller.selectionMode = false;
            caret = offset;
            edited = true;
            controller.determineSpans();
            showCaret();
        }
    }

    // Layout

    /** The x position after c when it starts at x; a tab goes to the next tab stop. */
    private float advance(float x, char c) {
        if (c == '\t') {
            float tab = tabSpaces * paint.measureText(" ");
            return ((int) (x / tab) + 1) * tab;
        }
        one[0] = c;
        return x + paint.measureText(one, 0, 1);
    }

    /** Splits the text into screen rows: one per line, or more where word wrap breaks a long line. */
    private void layoutRows() {
        List<Integer> starts = new ArrayList<Integer>();
        starts.add(0);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        contentWidth = 0;
        float x = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                starts.add(i + 1);
                x = 0;
                continue;
            }
            float next = advance(x, chars[i]);
            if (wordWrap && width > 0 && next > width && x > 0) {
                starts.add(i);
                next = advance(0, chars[i]);
            }
            x = next;
            contentWidth = Math.max(contentWidth, x);
        }
        rows = new int[starts.size()];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = starts.get(r);
        }
    }

    private int rowOf(int offset) {
        int row = 0;
        while (row + 1 < rows.length && rows[row + 1] <= offset) {
            row++;
        }
        return row;
    }

    /** The end of a row's text, before its line break. */
    private int rowEnd(int row) {
        if (row + 1 >= rows.length) {
            return chars.length;
        }
        int end = rows[row + 1];
        return end > 0 && chars[end - 1] == '\n' ? end - 1 : end;
    }

    private float xOf(int offset) {
        int row = rowOf(offset);
        float x = 0;
        for (int i = rows[row]; i < Math.min(offset, chars.length); i++) {
            x = advance(x, chars[i]);
        }
        return getPaddingLeft() + x;
    }

    private float rowTop(int row) {
        return getPaddingTop() + row * paint.getFontSpacing();
    }

    /** Scrolls so that the caret is in view, and redraws. */
    private void showCaret() {
        float cx = xOf(caret);
        float top = rowTop(rowOf(caret));
        float bottom = top + paint.getFontSpacing();
        int sx = getScrollX();
        int sy = getScrollY();
        if (cx < sx) {
            sx = (int) cx;
        } else if (cx > sx + getWidth()) {
            sx = (int) cx - getWidth();
        }
        if (top < sy) {
            sy = (int) top;
        } else if (bottom > sy + getHeight()) {
            sy = (int) bottom - getHeight();
        }
        scrollTo(sx, sy);
        invalidate();
    }

    /** Scrolling stays within the text; a view that is not laid out yet does not scroll. */
    @Override
    public void scrollTo(int x, int y) {
        if (getWidth() == 0) {
            return;
        }
        int maxX = (int) contentWidth + getPaddingLeft() + getPaddingRight() - getWidth();
        int maxY = (int) (rows.length * paint.getFontSpacing()) + getPaddingTop() + getPaddingBottom() - getHeight();
        super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutRows();
    }

    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(colors.background);
        float lineHeight = paint.getFontSpacing();
        int first = Math.max(0, (int) ((getScrollY() - getPaddingTop()) / lineHeight));
        int last = Math.min(rows.length - 1, (int) ((getScrollY() + getHeight()) / lineHeight) + 1);
        int caretRow = rowOf(caret);
        int span = 0;
        for (int row = first; row <= last; row++) {
            float top = rowTop(row);
            int start = rows[row];
            int end = rowEnd(row);
            if (highlightRow && row == caretRow) {
                fill.setColor(colors.rowHighlight);
                canvas.drawRect(getScrollX(), top, getScrollX() + getWidth(), top + lineHeight, fill);
            }
            if (controller.selectionMode && selEnd > start && selStart <= end) {
                fill.setColor(colors.selection);
                float left = xOf(Math.max(selStart, start));
                canvas.drawRect(left, top, xOf(Math.min(selEnd, end)), top + lineHeight, fill);
            }
            while (span + 1 < spans.size() && spans.get(span + 1)[0] <= start) {
                span++;
            }
            float x = 0;
            int i = start;
            while (i < end) {
                if (chars[i] == '\t') {
                    x = advance(x, '\t');
                    i++;
                    continue;
                }
                while (span + 1 < spans.size() && spans.get(span + 1)[0] <= i) {
                    span++;
                }
                int limit = span + 1 < spans.size() ? Math.min(end, spans.get(span + 1)[0]) : end;
                int j = i;
                while (j < limit && chars[j] != '\t') {
                    j++;
                }
                paint.setColor(colors.tokenColor(spans.get(span)[1]));
                canvas.drawText(chars, i, j - i, getPaddingLeft() + x, top - paint.ascent(), paint);
                x += paint.measureText(chars, i, j - i);
                i = j;
            }
        }
        navigation.drawCaret(canvas, new RectF(xOf(caret), rowTop(caretRow), xOf(caret), rowTop(caretRow) + lineHeight),
                colors.caret);
    }

    // Input

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return navigation.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previous) {
        super.onFocusChanged(gained, direction, previous);
        if (gained) {
            onFocus();
        } else {
            onBlur();
        }
    }

    /** Shows (true) or hides (false) the soft keyboard. */
    public void showIME(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            requestFocus();
            imm.showSoftInput(this, 0);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                type(text.toString());
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int before, int after) {
                deleteAround(before, after);
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.isCtrlPressed() && (keyCode == KeyEvent.KEYCODE_Z || keyCode == KeyEvent.KEYCODE_Y)) {
            undoRedo(keyCode == KeyEvent.KEYCODE_Z);
            return true;
        }
        float lineHeight = paint.getFontSpacing();
        float caretY = rowTop(rowOf(caret)) + lineHeight / 2;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                deleteAround(1, 0);
                return true;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                deleteAround(0, 1);
                return true;
            case KeyEvent.KEYCODE_ENTER:
                type("\n");
                return true;
            case KeyEvent.KEYCODE_TAB:
                type("\t");
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveCaret(caret - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveCaret(caret + 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                moveCaret(rowOf(caret) == 0 ? 0 : offsetAt(xOf(caret), caretY - lineHeight));
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveCaret(rowOf(caret) == rows.length - 1 ? chars.length : offsetAt(xOf(caret), caretY + lineHeight));
                return true;
            default:
                int c = event.getUnicodeChar();
                if (c > 0) {
                    type(String.valueOf((char) c));
                    return true;
                }
                return super.onKeyDown(keyCode, event);
        }
    }
}
