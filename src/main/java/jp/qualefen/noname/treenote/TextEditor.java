/*
 * Hosts a full-screen text editor that receives a string and a title through its launching Intent
 * and returns the edited string as an activity result. Commands from shortcut keys, toolbar
 * buttons, the options menu and the back key all pass through performCommand, which dispatches to
 * selection, clipboard helpers, save, quit or undo. A TextWatcher records each edit on a stack for
 * undo and flags the text as modified. That flag decides whether saving returns RESULT_OK and
 * whether quitting asks for confirmation.
 */
package jp.qualefen.noname.treenote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.Stack;

public class TextEditor extends Activity
	implements LinearLayoutKeyDispatcher.Callback {
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_CONFIRM_EXIT = 0;
	/**
	 * Command codes shared by the shortcut map, the toolbar buttons and the menu; each one is
	 * handled by one case in performCommand.
	 */
	private static final int COMMAND_QUIT = 0;
	private static final int COMMAND_SELECTALL = 1;
	private static final int COMMAND_CUT = 2;
	private static final int COMMAND_COPY = 3;
	private static final int COMMAND_PASTE = 4;
	private static final int COMMAND_SAVE = 5;
	private static final int COMMAND_UNDO = 6;
	/**
	 * The caller supplies the text and title under these extra keys, and the edited text is
	 * returned under KEY_STRING.
	 */
	static final String KEY_STRING = "TextEditorString";
	static final String KEY_TITLE = "TextEditorTitle";
	protected EditText mEditText;
	private ClipboardManager mClipboard;
	/**
	 * Set by the TextWatcher on any change, including an undo. The watcher is attached after the
	 * initial text is loaded, so loading alone leaves this false.
	 */
	private boolean isModified;
	/**
	 * True only while undo replaces text, so the watcher does not record the undo itself as a new
	 * edit.
	 */
	private boolean isUndoing;
	/**
	 * Undo records with the newest on top; each undo pops and reverts one recorded change, and
	 * nothing can be redone.
	 */
	private Stack<EditHistoryItem> mEditHistory;
	
	/**
	 * Either extra may be absent. This must run before the TextWatcher is attached, or the loaded
	 * text would be recorded as an edit and mark the editor modified.
	 */
	protected void getIntentExtra() {
		Intent intent = getIntent();
		if (intent != null) {
			String str = intent.getStringExtra(KEY_STRING);
			if (str != null)
				mEditText.setText(str);
			str = intent.getStringExtra(KEY_TITLE);
			if (str != null)
				setTitle("TreeNote: "+str);
		} else {
			finish();
		}
	}

	/**
	 * Keys A and Z are fixed, while the cut, copy, paste and save keys and the modifier key come
	 * from preferences. SparseIntArray.put replaces an existing key, so a preference that picks A
	 * takes that key over, while Z always stays undo because it is put last.
	 */
	private void setShortcutKeys() {
		SparseIntArray map = new SparseIntArray();
		 //selectAllの追加
		map.put(KeyEvent.KEYCODE_A, COMMAND_SELECTALL);
		//各キーを取得
		map.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_cut)), COMMAND_CUT);
		map.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_copy)), COMMAND_COPY);
		map.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_paste)), COMMAND_PASTE);
		map.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_save)), COMMAND_SAVE);
		//undoの追加
		map.put(KeyEvent.KEYCODE_Z, COMMAND_UNDO);
		LinearLayoutKeyDispatcher llkd = (LinearLayoutKeyDispatcher) findViewById(R.id.MainLayout);
		llkd.setCallback(this);
		llkd.setModKey(TreeNotePrefs.getModKey(this));
		llkd.setShortcutKeys(map);
		llkd.reset();
	}

	/**
	 * Clicking the view runs the given command through performCommand.
	 */
	private void setOnClickCommandToView(final int view, final int command) {
		findViewById(view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performCommand(command);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.editor);
		mEditText = (EditText) findViewById(R.id.EditText01);
		// The font-size preference is stored as a string, and parseInt throws
		// NumberFormatException if it is not a plain integer.
		mEditText.setTextSize(Integer.parseInt(TreeNotePrefs.getFontSize(this)));
		mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		isModified = false;

		getIntentExtra();

		setShortcutKeys();

		mEditHistory = new Stack<EditHistoryItem>();
		isUndoing = false;
		mEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				isModified = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Records the span about to be replaced. For typing "x" at offset 3 of "abc",
				// start is 3, count is 0, after is 1 and beforeText is empty, so undo later
				// replaces offsets 3 to 4 with "" and restores "abc".
				if (!isUndoing) {
					CharSequence beforeText = s.subSequence(start, start + count);
					mEditHistory.push(new EditHistoryItem(start, after, beforeText));
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}});

		// A toolbar preference of "None" hides the done button and the toolbar; otherwise each
		// button is bound to the same command its shortcut uses.
		if (TreeNotePrefs.getToolbar(this).equals("None")) {
			findViewById(R.id.ButtonDone).setVisibility(View.GONE);
			findViewById(R.id.ToolbarLayout).setVisibility(View.GONE);
		} else {
			setOnClickCommandToView(R.id.ButtonDone, COMMAND_SAVE);
			setOnClickCommandToView(R.id.ButtonCut, COMMAND_CUT);
			setOnClickCommandToView(R.id.ButtonCopy, COMMAND_COPY);
			setOnClickCommandToView(R.id.ButtonPaste, COMMAND_PASTE);
			setOnClickCommandToView(R.id.ButtonUndo, COMMAND_UNDO);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				performCommand(COMMAND_QUIT);
				handled = true;
			} else handled = super.dispatchKeyEvent(event);
			break;
		default:
			handled = super.dispatchKeyEvent(event);
			break;
		}
		return handled;
	}

	@Override
	public void performCommand(int cmd) {
		switch (cmd) {
		case COMMAND_QUIT:
			// The dialog's Yes button finishes with RESULT_CANCELED, and its No button only
			// dismisses it.
			if (isModified)
				showDialog(DIALOG_CONFIRM_EXIT);
			else finish();
			break;
		case COMMAND_SELECTALL:
			mEditText.setSelection(0, mEditText.length());
			break;
		case COMMAND_CUT:
			EditTextUtils.textCut(mEditText, mClipboard);
			break;
		case COMMAND_COPY:
			EditTextUtils.textCopy(mEditText, mClipboard);
			break;
		case COMMAND_PASTE:
			EditTextUtils.textPaste(mEditText, mClipboard);
			break;
		case COMMAND_SAVE:
			processDone();
			break;
		case COMMAND_UNDO:
			undo();
			break;
		}
	}
	
	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.editor_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.MenuEditorSaveAndQuit:
			performCommand(COMMAND_SAVE);
			break;
		case R.id.MenuEditorCut:
			performCommand(COMMAND_CUT);
			break;
		case R.id.MenuEditorCopy:
			performCommand(COMMAND_COPY);
			break;
		case R.id.MenuEditorPaste:
			performCommand(COMMAND_PASTE);
			break;
		case R.id.MenuEditorUndo:
			performCommand(COMMAND_UNDO);
			break;
		case R.id.MenuEditorQuitWithoutSave:
			performCommand(COMMAND_QUIT);
			break;
		}
		// Returns true for every item, including ids not listed.
		return true;
	}

	/**
	 * The full text goes back under KEY_STRING with RESULT_OK only when something changed;
	 * otherwise the result is RESULT_CANCELED with an empty Intent.
	 */
	private void processDone() {
		Intent intent = new Intent();
		if (isModified == true) {
			intent.putExtra(KEY_STRING, mEditText.getText().toString());
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED, intent);
		}
		finish();
	}

	private void doCut() {
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		int start = mEditText.getSelectionStart();
		int end = mEditText.getSelectionEnd();
		if (start <= end) {
			cm.setText(mEditText.getText().subSequence(start, end));
			mEditText.getText().delete(start, end);
		} else {
			cm.setText(mEditText.getText().subSequence(end, start));
			mEditText.getText().delete(end, start);
		}
	}
	
	private void doCopy() {
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		int start = mEditText.getSelectionStart();
		int end = mEditText.getSelectionEnd();
		if (start <= end) {
			cm.setText(mEditText.getText().subSequence(start, end));
		} else {
			cm.setText(mEditText.getText().subSequence(end, start));
		}
	}
	
	private void doPaste() {
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		int start = mEditText.getSelectionStart();
		int end = mEditText.getSelectionEnd();
		if (start <= end) {
			mEditText.getText().delete(start, end);
		} else {
			mEditText.getText().delete(end, start);
		}
		insertStr(cm.getText());
	}
	
	private void insertStr(CharSequence text) {
		int pos = mEditText.getSelectionStart();
		mEditText.getText().insert(pos, text);
	}

	/**
	 * Replaces the mCount characters the newest change inserted at mStart with the text they
	 * overwrote. The watcher still fires and sets isModified. Nothing happens when the stack is
	 * empty.
	 */
	private void undo() {
		if (!mEditHistory.empty()) {
			EditHistoryItem item = mEditHistory.pop();
			// Without this, the replacement would push its own history item, and the next undo
			// would reapply the change just undone.
			isUndoing = true;
			mEditText.getText().replace(item.mStart, item.mStart + item.mCount, item.mBeforeText);
			isUndoing = false;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CONFIRM_EXIT:
			dialog = new AlertDialog.Builder(TextEditor.this)
			.setMessage(getString(R.string.label_confirm_back))
			.setPositiveButton(getString(R.string.label_YES), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					TextEditor.this.setResult(Activity.RESULT_CANCELED);
					TextEditor.this.finish();
				}
			})
			.setNegativeButton(getString(R.string.label_NO), null)
			.create();
			break;
		default:
			dialog = null;
			break;
		}
		
		return dialog;
	}
	
	/**
	 * One undo record: where the change started, the length of the text it inserted, and the text
	 * it overwrote.
	 */
	private static class EditHistoryItem {
		private final int mStart;
		private final int mCount;
		private final CharSequence mBeforeText;

		EditHistoryItem(int start, int count, CharSequence beforeText) {
			mStart = start;
			mCount = count;
			mBeforeText = beforeText;
		}
	}
}
