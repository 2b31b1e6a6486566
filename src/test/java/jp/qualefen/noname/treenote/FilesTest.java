/*
 * Covers opening, saving, save-as, new documents, recent files, the backup and home-screen
 * shortcuts. The tests drive TreeNote and answer the FileChooser it starts, either by running a
 * real FileChooser on the recorded intent or by handing a made-up result straight back. Test files
 * are made in the app's cache folder, which dir returns.
 */
package jp.qualefen.noname.treenote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Files through TreeNote and FileChooser. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends Screen {
	/** Runs the chooser that TreeNote started, picks rows by name and hands its result back. */
	private FileChooser chooser(Intent started) {
		// Fails unless the intent TreeNote recorded targets FileChooser.
		assertEquals(FileChooser.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(FileChooser.class, started).setup().get();
	}

	private static void pick(FileChooser chooser, String name) {
		ListView list = chooser.getListView();
		// Rows are matched by their label, so a folder needs its trailing slash, e.g. "sub/".
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	private File dir() {
		return RuntimeEnvironment.getApplication().getCacheDir();
	}

	@Test
	public void saveAsksForAPathOnceThenWritesThere() throws Exception {
		launch();
		addNote("A");
		press(R.id.ButtonSave);
		Intent started = nextStarted();
		assertEquals("ModeSAVE", started.getStringExtra("FileChooserMode"));
		FileChooser chooser = chooser(started);
		// OK with an empty name only shows a message, and the chooser stays open.
		chooser.findViewById(R.id.ButtonOK).performClick();
		assertEquals(chooser.getString(R.string.error_filename_needed), toast());
		assertFalse(chooser.isFinishing());
		((TextView) chooser.findViewById(R.id.EditTextFileName)).setText("saved.txt");
		chooser.findViewById(R.id.ButtonOK).performClick();
		handBack(started, chooser);
		// The file lands in the folder that TreeNote passed as the chooser's start.
		File saved = new File(started.getStringExtra("FileChooserDirName"), "saved.txt");
		assertEquals(".A\n", read(saved));
		assertEquals(text(R.string.message_saved, saved.getAbsolutePath()), toast());
		addNote("B");
		press(R.id.ButtonSave);
		// Once the document has a path, Save writes straight to it without starting the chooser.
		assertNull(nextStarted());
		assertEquals(".A\n.B\n", read(saved));
	}

	@Test
	public void savingToAFolderFailsAndAsksAgainBeforeQuitting() throws Exception {
		launch();
		addNote("A");
		windowKey(activity, KeyEvent.KEYCODE_BACK, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		// A folder given as the save target is refused with a message. The app stays open and
		// starts the chooser again.
		result(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("FileChooserFilePath", dir().getPath()));
		assertEquals(text(R.string.error_isdirectory, dir().getAbsolutePath()), toast());
		assertFalse(activity.isFinishing());
		Intent again = nextStarted();
		assertEquals("ModeSAVE", again.getStringExtra("FileChooserMode"));
		File f = new File(dir(), "n.txt");
		result(again, Activity.RESULT_OK, new Intent().putExtra("FileChooserFilePath", f.getPath()));
		assertEquals(".A\n", read(f));
		// Saving on the second try completes the quit.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveAsAlwaysAsksForAPathAndWritesThereAfterAScreenTurn() throws Exception {
		open(file("n.txt", ".A\n"));
		menu(R.id.MenuSaveAs);
		Intent started = nextStarted();
		assertEquals("ModeSAVE", started.getStringExtra("FileChooserMode"));
		// The screen is recreated while the chooser is out, so the result reaches a new activity
		// instance and must still be written to the chosen path.
		controller.recreate();
		activity = controller.get();
		File w = new File(dir(), "w.txt");
		result(started, Activity.RESULT_OK, new Intent().putExtra("FileChooserFilePath", w.getPath()));
		assertEquals(".A\n", read(w));
	}

	@Test
	public void openAsksToSaveEditsFirst() throws Exception {
		File first = file("first.txt", ".A\n");
		file("second.txt", ".B\n");
		open(first);
		addNote("X");
		press(R.id.ButtonOpenFile);
		// Yes saves the edit into the first file before the chooser starts. Below, No skips saving
		// and leaves the file unchanged.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(".A\n.X\n", read(first));
		Intent started = nextStarted();
		assertEquals("ModeOPEN", started.getStringExtra("FileChooserMode"));
		addNote("Y");
		press(R.id.ButtonOpenFile);
		answer(DialogInterface.BUTTON_NEGATIVE);
		started = nextStarted();
		FileChooser chooser = chooser(started);
		// The chooser starts in the current file's folder.
		assertEquals(dir().getPath(), ((TextView) chooser.findViewById(R.id.TextDirName)).getText());
		pick(chooser, "second.txt");
		handBack(started, chooser);
		assertEquals(asList("B"), rows());
		assertEquals(".A\n.X\n", read(first));
	}

	@Test
	public void chooserBrowsesFoldersAndCancels() throws Exception {
		new File(dir(), "sub").mkdir();
		file("sub/inner.txt", ".I\n");
		launch();
		press(R.id.ButtonOpenFile);
		// The start folder extra is replaced with the cache folder, where "sub" was made.
		Intent started = nextStarted().putExtra("FileChooserDirName", dir().getPath());
		FileChooser chooser = chooser(started);
		pick(chooser, "sub/");
		// ".." goes back to the cache folder, and sub is entered again before the file is picked.
		pick(chooser, "..");
		pick(chooser, "sub/");
		pick(chooser, "inner.txt");
		handBack(started, chooser);
		assertEquals(asList("I"), rows());

		press(R.id.ButtonOpenFile);
		started = nextStarted();
		chooser = chooser(started);
		chooser.findViewById(R.id.ButtonCancel).performClick();
		// Cancel leaves the open document as it was.
		handBack(started, chooser);
		assertEquals(asList("I"), rows());
	}

	@Test
	public void openRecentListsNewestFirstAndOpensThePick() throws Exception {
		File first = file("first.txt", ".A\n");
		File second = file("second.txt", ".B\n");
		open(first);
		menu(R.id.MenuOpen);
		result(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("FileChooserFilePath", second.getPath()));
		menu(R.id.MenuOpenRecent);
		// Recent files are listed newest first by absolute path, and picking the older one reopens
		// it.
		assertEquals(asList(second.getAbsolutePath(), first.getAbsolutePath()), asList(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(asList("A"), rows());
	}

	@Test
	public void newFileAfterTheConfirmationGivesAnEmptyTreeOnce() throws Exception {
		File f = file("n.txt", ".A\n");
		open(f);
		addNote("B");
		menu(R.id.MenuNew);
		// No discards the unsaved B and leaves the file unchanged, and the tree comes up empty.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, rows().size());
		assertEquals(".A\n", read(f));
		addNote("Z1");
		addNote("Z2");
		// The new document has no path, so Save asks for one, and the tree keeps its rows after
		// saving.
		press(R.id.ButtonSave);
		File z = new File(dir(), "z.txt");
		result(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("FileChooserFilePath", z.getPath()));
		assertEquals(".Z1\n.Z2\n", read(z));
		assertEquals(asList("Z1", "Z2"), rows());
	}

	@Test
	public void aMissingOrHeadlessFileGivesAnErrorAndAnEmptyDocument() throws Exception {
		File missing = new File(dir(), "missing.txt");
		// A missing file and a file with no heading line both give an empty tree and a message
		// naming the path.
		open(missing);
		assertEquals(text(R.string.error_file_not_found, missing.getAbsolutePath()), toast());
		assertEquals(0, rows().size());
		File headless = file("plain.txt", "no heading\n");
		open(headless);
		assertEquals(text(R.string.error_load_failed, headless.getAbsolutePath()), toast());
		assertEquals(0, rows().size());
	}

	@Test
	public void unsavedEditsComeBackFromTheBackupStillModified() throws Exception {
		File f = file("n.txt", ".A\n");
		File backup = new File(RuntimeEnvironment.getApplication().getFilesDir(), "backup.txt");
		open(f);
		// Leaving without edits writes no backup.
		leave();
		assertFalse(backup.exists());
		open(f);
		addNote("B");
		leave();
		// Leaving with an unsaved edit does write one.
		assertTrue(backup.exists());
		// A launch with no file restores the edited tree from the backup, while the file on disk
		// keeps its old text. Back still asks to save, and discarding removes the backup.
		launch();
		assertEquals(asList("A", "B"), rows());
		assertEquals(".A\n", read(f));
		windowKey(activity, KeyEvent.KEYCODE_BACK, 0);
		assertEquals(text(R.string.message_confirm_save), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		leave();
		assertFalse(backup.exists());
	}

	@Test
	public void shortcutNeedsAFileAndOpensIt() throws Exception {
		launch();
		// With no file open, the shortcut item only asks for a file name.
		menu(R.id.MenuCreateShortcut);
		assertEquals(text(R.string.error_filename_needed), toast());
		open(file("n.txt", ".A\n..B\n"));
		menu(R.id.MenuCreateShortcut);
		answer(DialogInterface.BUTTON_POSITIVE);
		menu(R.id.MenuOpen);
		result(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("FileChooserFilePath", file("m.txt", ".M\n").getPath()));
		menu(R.id.MenuCreateShortcut);
		assertEquals(text(R.string.message_confirm_create_shortcut, "m.txt"), shadowOf(dialog()).getMessage());
		// Index 0 is the broadcast for n.txt; the dialog for m.txt was never confirmed. Starting
		// that shortcut reopens n.txt, and the child row shows indented by two spaces.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		leave();
		start((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		assertEquals(asList("A", "  B"), rows());
	}
}
