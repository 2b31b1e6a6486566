/*
 * Opens the preferences screen from TreeNote's menu and checks its summaries. It then sets
 * preferences directly and checks what they do in TreeNote: key capture for shortcuts, font and
 * spacing, load and save formats, fallback for bad stored values, the default shortcut commands,
 * Menu as the modifier key, and the text editor's shortcuts.
 */
package jp.qualefen.noname.treenote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Preferences and keyboard shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest extends Screen {
	/**
	 * Builds the prefs screen from the intent the menu started, and lets queued work run before
	 * returning it.
	 */
	private TreeNotePrefs openPrefs() {
		menu(R.id.MenuPrefs);
		Intent started = nextStarted();
		assertEquals(TreeNotePrefs.class.getName(), started.getComponent().getClassName());
		TreeNotePrefs prefs = Robolectric.buildActivity(TreeNotePrefs.class, started).setup().get();
		idle();
		return prefs;
	}

	@SuppressWarnings("deprecation")
	private static Preference pref(TreeNotePrefs prefs, int keyId) {
		return prefs.findPreference(prefs.getString(keyId));
	}

	private static SharedPreferences stored() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void screenOpensWithSummariesAndShowsAPickedLabel() {
		launch();
		TreeNotePrefs prefs = openPrefs();
		// Default summaries: font size 16, indent ".", Left Alt as modifier, H for promote, and
		// UNKNOWN for the add-new toggle, which has no key.
		assertEquals("16", pref(prefs, R.string.pref_key_fontsize).getSummary());
		assertEquals(".", pref(prefs, R.string.pref_key_indentstr).getSummary());
		assertEquals("Left Alt", pref(prefs, R.string.pref_key_modkey).getSummary());
		assertEquals("H", pref(prefs, R.string.pref_key_promote).getSummary());
		assertEquals("UNKNOWN", pref(prefs, R.string.pref_key_togglenew).getSummary());
		ListPreference newline = (ListPreference) pref(prefs, R.string.pref_key_newline);
		// The change listener accepts the value and sets the summary to the list's label rather
		// than the stored value.
		assertTrue(newline.getOnPreferenceChangeListener().onPreferenceChange(newline, "CRLF"));
		assertEquals(prefs.getString(R.string.pref_label_newline_crlf), newline.getSummary());
	}

	@Test
	public void aShortcutKeyIsSetByPressingIt() throws Exception {
		launch();
		TreeNotePrefs prefs = openPrefs();
		Preference demote = pref(prefs, R.string.pref_key_demote);
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// The row is found by identity and clicked to open the key dialog.
			if (list.getItemAtPosition(i) == demote) {
				list.performItemClick(null, i, 0);
			}
		}
		// Left Alt alone is a modifier, so the dialog stays open. Y closes it and is stored as its
		// key code, with "Y" as the summary.
		dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT));
		assertTrue(dialog().isShowing());
		dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Y));
		assertFalse(dialog().isShowing());
		assertEquals("Y", demote.getSummary());
		assertEquals(KeyEvent.KEYCODE_Y, stored().getInt(prefs.getString(R.string.pref_key_demote), 0));
		leave();

		open(file("n.txt", ".A\n.B\n"));
		click(1);
		// After relaunch the new key works: Y demotes B under A.
		shortcut(KeyEvent.KEYCODE_Y);
		assertEquals(asList("A", "  B"), rows());
	}

	@Test
	public void appearancePreferencesApplyOnResume() throws Exception {
		open(file("n.txt", ".A\n..B\n"));
		setPref(R.string.pref_key_fontsize, "24");
		setPref(R.string.pref_key_linespacing, "10");
		setPref(R.string.pref_key_dontdim, true);
		controller.pause().resume();
		idle();
		// The font size preference is in sp, so the expected pixel size is 24 times scaledDensity.
		float px = 24 * activity.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(px, content().getTextSize(), 0.1f);
		assertEquals(px, field(R.id.AddNewEditText).getTextSize(), 0.1f);
		// Child 1 of a tree row is its title text.
		TextView row = (TextView) ((ViewGroup) adapter().getView(0, null, tree())).getChildAt(1);
		assertEquals(px, row.getTextSize(), 0.1f);
		// Line spacing comes out as top padding in pixels.
		assertEquals(10, row.getPaddingTop());
		longClick(0);
		// With dontdim on, the long-click dialog lacks the dim flag.
		assertEquals(0, dialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		leave();

		// With collapsedonload on, B stays hidden under its parent after loading.
		setPref(R.string.pref_key_collapsedonload, true);
		open(file("n.txt", ".A\n..B\n"));
		assertEquals(asList("A"), rows());
	}

	@Test
	public void formatPreferencesApplyToLoadAndSave() throws Exception {
		setPref(R.string.pref_key_indentstr, "*");
		setPref(R.string.pref_key_encoding, "Shift_JIS");
		setPref(R.string.pref_key_newline, "CRLF");
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sjis.txt");
		// Indent "*", Shift_JIS and CRLF all apply. B's body line survives the load, and saving
		// writes back the same bytes.
		byte[] text = "*\u3042\r\n**B\r\nline\r\n".getBytes("Shift_JIS");
		Files.write(f.toPath(), text);
		open(f);
		assertEquals(asList("\u3042", "  B"), rows());
		press(R.id.ButtonSave);
		assertArrayEquals(text, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void badStoredModifierOrNewlineFallsBackToTheDefault() throws Exception {
		// 3 is not a valid modifier and LFCR is not a valid newline. Both are removed from storage
		// and their defaults are used, so L still demotes and the file is saved with LF.
		stored().edit().putInt(RuntimeEnvironment.getApplication().getString(R.string.pref_key_modkey), 3).commit();
		setPref(R.string.pref_key_newline, "LFCR");
		File f = file("n.txt", ".A\n.B\n");
		open(f);
		click(1);
		shortcut(KeyEvent.KEYCODE_L);
		press(R.id.ButtonSave);
		assertEquals(".A\n..B\n", read(f));
		assertFalse(stored().contains(activity.getString(R.string.pref_key_modkey)));
		assertFalse(stored().contains(activity.getString(R.string.pref_key_newline)));
	}

	@Test
	public void defaultShortcutsRunTheirCommands() throws Exception {
		File f = file("n.txt", ".A\n.B\n.C\n");
		open(f);
		click(1);
		// L demotes B, H promotes it back, and J moves it below C. After the clipboard keys the
		// tree has two B rows, and S saves them.
		shortcut(KeyEvent.KEYCODE_L);
		assertEquals(asList("A", "  B", "C"), rows());
		shortcut(KeyEvent.KEYCODE_H);
		shortcut(KeyEvent.KEYCODE_J);
		assertEquals(asList("A", "C", "B"), rows());
		shortcut(KeyEvent.KEYCODE_K);
		shortcut(KeyEvent.KEYCODE_X);
		shortcut(KeyEvent.KEYCODE_V);
		shortcut(KeyEvent.KEYCODE_C);
		shortcut(KeyEvent.KEYCODE_V);
		assertEquals(asList("A", "C", "B", "B"), rows());
		shortcut(KeyEvent.KEYCODE_S);
		assertEquals(".A\n.C\n.B\n.B\n", read(f));
	}

	@Test
	public void menuAsModifierOpensTheOptionsMenuWhenPressedAlone() throws Exception {
		setPref(R.string.pref_key_modkey, "MENU");
		open(file("n.txt", ".A\n.B\n"));
		click(1);
		KeyEvent menuDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// With Menu as modifier, L pressed between its down and up demotes B. Menu pressed alone
		// still opens the options menu.
		activity.getWindow().getDecorView().dispatchKeyEventPreIme(menuDown);
		windowKey(activity, KeyEvent.KEYCODE_L, 0);
		activity.getWindow().getDecorView().dispatchKeyEventPreIme(KeyEvent.changeAction(menuDown, KeyEvent.ACTION_UP));
		assertEquals(asList("A", "  B"), rows());
		windowKey(activity, KeyEvent.KEYCODE_MENU, 0);
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.MenuExpandBelow));
	}

	@Test
	public void editorShortcutsSelectUndoCutCopyPasteAndSave() throws Exception {
		open(file("n.txt", ".A\nabc\n"));
		click(0);
		menu(R.id.MenuContentEditor);
		Intent started = nextStarted();
		TextEditor editor = Robolectric.buildActivity(TextEditor.class, started).setup().get();
		EditText text = (EditText) editor.findViewById(R.id.EditText01);
		text.requestFocus();
		// In the editor, A selects all and C copies. V pastes at 4, Z undoes, X cuts the first
		// letter, and S saves and hands the text back.
		shortcut(editor, KeyEvent.KEYCODE_A);
		shortcut(editor, KeyEvent.KEYCODE_C);
		text.setSelection(4);
		shortcut(editor, KeyEvent.KEYCODE_V);
		assertEquals("abc\nabc\n", text.getText().toString());
		shortcut(editor, KeyEvent.KEYCODE_Z);
		assertEquals("abc\n", text.getText().toString());
		text.setSelection(0, 1);
		shortcut(editor, KeyEvent.KEYCODE_X);
		assertEquals("bc\n", text.getText().toString());
		shortcut(editor, KeyEvent.KEYCODE_S);
		handBack(started, editor);
		assertEquals("bc\n", content().getText().toString());
	}
}
