/*
 * Drives TreeNote through Screen's helpers on a three-note tree. It checks adding bookmarks, the
 * bookmark list dialog, the BookmarkManager screen and the content editor started from the menu.
 * Each started activity is built with Robolectric from the recorded intent and its result is
 * handed back, so both ends of every round trip run in one test.
 */
package jp.qualefen.noname.treenote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bookmarks and the content editor. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksEditorTest extends Screen {
	/**
	 * Notes A, B and C at the top level, with B holding the body "foo here". Bookmark labels give
	 * B position 2.
	 */
	private static final String TREE = ".A\n.B\nfoo here\n.C\n";

	@Test
	public void bookmarkIsAddedOnceAndJumpedTo() throws Exception {
		open(file("n.txt", TREE));
		press(R.id.ButtonAddBookmark);
		// With no note selected, the add button only shows a message.
		assertEquals(text(R.string.error_not_selected), toast());
		click(1);
		press(R.id.ButtonAddBookmark);
		// The add dialog's title carries B's position, and its name box starts with the note's
		// title.
		assertEquals(text(R.string.label_add_bookmark, 2), shadowOf(dialog()).getTitle());
		assertEquals("B", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		press(R.id.ButtonAddBookmark);
		// A second bookmark on the same note is refused.
		assertEquals(text(R.string.error_bookmark_exists), toast());
		click(0);
		press(R.id.ButtonBookmarks);
		// The list dialog has one row per bookmark, plus a last row that opens the manager.
		assertEquals(asList("2: B", text(R.string.label_manage_bookmarks)), asList(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("B", selected());
		// After the jump, the Back button is enabled.
		assertTrue(activity.findViewById(R.id.ButtonBack).isEnabled());
	}

	@Test
	public void managerEditsAndRemovesAndBookmarksAreKeptWithTheFile() throws Exception {
		File f = file("n.txt", TREE);
		open(f);
		click(0);
		press(R.id.ButtonAddBookmark);
		answer(DialogInterface.BUTTON_POSITIVE);
		click(1);
		press(R.id.ButtonAddBookmark);
		answer(DialogInterface.BUTTON_POSITIVE);
		press(R.id.ButtonBookmarks);
		// Index 2 is the manager row, after the two bookmarks.
		shadowOf(dialog()).clickOnItem(2);
		Intent started = nextStarted();
		BookmarkManager manager = Robolectric.buildActivity(BookmarkManager.class, started).setup().get();
		shadowOf(manager.getListView()).performItemClick(1);
		// Item 0 of a bookmark's menu edits it; item 1, used below, removes it.
		shadowOf(dialog()).clickOnItem(0);
		View edit = shadowOf(dialog()).getView();
		((EditText) edit.findViewById(R.id.PositionEditText)).setText("9");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(manager.getString(R.string.error_bookmark_ob), toast());
		shadowOf(manager.getListView()).performItemClick(1);
		shadowOf(dialog()).clickOnItem(0);
		edit = shadowOf(dialog()).getView();
		((EditText) edit.findViewById(R.id.PositionEditText)).setText("3");
		((EditText) edit.findViewById(R.id.TitleEditText)).setText("See C");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Row 0, A's bookmark, is removed, leaving only the edited one.
		shadowOf(manager.getListView()).performItemClick(0);
		shadowOf(dialog()).clickOnItem(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, manager.getListView().getCount());
		manager.finish();
		handBack(started, manager);
		// Leaving and reopening the same file shows that the bookmarks are kept with the file.
		leave();

		open(f);
		press(R.id.ButtonBookmarks);
		assertEquals(asList("3: See C", text(R.string.label_manage_bookmarks)), asList(shadowOf(dialog()).getItems()));
	}

	@Test
	public void aBrokenBookmarkFileOrAManagerWithoutAListGivesNoBookmarks() throws Exception {
		File f = file("n.txt", TREE);
		File bookmarks = new File(RuntimeEnvironment.getApplication().getFilesDir(),
				f.getParent().replace('/', '_') + "_n.txt");
		// The second line has no number for its position, and the whole file then gives no
		// bookmarks, not just the readable line.
		Files.write(bookmarks.toPath(), "1,B\nx,C\n".getBytes());
		open(f);
		press(R.id.ButtonBookmarks);
		assertEquals(asList(text(R.string.label_manage_bookmarks)), asList(shadowOf(dialog()).getItems()));
		// Started with an empty intent, the manager finishes at once.
		BookmarkManager manager = Robolectric.buildActivity(BookmarkManager.class, new Intent()).setup().get();
		assertTrue(manager.isFinishing());
	}

	/** Opens the content editor on note B, as the menu does. */
	private Intent startEditor() throws Exception {
		open(file("n.txt", TREE));
		click(1);
		menu(R.id.MenuContentEditor);
		return nextStarted();
	}

	@Test
	public void contentEditorEditsAndReturnsTheText() throws Exception {
		Intent started = startEditor();
		TextEditor editor = Robolectric.buildActivity(TextEditor.class, started).setup().get();
		assertEquals("TreeNote: B", editor.getTitle().toString());
		EditText text = (EditText) editor.findViewById(R.id.EditText01);
		// The editor gets B's body, and its title carries B's name.
		assertEquals("foo here\n", text.getText().toString());
		text.setSelection(0, 4);
		editor.findViewById(R.id.ButtonCut).performClick();
		text.setSelection(5);
		editor.findViewById(R.id.ButtonPaste).performClick();
		// Cutting "foo " leaves "here\n", so position 5 is its end and the paste goes after the
		// newline.
		assertEquals("here\nfoo ", text.getText().toString());
		editor.findViewById(R.id.ButtonUndo).performClick();
		// One undo takes back only the paste.
		assertEquals("here\n", text.getText().toString());
		text.setSelection(0, 4);
		shadowOf(editor).clickMenuItem(R.id.MenuEditorCopy);
		text.setSelection(5);
		shadowOf(editor).clickMenuItem(R.id.MenuEditorPaste);
		// The menu copy and paste act like the buttons: "here" is copied to the end.
		assertEquals("here\nhere", text.getText().toString());
		shadowOf(editor).clickMenuItem(R.id.MenuEditorUndo);
		text.setSelection(0, 4);
		shadowOf(editor).clickMenuItem(R.id.MenuEditorCut);
		// After undoing the paste, cutting "here" leaves only the newline.
		assertEquals("\n", text.getText().toString());
		shadowOf(editor).clickMenuItem(R.id.MenuEditorSaveAndQuit);
		handBack(started, editor);
		// The returned text replaces the content pane and counts as an edit, so Back now asks to
		// save.
		assertEquals("\n", content().getText().toString());
		windowKey(activity, KeyEvent.KEYCODE_BACK, 0);
		assertEquals(text(R.string.message_confirm_save), shadowOf(dialog()).getMessage());
	}

	@Test
	public void leavingTheEditorWithEditsAsksFirst() throws Exception {
		Intent started = startEditor();
		TextEditor editor = Robolectric.buildActivity(TextEditor.class, started).setup().get();
		((EditText) editor.findViewById(R.id.EditText01)).append("more");
		shadowOf(editor).clickMenuItem(R.id.MenuEditorQuitWithoutSave);
		// Confirming ends with RESULT_CANCELED, and the content pane keeps the old body.
		assertEquals(editor.getString(R.string.label_confirm_back), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		handBack(started, editor);
		assertEquals("foo here\n", content().getText().toString());
	}
}
