/*
 * Edits a tree of notes, each node holding a subject and a content text, in a tree list beside a
 * content pane. The live tree (mManager) is shown through an adapter that tracks the selected
 * node, and updateContent copies the content pane back into that node before the tree is copied,
 * saved or handed on. The toolbar, options menu, keyboard shortcuts, Back and Search keys and
 * Enter in the add-new field all route through performCommand. The isModified flag decides whether
 * quitting, opening or starting a new tree first asks to save, and whether onPause writes a backup
 * file that the next launch reloads. When the user is asked to save, the action that prompted it
 * waits in mDoAfterConfirmSave and runs only after a successful save or a "no" answer.
 */
package jp.qualefen.noname.treenote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobidevelop.widget.SplitPaneLayout;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import pl.polidea.treeview.TreeViewList;

/**
 * The single activity that owns the tree model, its views, the current file identity and all
 * dialogs; it also serves as the key dispatcher's callback for shortcut keys.
 */
public class TreeNote extends Activity 
implements LinearLayoutKeyDispatcher.Callback
{
	private TreeViewList mTreeView;
	private TreeNoteAdapter mAdapter;
	/**
	 * Live tree model. Loading, restoring a backup or starting a new file replaces it as a whole,
	 * and each replacement gets a fresh adapter bound to the tree view.
	 */
	private TreeNoteStateManager mManager = null;
	/**
	 * Copy of the tree taken when a save starts, and the object saveToFile writes. It stays set
	 * after a failed save, so a retry through the chooser writes the same copy, and it is cleared
	 * to null once a write succeeds.
	 */
	private TreeNoteStateManager mManagerToSave = null;
	private TreeNoteBookmark mBookmarks = null;
	/**
	 * Content pane for the selected node; its text reaches the tree only through updateContent.
	 */
	private EditTextCursorWatcher mContentEditText;
	private EditText mAddNewEditText;
	/**
	 * Created in setupControl and attached in onResume; any change to the content pane sets
	 * isModified.
	 */
	private TextWatcher mTextWatcher = null;
	/**
	 * Internal node clipboard for cut, copy and paste in the tree. It is separate from the system
	 * clipboard, which is used when a text field has focus.
	 */
	private TreeNoteClipboardNode mClipboard = null;
	/**
	 * Absolute paths, most recent first, at most MAX_RECENTLY_USED entries; carried across
	 * configuration changes inside State.
	 */
	private LinkedList<String> mRecentlyUsedFiles = null;
	private SplitPaneLayout mContentSplitView;
	private SplitPaneLayout mAddNewSplitView;
	/**
	 * Directory and name of the current file. A null mFileName means the tree has never been
	 * saved, so a save opens the chooser; mDirName is kept as the chooser's starting folder.
	 */
	private String mDirName = null;
	private String mFileName = null;
	/**
	 * Dirty flag. It is set by edits, cleared by a load, a new file or a successful save, and read
	 * by the quit, open and new prompts and by onPause.
	 */
	private boolean isModified = false;
	private boolean mDontDim = false;
	private View mToolbar = null;
	/**
	 * Index into the full id list of the line that the Back command returns to; -1 means there is
	 * none and keeps the Back button disabled.
	 */
	private int mLineToBack = -1;
	/**
	 * Action waiting on the save confirmation; see DoAfterConfirmSave.
	 */
	private DoAfterConfirmSave mDoAfterConfirmSave = null;

	/**
	 * Name of the backup written to the app's private files directory when the activity pauses
	 * with unsaved changes.
	 */
	private static final String BACKUP_SAVE_FILE = "backup.txt";
	static final int LEVEL_NUMBER = 11;

	/**
	 * Dialog ids for showDialog. Most callers call removeDialog first, so that onCreateDialog
	 * rebuilds the dialog from the current selection and data.
	 */
	static final int DIALOG_EDIT = 0;
	static final int DIALOG_SEARCH = 1;
	static final int DIALOG_REPLACE = 2;
	static final int DIALOG_CONFIRM_SAVE = 3;
	static final int DIALOG_RECENTLY_USED = 4;
	static final int DIALOG_UI_SETTING = 5;
	static final int DIALOG_CREATE_SHORTCUT = 6;
	static final int DIALOG_ADD_BOOKMARK = 7;
	static final int DIALOG_BOOKMARKS = 8;

	private static final int MAX_RECENTLY_USED = 10;

	/**
	 * Command ids dispatched by performCommand; toolbar buttons, menu items and shortcut keys all
	 * map onto these.
	 */
	private static final int COMMAND_QUIT = 0;
	private static final int COMMAND_TRACE = 1;
	private static final int COMMAND_ADDNODE = 2;
	private static final int COMMAND_PROMOTE = 3;
	private static final int COMMAND_DEMOTE = 4;
	private static final int COMMAND_MOVEUP = 5;
	private static final int COMMAND_MOVEDOWN = 6;
	private static final int COMMAND_CUT = 7;
	private static final int COMMAND_COPY = 8;
	private static final int COMMAND_PASTE = 9;
	private static final int COMMAND_SEARCH = 10;
	private static final int COMMAND_SEARCH_NEXT = 11;
	private static final int COMMAND_SEARCH_PREV = 12;
	private static final int COMMAND_REPLACE = 13;
	private static final int COMMAND_TOGGLE_TWO_PANE = 14;
	private static final int COMMAND_TOGGLE_NEW_ITEM = 15;
	private static final int COMMAND_TOGGLE_TOOLBAR = 16;
	private static final int COMMAND_SWITCH = 17;
	private static final int COMMAND_SAVE = 18;
	private static final int COMMAND_SAVE_AS = 19;
	private static final int COMMAND_OPEN = 20;
	private static final int COMMAND_OPEN_RECENT = 21;
	private static final int COMMAND_NEWFILE = 22;
	private static final int COMMAND_EXPAND_ALL = 23;
	private static final int COMMAND_COLLAPSE_ALL = 24;
	private static final int COMMAND_EXPAND_BELOW = 25;
	private static final int COMMAND_EDIT_NODE = 26;
	private static final int COMMAND_CONTENT_EDITOR = 27;
	private static final int COMMAND_CREATE_SHORTCUT = 28;
	private static final int COMMAND_ADD_BOOKMARK = 29;
	private static final int COMMAND_BOOKMARKS = 30;
	private static final int COMMAND_MANAGE_BOOKMARKS = 31;
	private static final int COMMAND_BACK = 32;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int REQUEST_OPEN_FILE = 0;
	private static final int REQUEST_SAVE_AS = 1;
	private static final int REQUEST_EDIT_CONTENT = 2;
	private static final int REQUEST_MANAGE_BOOKMARKS = 3;

	/**
	 * Input filter for the width fields. It builds the text the field would hold after the edit
	 * and accepts the edit only if that text parses as an integer from 0 to 100. For example,
	 * typing 5 after 1 gives "15", which is kept, while typing 0 after 15 gives "150", which is
	 * refused.
	 */
	private class PercentFilter implements InputFilter {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String destStr = dest.toString();
			// The candidate text is the part before the edit, plus the inserted source, plus the
			// part after the replaced range.
			String s = destStr.substring(0, dstart)
				+source + destStr.substring(dend); 
			try {
				int val = Integer.parseInt(s);
				if (val >= 0 && 100 >= val) {
					return source;
				}
			} catch(Exception e) {
				return "";
			}
			return "";
		}
	}

	/**
	 * Action held back while the save confirmation is open. It runs once, after a successful save,
	 * or straight away if the user answers "no". Cancelling the confirmation, or the save-as
	 * chooser it opened, drops it.
	 */
	interface DoAfterConfirmSave {
		public void doProcess();
	}

	/**
	 * Picks where the tree comes from. On a fresh start, a VIEW or EDIT intent with a file URI
	 * loads that file and falls back to a new tree; other URI schemes reopen the last file. A
	 * launch from the launcher restores the backup if one exists, and otherwise reopens the last
	 * file. After a configuration change, the State returned by onRetainNonConfigurationInstance
	 * is reused as is, so nothing is read from disk.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		// get widgets
		mTreeView = (TreeViewList)findViewById(R.id.MainTreeView);
		mContentEditText = (EditTextCursorWatcher)findViewById(R.id.ContentEditText);
		mContentEditText.setCallback((VerticalSeekBar_Reverse)findViewById(R.id.ContentSeekBar));
		mAddNewEditText = (EditText)findViewById(R.id.AddNewEditText);
		mContentSplitView = (SplitPaneLayout)findViewById(R.id.ContentSplitView);
		mAddNewSplitView = (SplitPaneLayout)findViewById(R.id.AddNewSplitView);

		// Non-null only when this instance replaces one destroyed by a configuration change.
		State state = (State)getLastNonConfigurationInstance();
		if (state == null) {
			mRecentlyUsedFiles = new LinkedList<String>();
			// get intent
			Intent intent = getIntent();
			String action = intent.getAction();
			File backupFile = new File(getFilesDir(), BACKUP_SAVE_FILE);

			if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_EDIT)) {
				// launched from shortcut or file app
				Uri uri = getIntent().getData();
				// The shortcuts built by the create-shortcut dialog carry file URIs, so they
				// arrive through this branch.
				if (uri.getScheme().equals("file")) {
					if (!loadFile(new File(uri.getPath()))) {
						newFile();
					}
				} else {// scheme is not "file"
					loadLastFileOrCreateNew();
				}
			} else { // launched from Launcher or TreeNote(myself)
				// The backup only survives to this point if the last pause left unsaved changes
				// and no onResume deleted the file afterwards.
				if (backupFile.canRead()) { // there is backup file
					loadBackupFile();
				} else {
					loadLastFileOrCreateNew();
				}
			}
		} else {
			// Restore from state
			mRecentlyUsedFiles = state.recentlyUsedFiles;
			mDirName = state.dirName;
			mFileName = state.fileName;
			isModified = state.isModified;
			mManager = state.manager;
			mManagerToSave = state.managerToSave;
			// The font size preference is stored as a string and parsed on each use.
			int fontsize = Integer.parseInt(TreeNotePrefs.getFontSize(this));
			mAdapter = new TreeNoteAdapter(this, mManager, LEVEL_NUMBER, fontsize);
			mTreeView.setAdapter(mAdapter);
			// selectedId is null when nothing was selected, and then the restored tree starts with
			// no selection.
			if (state.selectedId != null) {
				select(state.selectedId);
			}
			mBookmarks = new TreeNoteBookmark();
			if (mDirName != null && mFileName != null) {
				mBookmarks.loadBookmarks(getFilesDir(), mDirName, mFileName);
			}
		}
		// Besides wiring the listeners, this inflates mToolbar, which setupToolbar in onResume and
		// the Back button helpers rely on.
		setupControl();
	}

	/**
	 * Restores which nodes were expanded and which row was selected when the app was last paused.
	 * It collapses everything, then re-expands from the saved string, then selects the row at the
	 * saved index of the visible list. An index outside the current visible list, for example
	 * after the file shrank, leaves nothing selected.
	 */
	private void revertExpansionState() {
		String saved = TreeNotePrefs.getLastExpansionState(this);
		if (saved != null) {
			mManager.collapseChildren(null);
			mManager.expandAsSaved(null, saved);
			int lastPos = TreeNotePrefs.getLastPosition(this);
			List<Integer> vList = mManager.getVisibleList();
			if (lastPos >= 0 && lastPos < vList.size()) {
				select(vList.get(lastPos));
			}
		}
	}

	/**
	 * Reopens the file recorded in the preferences. A missing record or any load failure (loadFile
	 * shows the reason) ends in an empty new tree instead.
	 */
	private void loadLastFileOrCreateNew() {
		mDirName = TreeNotePrefs.getLastDir(TreeNote.this);
		mFileName = TreeNotePrefs.getLastFile(TreeNote.this);
		if (mDirName == null || mFileName == null) { // there is no last file
			newFile();
		} else { // open last file
			File file = new File(mDirName + "/" + mFileName);
			if (loadFile(file)) {
				revertExpansionState();
			} else {
				newFile();
			}
		}
	}

	/**
	 * Recovers unsaved work from the backup, attaching it to the last file's name so that a later
	 * save goes back to that file. The backup is read with the same indent and encoding
	 * preferences that backupSave writes with. If it cannot be parsed, the user is told, and the
	 * last file is opened as saved on disk.
	 */
	private void loadBackupFile() {
		mDirName = TreeNotePrefs.getLastDir(this);
		mFileName = TreeNotePrefs.getLastFile(this);
		File backupFile = new File(getFilesDir(), BACKUP_SAVE_FILE);
		// load backup file
		String indent = TreeNotePrefs.getIndentStr(this);
		String encoding = TreeNotePrefs.getEncoding(this);
		TreeNoteStateManager manager = 
			TreeNoteStateManager.loadFile(backupFile, indent, encoding);
		if (manager == null) {
			Toast.makeText(TreeNote.this, getString(R.string.error_backup_load_failed), Toast.LENGTH_SHORT).show();
			loadLastFileOrCreateNew();
		} else {
			mManager = manager;
			int fontsize = Integer.parseInt(TreeNotePrefs.getFontSize(this));
			mAdapter = new TreeNoteAdapter(this, mManager, 
					LEVEL_NUMBER, fontsize);
			mTreeView.setAdapter(mAdapter);
			revertExpansionState();
			mBookmarks = new TreeNoteBookmark();
			if (mDirName != null && mFileName != null) {
				mBookmarks.loadBookmarks(getFilesDir(), mDirName, mFileName);
			}
			// The backup holds changes that were never saved to the real file, so the tree counts
			// as modified and quitting will still ask to save.
			isModified = true;
			// Removed once loaded, so a later launch does not restore the same changes again.
			backupFile.delete();
		}
	}

	/**
	 * Builds a map from key code to command out of the shortcut preferences and installs it on the
	 * main layout's key dispatcher, with this activity as the callback. It runs on every resume,
	 * so changes made in the preferences screen take effect. If two preferences hold the same key,
	 * the later put wins; for example, if promote and back share a key, that key performs back.
	 */
	private void setShortcutKeys() {
		SparseIntArray shortcuts = new SparseIntArray();
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_promote)), COMMAND_PROMOTE);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_demote)), COMMAND_DEMOTE);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_moveup)), COMMAND_MOVEUP);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_movedown)), COMMAND_MOVEDOWN);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_cut)), COMMAND_CUT);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_copy)), COMMAND_COPY);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_paste)), COMMAND_PASTE);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_switch)), COMMAND_SWITCH);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_save)), COMMAND_SAVE);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_new)), COMMAND_NEWFILE);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_open)), COMMAND_OPEN);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_editnode)), COMMAND_EDIT_NODE);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_editcontent)), COMMAND_CONTENT_EDITOR);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_togglecontent)), COMMAND_TOGGLE_TWO_PANE);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_togglenew)), COMMAND_TOGGLE_NEW_ITEM);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_searchnext)), COMMAND_SEARCH_NEXT);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_searchprev)), COMMAND_SEARCH_PREV);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_addbookmark)), COMMAND_ADD_BOOKMARK);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_bookmarks)), COMMAND_BOOKMARKS);
		shortcuts.put(TreeNotePrefs.getShortcut(this, getString(R.string.pref_key_back)), COMMAND_BACK);
		LinearLayoutKeyDispatcher keyDispatcher = (LinearLayoutKeyDispatcher)findViewById(R.id.MainLayout);
		keyDispatcher.setCallback(this);
		keyDispatcher.setModKey(TreeNotePrefs.getModKey(this));
		keyDispatcher.setShortcutKeys(shortcuts);
		keyDispatcher.reset();
	}

	/**
	 * Binds a toolbar button to a command; mToolbar must already be inflated.
	 */
	private void setOnClickCommandToToolbar(int id, final int cmd) {
		mToolbar.findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performCommand(cmd);
			}
		});
	}

	/**
	 * Wires the input controls once per activity instance. Preference-driven settings are applied
	 * in onResume instead.
	 */
	private void setupControl() {
		mAddNewEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = true;
				// Enter is consumed on both key down and key up, so no newline ever reaches the
				// add-new field; only the key up adds the node.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						performCommand(COMMAND_ADDNODE);
					}
				} else {
					handled = false;
				}
				return handled;
			}
		});

		findViewById(R.id.ButtonNew).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performCommand(COMMAND_ADDNODE);
			}
		});

		// Setup toolbar
		mToolbar = getLayoutInflater().inflate(R.layout.toolbar, null);

		setOnClickCommandToToolbar(R.id.ButtonPromote, COMMAND_PROMOTE);
		setOnClickCommandToToolbar(R.id.ButtonDemote, COMMAND_DEMOTE);
		setOnClickCommandToToolbar(R.id.ButtonMoveUp, COMMAND_MOVEUP);
		setOnClickCommandToToolbar(R.id.ButtonMoveDown, COMMAND_MOVEDOWN);
		setOnClickCommandToToolbar(R.id.ButtonCut, COMMAND_CUT);
		setOnClickCommandToToolbar(R.id.ButtonCopy, COMMAND_COPY);
		setOnClickCommandToToolbar(R.id.ButtonPaste, COMMAND_PASTE);
		setOnClickCommandToToolbar(R.id.ButtonSearch, COMMAND_SEARCH);
		setOnClickCommandToToolbar(R.id.ButtonSearchNext, COMMAND_SEARCH_NEXT);
		setOnClickCommandToToolbar(R.id.ButtonSearchPrev, COMMAND_SEARCH_PREV);
		setOnClickCommandToToolbar(R.id.ButtonReplace, COMMAND_REPLACE);
		setOnClickCommandToToolbar(R.id.ButtonBookmarks, COMMAND_BOOKMARKS);
		setOnClickCommandToToolbar(R.id.ButtonAddBookmark, COMMAND_ADD_BOOKMARK);
		setOnClickCommandToToolbar(R.id.ButtonBack, COMMAND_BACK);
		setOnClickCommandToToolbar(R.id.ButtonOpenFile, COMMAND_OPEN);
		setOnClickCommandToToolbar(R.id.ButtonSave, COMMAND_SAVE);

		((VerticalSeekBar_Reverse)findViewById(R.id.ContentSeekBar)).setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
				public void onProgressChanged(SeekBar seekBar, int progress, 
						boolean fromUser) {
					// Only a drag by the user moves the cursor; progress changes made from code
					// are ignored here.
					if (fromUser) {
						// Progress is treated as a percentage of the text length. For example,
						// 2000 characters at progress 25 gives offset 500, and the cursor then
						// goes to the start of the line that holds offset 500.
						int position = mContentEditText.length()*progress/100;
						Layout layout = mContentEditText.getLayout();
						// The layout is null until the text view has been laid out; in that case
						// the drag has no effect.
						if (layout != null) {
							int line = layout.getLineForOffset(position);
							layout.getLineTop(line);
							mContentEditText.setSelection(layout.getLineStart(line));
						}
					}
				}
			}
		);

		// Any change to the content pane, including setText from code, sets the flag.
		// displayContent puts the old value back for text set when a node is shown.
		mTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isModified = true;
			}
		};
	}

	/**
	 * Attaches the single toolbar view to the top or bottom scroll container according to the
	 * preference, or to neither for any other value, which hides it. Both containers are emptied
	 * first, because a view that still has a parent cannot be added to another one. Only the
	 * container that holds the toolbar stays focusable. The Back button's state is then re-synced
	 * with mLineToBack, since the view may have been re-attached.
	 */
	private void setupToolbar(String pref_toolbar) {
		HorizontalScrollView toolbar_top = (HorizontalScrollView)findViewById(R.id.ToolbarTop);
		HorizontalScrollView toolbar_bottom = (HorizontalScrollView)findViewById(R.id.ToolbarBottom);
		toolbar_top.removeAllViews();
		toolbar_bottom.removeAllViews();

		if (pref_toolbar.equals("Top")) {
			toolbar_top.addView(mToolbar);
			toolbar_top.setFocusable(true);
			toolbar_bottom.setFocusable(false);
		} else if (pref_toolbar.equals("Bottom")) {
			toolbar_bottom.addView(mToolbar);
			toolbar_bottom.setFocusable(true);
			toolbar_top.setFocusable(false);
		} else {
			toolbar_top.setFocusable(false);
			toolbar_bottom.setFocusable(false);
		}
		if (mLineToBack < 0) {
			mToolbar.findViewById(R.id.ButtonBack).setEnabled(false);
		} else {
			mToolbar.findViewById(R.id.ButtonBack).setEnabled(true);
		}

	}

	/**
	 * Reapplies every display and key preference, because the preferences screen may have changed
	 * them while this activity was in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// clear backup save file
		clearBackupSave();

		// set shortcut keys from preferences
		setShortcutKeys();

		// apply layout preferences
	
		// font size
		int fontsize = Integer.parseInt(TreeNotePrefs.getFontSize(TreeNote.this));
		mContentEditText.setTextSize(fontsize);
		mAddNewEditText.setTextSize(fontsize);

		// line spacing, single line mode
		int lsp = Integer.parseInt(TreeNotePrefs.getLineSpacing(this));
		boolean sl = TreeNotePrefs.getIsSingleLineMode(this); 

		mAdapter.setFontSize(fontsize);
		mAdapter.setLineSpacing(lsp);
		mAdapter.setSingleLineMode(sl);
		mAdapter.refresh();

		// toolbar
		setupToolbar(TreeNotePrefs.getToolbar(this));

		// seek bar
		if (TreeNotePrefs.getSeekbar(this)) {
			findViewById(R.id.ContentSeekBar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ContentSeekBar).setVisibility(View.GONE);
		}
		// splitter position
		float spp_new = TreeNotePrefs.getNewTextSplitterPosition(this);
		float spp_content = TreeNotePrefs.getContentSplitterPosition(this);
		// A negative stored position means no splitter position has been saved yet, so the
		// layout's own default stays.
		if (spp_new >= 0) {
			mAddNewSplitView.setSplitterPositionPercent(spp_new);
		}
		if (spp_content >= 0) {
			mContentSplitView.setSplitterPositionPercent(spp_content);
		}

		// DONT_DIM
		mDontDim = TreeNotePrefs.getDontDim(this);

		// track edits of the content text; taken off first, so repeated resumes keep one watcher
		mContentEditText.removeTextChangedListener(mTextWatcher);
		mContentEditText.addTextChangedListener(mTextWatcher);
	}

	/**
	 * Records the last file, its expansion state, the selected row, both splitter positions and
	 * the single-line mode in the default preferences, so that a later launch can restore them. If
	 * there are unsaved changes, it also writes them to the backup file, and otherwise it deletes
	 * any old backup. Bookmarks are stored per file, so they are saved only when the tree has a
	 * file name.
	 */
	@Override
	protected void onPause() {
		// remember split pane state
		float spp_new = mAddNewSplitView.getSplitterPositionPercent();
		float spp_content = mContentSplitView.getSplitterPositionPercent();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.edit()
			.putString(getString(R.string.pref_key_lastdir), mDirName)
			.putString(getString(R.string.pref_key_lastfile), mFileName)
			.putString(getString(R.string.pref_key_lastexpansionstate), mManager.listExpandedNodes())
			.putInt(getString(R.string.pref_key_lastposition), mManager.getPosition(mAdapter.getSelectedId()))
			.putFloat(getString(R.string.pref_key_splitternew), spp_new)
			.putFloat(getString(R.string.pref_key_splittercontent), spp_content)
			.putBoolean(getString(R.string.pref_key_issingleline), mAdapter.getSingleLineMode())
			.commit();

		// save backup file
		if (isModified) {
			backupSave();
		} else {
			clearBackupSave();
		}

		// save bookmarks file if changed
		if (mBookmarks.isModified() && mDirName != null && mFileName != null) {
			mBookmarks.saveBookmarks(getFilesDir(), mDirName, mFileName);
		}
		super.onPause();
	}

	/**
	 * Writes the live tree, including the content pane's pending edit, to the backup file with the
	 * user's indent, encoding and newline settings, the same ones that loadBackupFile reads with.
	 */
	private void backupSave() {
		updateContent();
		File saveFile = new File(getFilesDir(), BACKUP_SAVE_FILE); 
		String indent = TreeNotePrefs.getIndentStr(this);
		String encoding = TreeNotePrefs.getEncoding(this);
		String newline = TreeNotePrefs.getNewLineChar(this);
		mManager.saveFile(saveFile, indent, encoding, newline);
	}

	/**
	 * Deletes the backup if there is one readable.
	 */
	private void clearBackupSave() {
		File backupFile = new File(getFilesDir(), BACKUP_SAVE_FILE);
		if (backupFile.canRead()) {
			backupFile.delete();
		}
	}

	/**
	 * Carries the live tree, the snapshot that a save-as writes and the file identity across a
	 * configuration change.
	 */
	private class State {
		TreeNoteStateManager manager;
		TreeNoteStateManager managerToSave;
		String dirName;
		String fileName;
		boolean isModified;
		/**
		 * Id of the node selected at the time of the change, or null when none was selected.
		 */
		Integer selectedId;
		LinkedList<String> recentlyUsedFiles;

		State(TreeNoteStateManager m, TreeNoteStateManager ms, String d, String f, boolean mod, Integer sid,
				LinkedList<String> list) {
			manager = m;
			managerToSave = ms;
			dirName = d;
			fileName = f;
			isModified = mod;
			selectedId = sid;
			recentlyUsedFiles = list;
		}
	}

	/**
	 * Hands the live objects to the instance that replaces this one. updateContent runs first,
	 * because the content pane is rebuilt empty and its pending edit would otherwise be lost. The
	 * backup written by onPause just before is deleted, because the new instance receives the same
	 * tree directly in memory.
	 */
	public Object onRetainNonConfigurationInstance() {
		updateContent();
		State state = new State(mManager, mManagerToSave, mDirName, mFileName, isModified, mAdapter.getSelectedId(),
				mRecentlyUsedFiles);
		clearBackupSave();

		// If the return value is not null, it becomes the mLastNonConfigurationInstance in new Activity.
		return state;
	}

	/**
	 * Back, on key down, runs the quit command, which may first ask to save. Search, on key up,
	 * opens the search dialog. Both are consumed, and every other key follows the normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		int action = event.getAction();
		int keycode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_BACK) {
			performCommand(COMMAND_QUIT);
		} else if (action == KeyEvent.ACTION_UP && keycode == KeyEvent.KEYCODE_SEARCH) {
			performCommand(COMMAND_SEARCH);
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * Single entry point for every command, whatever its source. currentid is the selected node,
	 * or null when nothing is selected. focused decides whether clipboard commands act on a text
	 * field or on the tree.
	 */
	public void performCommand(int id) {
		Integer newid;
		Integer currentid = mAdapter.getSelectedId();
		View focused = getWindow().getCurrentFocus();
	
		switch(id) {
		case COMMAND_QUIT:
			// The follow-up action runs after a save or a "no" answer. Clearing isModified makes
			// the onPause that follows finish() delete the backup instead of writing one, so
			// changes the user declined to save do not come back on the next launch.
			if (isModified) {
				showConfirmSaveDialog(
					new DoAfterConfirmSave() {
						public void doProcess() {
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TreeNote.this);
							pref.edit()
								.putString(getString(R.string.pref_key_lastdir), mDirName)
								.putString(getString(R.string.pref_key_lastfile), mFileName)
								.commit();
							isModified = false;
							finish();
						}
					});
			} else {
				finish();
			}
			break;
		case COMMAND_TRACE:
			Trace.d(mManager.toString());
			break;
		case COMMAND_ADDNODE:
			// Newlines are stripped so that a pasted multi-line text becomes a one-line subject.
			// Empty input adds nothing.
			String newnodesubject = mAddNewEditText.getText().toString()
				.replace("\n", "");
			if(newnodesubject.length() != 0) {
				newid = mManager.addAfterChild(newnodesubject, "", currentid);
				select(newid);
				mAddNewEditText.setText("");
				isModified = true;
			}
			break;
		case COMMAND_PROMOTE:
			// The flag is set unconditionally, even when the node could not move.
			mManager.promote(currentid, true);
			isModified = true;
			break;
		case COMMAND_DEMOTE:
			mManager.demote(currentid, true);
			isModified = true;
			break;
		case COMMAND_MOVEUP:
			mManager.moveUp(currentid);
			// Scrolls to the node's new position so the moved node stays in view.
			mTreeView.scrollToPosition(mManager.getPosition(currentid));
			isModified = true;
			break;
		case COMMAND_MOVEDOWN:
			mManager.moveDown(currentid);
			mTreeView.scrollToPosition(mManager.getPosition(currentid));
			isModified = true;
			break;
		case COMMAND_CUT:// cut
			// When a text field has focus, the command edits its text through the system
			// clipboard; in the tree it works on whole nodes.
			if (focused.equals(mAddNewEditText) || focused.equals(mContentEditText)) {
				// cut text in EditText
				ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				EditTextUtils.textCut((EditText)focused, cm);
			} else if (focused.equals(mTreeView)) {
				if (currentid != null) {
					// The pane's pending edit is stored first, so the cut subtree includes it. The
					// selection is then cleared because the selected node no longer exists.
					updateContent();
					mClipboard = mManager.readToClipboard(currentid);
					mManager.removeRecursively(currentid);
					mAdapter.unSelect();
					isModified = true;
				}
			}
			break;
		case COMMAND_COPY:// copy
			if (focused.equals(mAddNewEditText) || focused.equals(mContentEditText)) {
				// copy text in EditText
				ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				EditTextUtils.textCopy((EditText)focused, cm);
			} else if (focused.equals(mTreeView)) {
				if (currentid != null) {
					updateContent();
					mClipboard = mManager.readToClipboard(currentid);
				}
			}
			break;
		case COMMAND_PASTE:// paste
			if (focused.equals(mAddNewEditText) || focused.equals(mContentEditText)) {
				ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				EditTextUtils.textPaste((EditText)focused, cm);
			} else if (focused.equals(mTreeView)) {
				// A null result means nothing was inserted; the selection and the modified flag
				// are then left alone.
				newid = mManager.pasteFromClipboard(mClipboard, currentid);
				if (newid != null) {
					select(newid);
					isModified = true;
				}
			}
			break;
		case COMMAND_SEARCH:
			removeDialog(DIALOG_SEARCH);
			showDialog(DIALOG_SEARCH);
			break;
		// Both directions walk the full id list, which holds all nodes in document order. This is
		// why the match is then expanded into view. With a selection, the walk starts from it.
		// Without one, next starts before the first node and previous after the last, so the first
		// step lands on the first or last node. For example, with ids a, b, c, d, where only d
		// matches and b is selected, next checks c and then d. Previous from b checks a and then
		// runs off the front, which reports "not found"; the search does not wrap around.
		case COMMAND_SEARCH_NEXT:
		case COMMAND_SEARCH_PREV:
			String query = mAdapter.getQueryWord();
			List<Integer> matchedId = mManager.search(query);
			if (matchedId.size() == 0) {
				Toast.makeText(this, getString(R.string.error_no_query), Toast.LENGTH_SHORT).show();
				break;
			}
			List<Integer> idlist = mManager.getIdList();
			int next_idx = 0;
			if (currentid != null) {
				next_idx = idlist.indexOf(currentid);
			} else {
				if (id == COMMAND_SEARCH_NEXT) {
					next_idx = -1;
				} else if (id == COMMAND_SEARCH_PREV) {
					next_idx = idlist.size();
				}
			}
			do {// find the first node matches
				if (id == COMMAND_SEARCH_NEXT) {
					next_idx++;
				} else if (id == COMMAND_SEARCH_PREV) {
					next_idx--;
				} else {
					Toast.makeText(this, getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
					return;
				}
				if (next_idx >= idlist.size() || next_idx < 0) {
					Toast.makeText(this, getString(R.string.error_search_not_found, query), Toast.LENGTH_SHORT).show();
					return;
				}
			} while (!matchedId.contains(idlist.get(next_idx)));
			// Only the first jump records a return point, so a run of searches goes back to where
			// the search began.
			if (mLineToBack < 0) {
				setLineToBack(idlist.indexOf(currentid));
			}
			mManager.expandToId(idlist.get(next_idx));
			select(idlist.get(next_idx));
			break;
		case COMMAND_REPLACE:
			String query_replace = mAdapter.getQueryWord();
			// Replace works on the query of the last search, so it needs a search to have set one.
			if(query_replace == null) {
				Toast.makeText(this, getString(R.string.error_not_searched), Toast.LENGTH_SHORT).show();
				break;
			}
			removeDialog(DIALOG_REPLACE);
			showDialog(DIALOG_REPLACE);
			break;
		case COMMAND_TOGGLE_TWO_PANE:
			mContentSplitView.toggleSubView();
			break;
		case COMMAND_TOGGLE_NEW_ITEM:
			mAddNewSplitView.toggleSubView();
			break;
		// Focus cycles from the add-new field to the tree, from the tree to the content pane or
		// else the add-new field, and from the content pane to the add-new field or else the tree.
		// A minimized pane is always skipped.
		case COMMAND_SWITCH:// switch focus
			// if addnew -> treeView
			if (focused.equals(mAddNewEditText)) { 
				mTreeView.requestFocus();

			// if treeview -> content or add new
			} else if (focused.equals(mTreeView)) { 
				if (!mContentSplitView.isSubViewMinimized()) {
					mContentEditText.requestFocus();
				} else if (!mAddNewSplitView.isSubViewMinimized()) {
					mAddNewEditText.requestFocus();
				}

			// if content -> add new or tree view
			} else if (focused.equals(mContentEditText)) { 
				if (!mAddNewSplitView.isSubViewMinimized()) {
					// go to add new
					mAddNewEditText.requestFocus();
				} else { // go to tree view
					mTreeView.requestFocus();
				}
			}
			break;
		case COMMAND_SAVE:
			updateContent();
			// The copy is taken after the pane's edit has been stored. If there is no current file
			// or the write fails, the save-as chooser opens, and the pending follow-up action
			// waits for its result in onActivityResult.
			mManagerToSave = mManager.clone();
			if (!saveToCurrentFile()) {
				saveAsActivity();
			} else if (mDoAfterConfirmSave != null) {
				mDoAfterConfirmSave.doProcess();
				mDoAfterConfirmSave = null;
			}
			break;
		case COMMAND_SAVE_AS:
			updateContent();
			mManagerToSave = mManager.clone();
			saveAsActivity();
			break;
		case COMMAND_OPEN:
			// Open, open recent and new file share one pattern: with unsaved changes, the real
			// action is deferred behind the save confirmation.
			if(isModified) {
				showConfirmSaveDialog(
					new DoAfterConfirmSave() {
						public void doProcess() {
							openFileActivity();
						}
					});
			} else {
				openFileActivity();
			}
			break;
		case COMMAND_OPEN_RECENT:
			if(isModified) {
				showConfirmSaveDialog(
					new DoAfterConfirmSave() {
						public void doProcess() {
							removeDialog(DIALOG_RECENTLY_USED);
							showDialog(DIALOG_RECENTLY_USED);
						}
					});
			} else {
				removeDialog(DIALOG_RECENTLY_USED);
				showDialog(DIALOG_RECENTLY_USED);
			}
			break;
		case COMMAND_NEWFILE:
			if(isModified) {
				showConfirmSaveDialog(
					new DoAfterConfirmSave() {
						public void doProcess() {
							newFile();
						}
					});
			} else {
				newFile();
			}
			break;
		case COMMAND_EXPAND_ALL:
			// A null id stands for the root, so the whole tree is expanded; collapse-all below
			// works the same way.
			mManager.expandEverythingBelow(null);
			break;
		case COMMAND_COLLAPSE_ALL:
			mManager.collapseChildren(null);
			break;
		case COMMAND_CONTENT_EDITOR:
			// The full-screen editor gets the pane's current text and the node's subject as its
			// title; its result comes back in onActivityResult under REQUEST_EDIT_CONTENT.
			if (currentid != null) {
				Intent intent = new Intent(this, TextEditor.class);
				intent.putExtra(TextEditor.KEY_STRING, mContentEditText.getText().toString());
				intent.putExtra(TextEditor.KEY_TITLE, mManager.getSubject(currentid));
				startActivityForResult(intent, REQUEST_EDIT_CONTENT);
			}
			break;
		case COMMAND_EXPAND_BELOW:
			mManager.expandEverythingBelow(currentid);
			break;
		case COMMAND_EDIT_NODE:
			removeDialog(DIALOG_EDIT);
			showDialog(DIALOG_EDIT);
			break;
		case COMMAND_CREATE_SHORTCUT:
			// A shortcut points to a file path, so the tree must have been saved to a file first.
			if (mFileName == null || mDirName == null) {
				Toast.makeText(this, getString(R.string.error_filename_needed), Toast.LENGTH_SHORT).show();
			} else {
				removeDialog(DIALOG_CREATE_SHORTCUT);
				showDialog(DIALOG_CREATE_SHORTCUT);
			}
			break;
		case COMMAND_ADD_BOOKMARK:
			if (currentid == null) { 
				Toast.makeText(this, getString(R.string.error_not_selected), Toast.LENGTH_SHORT).show();
			} else {
				// Bookmarks are keyed by line, the index in the full id list, and each line can
				// hold at most one bookmark.
				int line = mManager.getIdList().indexOf(currentid);
				if (mBookmarks.contains(line)) {
					Toast.makeText(this, getString(R.string.error_bookmark_exists), Toast.LENGTH_SHORT).show();
				} else {
					removeDialog(DIALOG_ADD_BOOKMARK);
					showDialog(DIALOG_ADD_BOOKMARK);
				}
			}
			break;
		case COMMAND_BOOKMARKS:
			removeDialog(DIALOG_BOOKMARKS);
			showDialog(DIALOG_BOOKMARKS);
			break;
		case COMMAND_MANAGE_BOOKMARKS:
			Intent intent = new Intent(this, BookmarkManager.class);
			intent.putExtra(BookmarkManager.KEY_BOOKMARKS, mBookmarks.toStringArray());
			// The total number of lines is passed along with the bookmarks.
			intent.putExtra(BookmarkManager.KEY_MAXLINE, mManager.getIdList().size());
			startActivityForResult(intent, REQUEST_MANAGE_BOOKMARKS);
			break;
		case COMMAND_BACK:
			// selectLine ignores a line outside the tree, and the return point is cleared either
			// way.
			selectLine(mLineToBack);
			unsetLineToBack();
			break;
		}
	}

	/**
	 * Loads a file into a new tree. It returns false after a toast if the file is missing,
	 * unreadable or cannot be parsed, and in that case leaves the current tree and file identity
	 * as they were. On success it adopts the file's name and folder, binds a new adapter with no
	 * selection, optionally collapses everything, clears isModified, moves the path to the front
	 * of the recent list and loads that file's bookmarks.
	 */
	private boolean loadFile(File file) {
		if (!file.exists()) {
			Toast.makeText(TreeNote.this, 
					getString(R.string.error_file_not_found, file.getAbsolutePath()),
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!file.canRead()) {
			Toast.makeText(TreeNote.this,
					getString(R.string.error_read_protected, file.getAbsolutePath()),
					Toast.LENGTH_SHORT).show();
			return false;
		} else { // try to load
			String indent = TreeNotePrefs.getIndentStr(this);
			String encoding = TreeNotePrefs.getEncoding(TreeNote.this);
			TreeNoteStateManager manager = 
				TreeNoteStateManager.loadFile(file, indent, encoding);
			if (manager == null) {
				Toast.makeText(TreeNote.this,
						getString(R.string.error_load_failed, file.getAbsolutePath()),
						Toast.LENGTH_SHORT).show();
				return false;
			} else { // successfully loaded
				mFileName = file.getName();
				mDirName = file.getParent();
				mManager = manager;
				int fontsize = Integer.parseInt(TreeNotePrefs.getFontSize(this));
				mAdapter = new TreeNoteAdapter(TreeNote.this, mManager, 
						LEVEL_NUMBER, fontsize);
				mTreeView.setAdapter(mAdapter);
				mAdapter.unSelect();
				if(TreeNotePrefs.getCollapsedOnLoad(TreeNote.this)) {
					mManager.collapseChildren(null);
				}
				isModified = false;
				updateRecentlyUsed(file.getAbsolutePath());
				mBookmarks = new TreeNoteBookmark();
				mBookmarks.loadBookmarks(getFilesDir(), mDirName, mFileName);
				return true;
			}
		}
	}

	/**
	 * Starts an empty, unmodified tree with no file name, so the next save goes through the
	 * chooser. The previous folder is kept as the chooser's start, and external storage is used
	 * when there is none. The recent-files list is left as it is.
	 */
	private void newFile() {
		mFileName = null;
		if (mDirName == null) {
			mDirName = Environment.getExternalStorageDirectory().getPath(); 
		}
		mManager = new TreeNoteStateManager();
		int fontsize = Integer.parseInt(TreeNotePrefs.getFontSize(this));
		mAdapter = new TreeNoteAdapter(TreeNote.this, mManager, 
				LEVEL_NUMBER, fontsize);
		mTreeView.setAdapter(mAdapter);
		mAdapter.unSelect();
		mBookmarks = new TreeNoteBookmark();
		isModified = false;
		// set focus to add new text
		mAddNewEditText.requestFocus();
	}

	/**
	 * Writes mManagerToSave, which the caller must have set, to the given file. It refuses a path
	 * that is a directory or an existing read-only file. On success it takes that file's name and
	 * folder as the current file, clears the copy and the modified flag, and returns true. On
	 * failure it shows a toast and returns false, keeping the copy for a retry.
	 */
	private boolean saveToFile(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				Toast.makeText(TreeNote.this,
						getString(R.string.error_isdirectory, file.getAbsolutePath()),
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				if(!file.canWrite()) {
					Toast.makeText(TreeNote.this,
							getString(R.string.error_write_protected, file.getAbsolutePath()),
							Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		updateContent();
		String indent = TreeNotePrefs.getIndentStr(TreeNote.this);
		String encoding = TreeNotePrefs.getEncoding(this);
		String newline = TreeNotePrefs.getNewLineChar(this);
		if (mManagerToSave.saveFile(file, indent, encoding, newline)) {
			Toast.makeText(this, getString(R.string.message_saved, file.getAbsolutePath()),
					Toast.LENGTH_SHORT).show();
			mFileName = file.getName();
			mDirName = file.getParent();
			mManagerToSave = null;
			isModified = false;
			return true;
		} else {
			Toast.makeText(TreeNote.this,
					getString(R.string.error_not_saved, file.getAbsolutePath()),
					Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Returns false without writing when the tree has no file yet, which makes the save command
	 * fall back to the chooser.
	 */
	private boolean saveToCurrentFile() {
		if(mDirName != null && mFileName != null) { // save to current file
			File file = new File(mDirName + "/" + mFileName);
			return saveToFile(file);
		}
		return false;
	}

	/**
	 * Opens the file chooser in save mode at the current folder; the chosen path comes back under
	 * REQUEST_SAVE_AS.
	 */
	private void saveAsActivity() {
		Intent intent = new Intent(TreeNote.this, FileChooser.class);
		intent.putExtra("FileChooserMode", "ModeSAVE");
		intent.putExtra("FileChooserDirName", mDirName);
		startActivityForResult(intent, REQUEST_SAVE_AS);
	}

	private void openFileActivity() {
		Intent intent = new Intent(TreeNote.this, FileChooser.class);
		intent.putExtra("FileChooserMode", "ModeOPEN");
		intent.putExtra("FileChooserDirName", mDirName);
		intent.putExtra("FileChooserFontSize", 
				Integer.parseInt(TreeNotePrefs.getFontSize(this)));
		startActivityForResult(intent, REQUEST_OPEN_FILE);
	}

	/**
	 * Stores the content pane's text as the selected node's content; the subject argument is null
	 * here. The flag is set only when change reports that something changed. With no selection it
	 * does nothing. Callers run it before they read, copy or write the tree.
	 */
	void updateContent() {
		Integer id = mAdapter.getSelectedId();
		if (id != null) { 
			if (mManager.change(id, null, mContentEditText.getText().toString())) {
				isModified = true;
			}
		}
	}

	/**
	 * Shows a node's content without marking the tree modified: setText fires mTextWatcher, so the
	 * earlier flag value is put back afterwards.
	 */
	void displayContent(CharSequence text) {
		// preserve modified flag because setText will set it
		boolean old_mod = isModified;
		mContentEditText.setText(text);
		isModified = old_mod;
	}

	void setFocusToTreeView() {
		mTreeView.requestFocus();
	}

	/**
	 * Selects a node by its index in the full id list, expanding its ancestors first so that its
	 * row exists in the visible list. It returns false for an index outside the tree, for example
	 * a bookmark beyond the last node.
	 */
	private boolean selectLine(int line) {
		List<Integer> idlist = mManager.getIdList();
		if(line >= 0 && line < idlist.size()) {
			Integer newid = idlist.get(line);
			mManager.expandToId(newid);
			select(newid);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * getPosition gives the node's row among the visible items; the list scrolls to that row and
	 * then selects it there.
	 */
	private void select(Integer id) {
		mAdapter.handleItemSelect(null, id);
		mTreeView.scrollToPosition(mManager.getPosition(id));
		mTreeView.setSelection(mManager.getPosition(id));
	}

	/**
	 * The return point and the Back button's enabled state are always changed together, here and
	 * in unsetLineToBack.
	 */
	private void setLineToBack(int line) {
		mLineToBack = line;
		mToolbar.findViewById(R.id.ButtonBack).setEnabled(true);
	}

	private void unsetLineToBack() {
		mLineToBack = -1;
		mToolbar.findViewById(R.id.ButtonBack).setEnabled(false);
	}

	public void openOptionsMenu () {
		super.openOptionsMenu();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	/**
	 * Menu items mostly map onto commands. The interface dialog and the preferences screen are
	 * opened directly. Every item, known or not, reports the event as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.MenuNew:
			performCommand(COMMAND_NEWFILE);
			break;
		case R.id.MenuOpen:
			performCommand(COMMAND_OPEN);
			break;
		case R.id.MenuSave:
			performCommand(COMMAND_SAVE);
			break;
		case R.id.MenuSaveAs:
			performCommand(COMMAND_SAVE_AS);
			break;
		case R.id.MenuOpenRecent:
			performCommand(COMMAND_OPEN_RECENT);
			break;
		case R.id.MenuCreateShortcut:
			performCommand(COMMAND_CREATE_SHORTCUT);
			break;
		case R.id.MenuDoSearch:
			performCommand(COMMAND_SEARCH);
			break;
		case R.id.MenuReplace:
			performCommand(COMMAND_REPLACE);
			break;
		case R.id.MenuSearchNext:
			performCommand(COMMAND_SEARCH_NEXT);
			break;
		case R.id.MenuSearchPrev:
			performCommand(COMMAND_SEARCH_PREV);
			break;
		case R.id.MenuInterface:
			removeDialog(DIALOG_UI_SETTING);
			showDialog(DIALOG_UI_SETTING);
			break;
		case R.id.MenuExpandAll:
			performCommand(COMMAND_EXPAND_ALL);
			break;
		case R.id.MenuCollapseAll:
			performCommand(COMMAND_COLLAPSE_ALL);
			break;
		case R.id.MenuExpandBelow:
			performCommand(COMMAND_EXPAND_BELOW);
			break;
		case R.id.MenuContentEditor:
			performCommand(COMMAND_CONTENT_EDITOR);
			break;
		case R.id.MenuPrefs:
			Intent intent = new Intent(this, TreeNotePrefs.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	/**
	 * Moves the path to the front without duplicates and drops the oldest entries beyond the cap.
	 * For example, [a, b, c] after opening b becomes [b, a, c], and an eleventh distinct path
	 * pushes out the last one.
	 */
	private void updateRecentlyUsed(String newFile) {
		while(mRecentlyUsedFiles.contains(newFile)) {
			mRecentlyUsedFiles.remove(newFile);
		}
		mRecentlyUsedFiles.addFirst(newFile);
		while(mRecentlyUsedFiles.size() > MAX_RECENTLY_USED) {
			mRecentlyUsedFiles.removeLast();
		}
	}
	
	/**
	 * Handles results from the file chooser, the content editor and the bookmark manager. A result
	 * other than OK leaves everything as it was; for save-as it also drops the pending follow-up
	 * action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode) {
		case REQUEST_OPEN_FILE:
			if (resultCode != RESULT_OK) {
				break;
			}
			String pathToOpen = intent.getStringExtra("FileChooserFilePath");
			if(pathToOpen != null)
			{
				// If the load fails, loadFile has already shown the reason, and the current tree
				// stays.
				loadFile(new File(pathToOpen));
			}
			break;
		case REQUEST_SAVE_AS:
			if (resultCode != RESULT_OK) {
				mDoAfterConfirmSave = null;
				break;
			}
			String pathToSave = intent.getStringExtra("FileChooserFilePath");
			if(pathToSave != null)
			{
				// A failed write reopens the chooser. The follow-up action and the copy to save
				// both stay set, so a later successful choice still completes the original
				// request.
				if(!saveToFile(new File(pathToSave))) { // retry
					saveAsActivity();
					break;
				}
				updateRecentlyUsed(pathToSave);
				if (mDoAfterConfirmSave != null) {
					mDoAfterConfirmSave.doProcess();
					mDoAfterConfirmSave = null;
				}
			}
			break;
		case REQUEST_EDIT_CONTENT:
			if (resultCode != RESULT_OK) {
				break;
			}
			String result = intent.getStringExtra(TextEditor.KEY_STRING);
			if (result != null) {
				// setText marks the tree modified through the watcher, and updateContent then
				// stores the text in the node that is selected at this moment.
				mContentEditText.setText(result);
				updateContent();
			}
			break;
		case REQUEST_MANAGE_BOOKMARKS:
			if (resultCode != RESULT_OK) {
				break;
			}
			String[] bookmarkStrings = intent.getStringArrayExtra(BookmarkManager.KEY_BOOKMARKS);
			if (bookmarkStrings != null) {
				mBookmarks.loadFromStringArray(bookmarkStrings);
			}
			break;
		}
	}

	/**
	 * Stores the follow-up action before showing the dialog, whose buttons read the field when
	 * they are clicked.
	 */
	private void showConfirmSaveDialog(DoAfterConfirmSave process) {
		mDoAfterConfirmSave = process;
		showDialog(DIALOG_CONFIRM_SAVE);
	}

	/**
	 * Builds each dialog from the current state. Dialogs with text fields size them to the tree
	 * view's width.
	 */
	@Override
	protected Dialog onCreateDialog(int dialog_id) {
		Dialog dialog = null;
		switch(dialog_id) {
		// Renames the node that was selected when the dialog was built; its id is captured for the
		// OK handler.
		case DIALOG_EDIT: { // edit dialog
			final EditText editText =
				new EditText(this);
			int contentWidth = mTreeView.getWidth();
			editText.setMinWidth(contentWidth);
			editText.setMaxWidth(contentWidth);
			final Integer id_to_edit = mAdapter.getSelectedId();
			editText.setText(mManager.getSubject(id_to_edit));
			dialog = 
				new AlertDialog.Builder(this)
				.setView(editText)
				.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String subject = editText.getText().toString();
						mManager.change(id_to_edit, subject, null);
						isModified = true;
					}
				})
				.setNegativeButton(R.string.label_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setCancelable(true)
				.create();
			if (mDontDim) {
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}

			// setup listeners
			final Dialog dialog_edit = dialog;
			editText.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = true;
					// Enter moves focus to the OK button instead of adding a newline; the user
					// still has to press OK.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							((AlertDialog)dialog_edit).getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
						}
					} else {
						handled = false;
					}
					return handled;
				}
			});

			}break;
		case DIALOG_SEARCH: { // search dialog
			final EditText editText =
				new EditText(this);
			int contentWidth = mTreeView.getWidth();
			editText.setMinWidth(contentWidth);
			editText.setMaxWidth(contentWidth);
			editText.setSingleLine(true);
			editText.setText(mAdapter.getQueryWord());
			dialog = 
				new AlertDialog.Builder(this)
				.setView(editText)
				.setTitle(R.string.label_search)
				.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String query = editText.getText().toString();
						// An empty query clears the search; any other query is stored and jumps to
						// the next match at once.
						if(query.length() == 0) {
							mAdapter.setSearch(null);
						} else {
							mAdapter.setSearch(query);
							performCommand(COMMAND_SEARCH_NEXT);
						}
					}
				})
				.setNegativeButton(R.string.label_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setCancelable(true)
				.create();
			}break;
		case DIALOG_REPLACE: { // replace dialog
			final EditText editText =
				new EditText(this);
			int contentWidth = mTreeView.getWidth();
			editText.setMinWidth(contentWidth);
			editText.setMaxWidth(contentWidth);
			editText.setSingleLine(true);
			// The query is captured when the dialog is built, and the title shows it.
			final String query = mAdapter.getQueryWord();
			dialog = 
				new AlertDialog.Builder(this)
				.setView(editText)
				.setTitle(getString(R.string.label_replace_title, query))
				.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String replace = editText.getText().toString();
						// The pane's text goes into the tree first, and the pane then shows the
						// replaced content, so the old text is not written back later.
						updateContent();
						mManager.replaceAll(query, replace);
						mAdapter.setSearch(null);
						Integer id_replaced = mAdapter.getSelectedId();
						if (id_replaced != null) {
							displayContent(mManager.getContent(id_replaced));
						}
						isModified = true;
					}
				})
				.setNegativeButton(R.string.label_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setCancelable(true)
				.create();
			}break;
		case DIALOG_CONFIRM_SAVE: { // save confirmation dialog
			dialog = 
				new AlertDialog.Builder(this)
				.setMessage(getString(R.string.message_confirm_save))
				.setNegativeButton(getString(R.string.label_NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mDoAfterConfirmSave != null) {
							mDoAfterConfirmSave.doProcess();
							mDoAfterConfirmSave = null;
						} else {
							Log.e("TreeNote", "error: mDoAfterConfirmSave == null");
						}
					}
				})
				.setPositiveButton(getString(R.string.label_YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						performCommand(COMMAND_SAVE);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mDoAfterConfirmSave = null;
					}
				})
				.setCancelable(true)
				.create();
			}break;
		case DIALOG_RECENTLY_USED: { // recently used files dialog
			dialog = 
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.label_recently_used))
				.setItems(mRecentlyUsedFiles.toArray(new String[0]),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String path = mRecentlyUsedFiles.get(which);
						// Any save confirmation has already happened in the open-recent command,
						// so the file is loaded directly.
						loadFile(new File(path));
					}
				})
				.setCancelable(true)
				.create();
			}break;
		case DIALOG_UI_SETTING: { // interface dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.ui_dialog, null);
			final EditText editText_contentWidth = 
				(EditText)layout.findViewById(R.id.ContentWidthEditText);
			// The splitter position is the main pane's share from 0 to 1. The field shows the
			// other pane's width in percent, rounded. For example, a position of 0.85 shows 15, and
			// entering 15 sets the position back to 0.85.
			editText_contentWidth.setText(
					String.valueOf(Math.round(
						100*(1-mContentSplitView.getSplitterPositionPercent()))));
			editText_contentWidth.setFilters(new InputFilter[]{new PercentFilter()});
			final EditText editText_newTextWidth = 
				(EditText)layout.findViewById(R.id.AddNewWidthEditText);
			editText_newTextWidth.setText(
					String.valueOf(Math.round(
						100*(1-mAddNewSplitView.getSplitterPositionPercent()))));
			editText_newTextWidth.setFilters(new InputFilter[]{new PercentFilter()});
			final CheckBox checkBox_singleLineSubject =
				(CheckBox)layout.findViewById(R.id.CheckBoxSingleLineSubject);
			checkBox_singleLineSubject.setChecked(mAdapter.getSingleLineMode());
			TextView contentWidthLabel =
				(TextView)layout.findViewById(R.id.ContentWidthLabel);
			contentWidthLabel.setTextSize(checkBox_singleLineSubject.getTextSize());
			contentWidthLabel.setTextColor(checkBox_singleLineSubject.getCurrentTextColor());
			TextView addNewWidthLabel =
				(TextView)layout.findViewById(R.id.AddNewWidthLabel);
			addNewWidthLabel.setTextSize(checkBox_singleLineSubject.getTextSize());
			addNewWidthLabel.setTextColor(checkBox_singleLineSubject.getCurrentTextColor());
	
			dialog = 
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.menu_interface))
				.setView(layout)
				.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// A field left empty keeps its pane's width.
						if (editText_contentWidth.length() > 0) {
							// An entered width of 15 gives 1 - 15/100 = 0.85 as the splitter
							// position.
							mContentSplitView.setSplitterPositionPercent(1-Float.valueOf(
										editText_contentWidth.getText().toString())/100);
						}
						if (editText_newTextWidth.length() > 0) {
							mAddNewSplitView.setSplitterPositionPercent(1-Float.valueOf(
										editText_newTextWidth.getText().toString())/100);
						}
						mAdapter.setSingleLineMode(checkBox_singleLineSubject.isChecked());
						mAdapter.refresh();
					}
				})
				.setCancelable(true)
				.create();
			}break;
		// The shortcut is a VIEW intent with this file's URI aimed at this activity, which
		// onCreate loads through its file-scheme branch. It is handed to the launcher's
		// shortcut-install broadcast under the file's name.
		case DIALOG_CREATE_SHORTCUT:
			dialog =
				new AlertDialog.Builder(this)
				.setMessage(getString(R.string.message_confirm_create_shortcut, mFileName))
				.setNegativeButton(getString(R.string.label_NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setPositiveButton(getString(R.string.label_YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
						shortcutIntent.setClassName(TreeNote.this, TreeNote.class.getName());
						shortcutIntent.setData(Uri.fromFile(new File(mDirName + "/" + mFileName)));

						Intent installIntent = new Intent();
						installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
						installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mFileName);
						installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
						sendBroadcast(installIntent);
					}
				})
				.setCancelable(true)
				.create();
			break;
		case DIALOG_ADD_BOOKMARK:
			final EditText editText_bookmark =
				new EditText(this);
			int contentWidth_ed = mTreeView.getWidth();
			editText_bookmark.setMinWidth(contentWidth_ed);
			editText_bookmark.setMaxWidth(contentWidth_ed);
			final Integer id_to_add = mAdapter.getSelectedId();
			final int line_to_add = mManager.getIdList().indexOf(id_to_add);
			editText_bookmark.setText(mManager.getSubject(id_to_add));
			dialog = 
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.label_add_bookmark, line_to_add+1))
				.setView(editText_bookmark)
				.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String subject = editText_bookmark.getText().toString();
						mBookmarks.add(line_to_add, subject);
					}
				})
				.setNegativeButton(R.string.label_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setCancelable(true)
				.create();

			// setup listeners
			final Dialog dialog_bm = dialog;
			editText_bookmark.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = true;
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							((AlertDialog)dialog_bm).getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
						}
					} else {
						handled = false;
					}
					return handled;
				}
			});
			break;
		// Lists the bookmarks followed by one extra item that opens the bookmark manager. For
		// example, with 3 bookmarks, items 0 to 2 jump to their lines and item 3 opens the
		// manager.
		case DIALOG_BOOKMARKS: { // bookmarks dialog
			String[] bm = mBookmarks.toStringArray();
			final int n = bm.length;
			final String[] items = new String[n+1];
			System.arraycopy(bm, 0, items, 0, bm.length);
			items[n] = getString(R.string.label_manage_bookmarks);
			dialog =
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.label_bookmarks))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == n) {
							performCommand(COMMAND_MANAGE_BOOKMARKS);
						} else {
							Integer id = mAdapter.getSelectedId();
							// The line to return to is recorded before jumping, and only if the
							// jump succeeds. Unlike search, every bookmark jump replaces the
							// return point.
							int line_to_back = mManager.getIdList().indexOf(id);
							int line = mBookmarks.getLinenumber(which);
							if (selectLine(line)) {
								setLineToBack(line_to_back);
							} else {
								Toast.makeText(TreeNote.this, 
										getString(R.string.error_bookmark_ob),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				})
				.setCancelable(true)
				.create();
			}break;
		}
		return dialog;
	}
}
