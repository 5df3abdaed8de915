package com.lanrino.ioioscript;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.widget.Toast;

import com.myopicmobile.textwarrior.android.FreeScrollingTextField;

import java.util.Locale;

import unnamed.CSharpSyntax;
import unnamed.CSyntax;
import unnamed.CppSyntax;
import unnamed.DarkEditorColors;
import unnamed.DefaultSyntax;
import unnamed.EditHistory;
import unnamed.EditorColors;
import unnamed.HistoryState;
import unnamed.JavaSyntax;
import unnamed.LightEditorColors;
import unnamed.ObjectiveCSyntax;
import unnamed.PhpSyntax;
import unnamed.PlainTextSyntax;
import unnamed.ProgressPopup;
import unnamed.PythonSyntax;
import unnamed.RubySyntax;
import unnamed.SearchTask;
import unnamed.StandardNavigation;
import unnamed.SyntaxLanguage;
import unnamed.SyntaxSelector;
import unnamed.TaskListener;
import unnamed.TextDocument;
import unnamed.YoyoNavigation;

/**
 * Script-facing code editor. Callbacks are script names, run through the owning IOIOScript with
 * scriptId.
 */
public class CodeEditIF extends FreeScrollingTextField implements IBase, TaskListener
{
	public Context context; 
	public IOIOScript script;
	public boolean programmaticEdit = false;
	public String scriptId;
	public String onFocusScript;
	public String onBlurScript;
	public SearchTask searchTask = null; 
	/** Construct a code editor view. **/
	public CodeEditIF( Context context, String srcName )
	{
		super( context, null );
		String srcNameLo = srcName.toLowerCase(Locale.ROOT);
		// The context must be an IOIOScript, or this cast throws.
		script = (IOIOScript)context;
		this.context = context;

		// A source name containing "nokeyboard", in any case, sets keyboardDisabled just as
		// setKeyboardEnabled(false) does.
		if( srcNameLo.indexOf( "nokeyboard" ) >-1 ) keyboardDisabled = true;

		this.setLanguageFromName( srcName );
		this.setNavigationMode( "Yoyo" );
		this.setWordWrap( false );
		this.setAutoIndent( true );
		this.setTabSpaces( 2 );
	}

	//Runs the blur callback unless the text is being changed programmatically.
	@Override
	public void onBlur() 
	{
		// Skipped while programmaticEdit is set, so edits made by insertAt, replaceRange or
		// setContent don't run the blur script. The layout event fires either way.
		if( onBlurScript!=null && !programmaticEdit ) script.callObject( scriptId, onBlurScript, "", 0 );

		IOIOScript.fireLayoutEvent( this, scriptId );
	}

	@Override
	public void onFocus()
	{
		if( onFocusScript!=null ) script.callObject( scriptId, onFocusScript, "", 0 );
	}

	//Calls the source name callback with the given data.
	@Override
	public void sendCallback( String data )
	{
		// sourceName is the name given to setSourceName.
		script.callObject( scriptId, sourceName, data, 0 );
	}

	public void applyEditedFlag(boolean edited)
	{
		selectText( edited );
	}

	//Reset the edit history and mark the text as unedited.
	public void clearHistory()
	{
		EditHistory history = getDocument().history;
		history.state = new HistoryState( history );
		setEdited( false );
	}

	//Add text anywhere.
	public void insertAt( String text, int pos )
	{
		// programmaticEdit is true only for this call, so onBlur() skips the blur script in the
		// meantime.
		programmaticEdit = true;
		controller.replaceText( pos, 0, text, false );
		programmaticEdit = false;
	}

	//Replaces the selected text with the replacement text.
	public void replaceSelection(String text)
	{
		// Same check as isSelectingText().
		if( controller.selectionMode)
			paste(text);
		else
			Toast.makeText(context, "No selected text to replace", Toast.LENGTH_SHORT).show();
	}

	//Replace all text and move the caret to the start.
	public void setContent( String text )
	{
		// Clears first, as clearText does, and ends at offset 0, as gotoOffset(0) does.
		clearAllText();
		programmaticEdit = true;
		paste( text );
		controller.moveCaret( 0 );
		programmaticEdit = false;
	}

	//Go to a given character offset.
	public void gotoOffset( int offset )
	{
		controller.moveCaret( offset );
	}

	//Replace the text in a given range.
	public void replaceRange( String text, int start, int end )
	{
		programmaticEdit = true;
		// The length is end-start, so start 5 and end 9 replace 4 characters. The flag keeps onBlur()
		// from running the blur script.
		controller.replaceText( start, end-start, text, false );
		programmaticEdit = false;
	}

	//Find and highlight a section of text.
	public void find(String text, String dir, boolean match, boolean words) {
		// Empty search text does nothing.
		if( text.length()>0 ) {
			int pos = 0;
			TextDocument doc;
			boolean isForward;
			// Any dir containing "back", in any case, searches backward. The search starts one
			// character from the selection start, or from the caret when nothing is selected:
			// caret 10 gives 9 backward and 11 forward.
			if( dir.toLowerCase(Locale.ROOT).contains("back") )
			{
				isForward = false;
				doc = getDocument();
				if( controller.selectionMode ) pos = getSelectionStart()-1;
				else pos = getCaretPosition()-1;
			}
			else {
				isForward = true;
				doc = getDocument();
				if( controller.selectionMode ) pos = getSelectionStart()+1;
				else pos = getCaretPosition()+1;
			}
			searchTask = SearchTask.createFind(doc, text, pos, isForward, match,words);
			// Listeners are added before start, so no result is missed. This editor receives it in
			// onTaskResult.
			searchTask.addListener(this);
			ProgressPopup progressPopup = new ProgressPopup(context, searchTask, "Searching\u2026", false, false );
			((SearchTask)progressPopup.task).addListener( progressPopup );
			// The popup is posted to show 250 ms later, not at once.
			progressPopup.handler.postDelayed( progressPopup.showRunnable, 250L );
			searchTask.start();		

		}
	}

	//Replace all occurrences of text.
	public void replaceAll(String textToFind, String textToReplace, boolean match, boolean words) {
		if( textToFind.length()>0 ) {
			int pos = getCaretPosition();
			TextDocument doc = getDocument();
			// Mode 16 is the code onTaskResult treats as a replace result. The search starts at
			// the caret.
			searchTask = new SearchTask(SearchTask.REPLACE_ALL, doc, textToFind, textToReplace, pos, match, words);
			searchTask.addListener(this);
			ProgressPopup progressPopup = new ProgressPopup(context, searchTask, "Replacing\u2026", true, false );
			((SearchTask)progressPopup.task).addListener( progressPopup );
			progressPopup.handler.postDelayed( progressPopup.showRunnable, 250L );
			searchTask.start();		
		}
	}

	//Paste clipboard contents
	public void pasteText() {
		ClipboardManager clipboard = (ClipboardManager) script.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence text = clipboard.getText();
		// A clipboard without text pastes nothing.
		if( text == null ) return;
		paste(text.toString());
	}


	//Cut selected text
	public void cut()
	{
		ClipboardManager clipboard = (ClipboardManager) script.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the selection exactly as copy() does, before controller.selectionDelete().
		controller.copy( clipboard );
		controller.selectionDelete();
	}

	//Copy selected text to the clipboard
	public void copy()
	{
		ClipboardManager clipboard = (ClipboardManager) script.getSystemService(Context.CLIPBOARD_SERVICE);
		controller.copy( clipboard );
	}

	//Returns true if there is a selection.
	public boolean isSelectingText()
	{
		return controller.selectionMode;
	}

	public void hideKeyboard() {
		showIME( false );
	}

	public void showKeyboard() {
		showIME( true );
	}

	//Clear all text (for compatibility with 'EditText').
	public void clearText()
	{
		clearAllText();
	}

	public void selectRange( int startPos, int endPos )
	{
		int len = endPos - startPos;
		// An empty or reversed range (end <= start) selects nothing and goes to startPos, as
		// gotoOffset does.
		if( len>0 ) {
			setSelectionRange( startPos, len );
		}
		else controller.moveCaret( startPos );
	}

	//Get all text.
	public String getAllText()
	{
		int len = document.docLength();
		char[] chars = document.subSequence( 0, len-1 );
		return new String(chars);
	}

	//Returns the number of lines in the content.
	public int getLineCount() { return lineCount; }

	//Returns the offset for a given line number.
	public int getRowOf( int row ) { return document.getRowOffset( row ); }

	//Returns the current caret position.
	public int getCaretOffset() { return getCaretPosition(); }

	//Returns the selected text offset
	public int getSelectionStartOffset() { return getSelectionStart(); }

	public int getSelectionEndOffset() { return getSelectionEnd(); }

	//Returns the selected text
	public String getSelection() { return getSelectedText(); }

	//Highlight a row or clear the highlight.
	public void highlightRow( int row )
	{
		// Any negative row turns the highlight off. Row 0 and above turns it on and goes to that
		// row's offset.
		if( row > -1  ){
			setHighlightCurrentRow(true);
			int offset = document.getRowOffset( row );
			controller.moveCaret( offset );
		}
		else setHighlightCurrentRow(false);
	}

	//Set the onFocus event.
	public void setOnFocusScript( String fn ) {
		onFocusScript = fn;
	}

	//Set the onBlur event.
	public void setOnBlurScript( String fn ) {
		onBlurScript = fn;

	}

	//Set the script id.
	@Override public void SetId( String id ) {
		scriptId = id;
	}

	/** Set editable source name for editing **/
	public void setSourceName( final String name )
	{
		sourceName = name;
	}

	/** Set Keyboard Enabled **/
	public void setKeyboardEnabled( boolean enabled )
	{
		keyboardDisabled = !enabled;
	}

	/** Set Color Theme **/	
	public void setColorTheme( String theme )
	{
		// Anything other than "dark", in any case, gives the light scheme.
		EditorColors colours = new LightEditorColors() ;
		String themeLo = theme.toLowerCase(Locale.ROOT);
		if( themeLo.equals("light") ) colours = new LightEditorColors(); 
		else if( themeLo.equals("dark") ) colours = new DarkEditorColors();

		setColorScheme( colours );
	}

	/** Set Navigation Method **/	
	public void setNavigationMode( String method )
	{
		String methodLo = method.toLowerCase(Locale.ROOT);
		// Only "yoyo", in any case, selects Yoyo navigation. The constructor uses it by default.
		if( methodLo.equals("yoyo") ) setNavigationMethod( new YoyoNavigation( this ) );
		else setNavigationMethod( new StandardNavigation( this ) );
	}

	/** Set font size. **/	
	@SuppressWarnings("deprecation")
	public void setFontSizeWithUnit(float size, String unit)
	{
		String unitLo = unit.toLowerCase(Locale.ROOT);
		
		// Units are matched by substring and the first match wins, so a unit holding both "px" and
		// "sp" is treated as px. "pl" and "ps" convert the size to pixels through toScreenUnits
		// with "l" or "s". An empty or unknown unit is scaled by density and used as SP.
		if (unitLo.contains("px"))
			setFontSize(TypedValue.COMPLEX_UNIT_PX, size);
		else if (unitLo.contains("sp"))
			setFontSize(TypedValue.COMPLEX_UNIT_SP, size);
		else if (unitLo.contains("dip"))
			setFontSize(TypedValue.COMPLEX_UNIT_DIP, size);
		else if (unitLo.contains("mm"))
			setFontSize(TypedValue.COMPLEX_UNIT_MM, size);
		else if (unitLo.contains("pt"))
			setFontSize(TypedValue.COMPLEX_UNIT_PT, size);
		else if (unitLo.contains("pl"))
			setFontSize(TypedValue.COMPLEX_UNIT_PX, IOIOScript.toScreenUnits(size, "l"));
		else if (unitLo.contains("ps"))
			setFontSize(TypedValue.COMPLEX_UNIT_PX, IOIOScript.toScreenUnits(size, "s"));
		else {
			size = IOIOScript.scaleByDensity(size);
			setFontSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}
	
	
	/** Set Language **/		
	public void setLanguageFromName( String srcName )
	{
		SyntaxLanguage syntax;
		String srcNameLo = srcName.toLowerCase(Locale.ROOT);

		// Names are matched by substring, and ".cpp" and ".cs" both contain ".c", so the C branch
		// excludes them: "a.cpp" gives C++, "a.cs" gives C# and "a.c" gives C. Each syntax object
		// is created once and then reused.
		if( srcNameLo.contains(".c") && !srcNameLo.contains(".cpp") && !srcNameLo.contains(".cs") ) { if( CSyntax.instance == null ) CSyntax.instance = new CSyntax(); syntax = CSyntax.instance; }
		else if( srcNameLo.contains(".cpp") ) { if( CppSyntax.instance == null ) CppSyntax.instance = new CppSyntax(); syntax = CppSyntax.instance; }
		else if( srcNameLo.contains(".cs") ) { if( CSharpSyntax.instance == null ) CSharpSyntax.instance = new CSharpSyntax(); syntax = CSharpSyntax.instance; }
		else if( srcNameLo.contains(".java") ) { if( JavaSyntax.instance == null ) JavaSyntax.instance = new JavaSyntax(); syntax = JavaSyntax.instance; }
		else if( srcNameLo.contains(".txt") ) { if( PlainTextSyntax.instance == null ) PlainTextSyntax.instance = new PlainTextSyntax(); syntax = PlainTextSyntax.instance; }
		else if( srcNameLo.contains(".m") ) { if( ObjectiveCSyntax.instance == null ) ObjectiveCSyntax.instance = new ObjectiveCSyntax(); syntax = ObjectiveCSyntax.instance; }
		else if( srcNameLo.contains(".php") ) { if( PhpSyntax.instance == null ) PhpSyntax.instance = new PhpSyntax(); syntax = PhpSyntax.instance; }
		else if( srcNameLo.contains(".py") ) { if( PythonSyntax.instance == null ) PythonSyntax.instance = new PythonSyntax(); syntax = PythonSyntax.instance; }
		else if( srcNameLo.contains(".rb") ) { if( RubySyntax.instance == null ) RubySyntax.instance = new RubySyntax(); syntax = RubySyntax.instance; }
		else { if( DefaultSyntax.instance == null ) DefaultSyntax.instance = new DefaultSyntax(); syntax = DefaultSyntax.instance; }


		// setSyntax is a static call, so the choice is not held by this editor alone.
		SyntaxSelector.setSyntax( syntax );
		controller.determineSpans();
	}

	@Override
	public void onTaskResult( final int msg, final Object result )
	{
		// Task results are applied on the UI thread. Codes 4 and 8 carry a find result and 16 a
		// replace result. Any other code returns early and leaves searchTask set.
		script.runOnUiThread( new Runnable() { public void run() {
			//Change the UI to indicate search is complete (4 and 8 are find results, 16 is a replace result).
			if( msg==SearchTask.FIND || msg==SearchTask.FIND_BACKWARDS ) {
				SearchTask.Result info = (SearchTask.Result)result;
				// foundOffset -1 means no match. Otherwise the match is selected.
				if( info.foundOffset != -1 ) 	setSelectionRange( info.foundOffset, info.foundLength );
				else Toast.makeText(context, "No results found", Toast.LENGTH_SHORT).show();
			}
			else if( msg==SearchTask.REPLACE_ALL ) {
				//Update the UI from this thread.
				SearchTask.Result info = (SearchTask.Result)result;
				int replaceCount = info.replaceCount;
				int cursorPos = info.caretOffset;
				// The text is touched only when something was replaced, but the count is shown
				// even when it is 0.
				if (replaceCount>0) {
					setEdited( true );
					selectText(false);
					controller.moveCaret( cursorPos );
					controller.determineSpans();
					invalidate();
				}
				Toast.makeText(context, "Replacements: " + replaceCount, Toast.LENGTH_SHORT).show();
			}
			else return;
			searchTask = null;
		} });
	}
}
