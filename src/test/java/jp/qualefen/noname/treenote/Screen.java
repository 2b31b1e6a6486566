/*
 * Drives TreeNote under Robolectric the way a user would, for the tests that extend it. start
 * builds and sets up the activity from an intent and keeps the controller and activity, which
 * every instance helper reads afterwards, so launch, open or start must run before any of them.
 * Tree queries go from the TreeViewList to its adapter and then to its state manager. Each action
 * ends by idling the main looper, so that work the activity posted has run before the test checks.
 * Static helpers store preferences, write and read files in the app's cache directory, and read
 * the dialog and toast that Robolectric recorded last.
 */
package jp.qualefen.noname.treenote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.polidea.treeview.TreeViewList;

/**
 * What the tests see and do on TreeNote's screen, as a user would.
 */
class Screen {
	ActivityController<TreeNote> controller;
	TreeNote activity;

	TreeNote launch() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	TreeNote open(File file) {
		return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
	}

	TreeNote start(Intent intent) {
		// setup() runs create, start, postCreate, resume and visible in order; idling afterwards
		// runs whatever those steps posted to the main looper.
		controller = Robolectric.buildActivity(TreeNote.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Pauses, stops and destroys the activity, as leaving it does. */
	void leave() {
		// The steps follow the Android lifecycle order; a later launch sees whatever the activity
		// stored while closing, which lastFileReopensWithExpansionAndSelection relies on.
		controller.pause().stop().destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a preference, as the preferences screen would. */
	static void setPref(int keyId, Object value) {
		SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		String key = RuntimeEnvironment.getApplication().getString(keyId);
		// Anything that is not an Integer or a Boolean is cast to String, so a Long or Float value
		// throws ClassCastException here.
		if (value instanceof Integer) {
			e.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			e.putString(key, (String) value);
		}
		// commit writes synchronously, so an activity started right after this reads the new
		// value.
		e.commit();
	}

	static File file(String name, String text) throws Exception {
		// The file goes into the app's cache directory, and an existing file of the same name is
		// overwritten; read decodes it with the same UTF-8 charset.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	TreeViewList tree() {
		return (TreeViewList) activity.findViewById(R.id.MainTreeView);
	}

	TreeNoteAdapter adapter() {
		return (TreeNoteAdapter) tree().getAdapter();
	}

	TreeNoteStateManager manager() {
		return (TreeNoteStateManager) adapter().getManager();
	}

	/** The visible rows, two spaces of indent a level. */
	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter().getCount(); i++) {
			Integer id = adapter().getTreeId(i);
			// Level 0 gives no indent; for example, a note C two levels down becomes "    C".
			rows.add("  ".repeat(manager().getLevel(id)) + manager().getSubject(id));
		}
		return rows;
	}

	String selected() {
		return manager().getSubject(adapter().getSelectedId());
	}

	void click(int row) {
		// The click goes through the list's item-click handling with a null view and id 0, so the
		// handler must work from the position alone.
		tree().performItemClick(null, row, 0);
		idle();
	}

	void longClick(int row) {
		// Calls the long-click listener directly, with a null view, so no press timing is needed.
		tree().getOnItemLongClickListener().onItemLongClick(tree(), null, row, 0);
		idle();
	}

	void press(int buttonId) {
		activity.findViewById(buttonId).performClick();
		idle();
	}

	void menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	EditText content() {
		return field(R.id.ContentEditText);
	}

	/** Types a subject into the new-note field and presses Enter. */
	void addNote(String subject) {
		EditText f = field(R.id.AddNewEditText);
		f.setText(subject);
		key(f, KeyEvent.KEYCODE_ENTER, 0);
	}

	static void key(View v, int keyCode, int metaState) {
		// Down and up are both sent, with event time 0 and repeat count 0, because a handler may
		// act on either one.
		v.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
		v.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState));
		idle();
	}

	/** The modifier (Left Alt by default) with a key. */
	void shortcut(int keyCode) {
		shortcut(activity, keyCode);
	}

	static void shortcut(Activity a, int keyCode) {
		// A real Left Alt press sets both META_ALT_ON and META_ALT_LEFT_ON, so both are set here.
		windowKey(a, keyCode, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON);
	}

	/** A key press as the window hands it on: first before the input method, then as usual. */
	static void windowKey(Activity a, int keyCode, int metaState) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent e = new KeyEvent(0, 0, action, keyCode, 0, metaState);
			// dispatchKeyEventPreIme returns true when a view consumed the event, and only then is
			// the usual activity dispatch skipped; down and up are decided separately.
			if (!a.getWindow().getDecorView().dispatchKeyEventPreIme(e)) {
				a.dispatchKeyEvent(e);
			}
		}
		idle();
	}

	static AlertDialog dialog() {
		// Gives null if no AlertDialog has been shown, in which case answer throws a
		// NullPointerException.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String text(int resId, Object... args) {
		return activity.getString(resId, args);
	}

	Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	void result(Intent started, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(started, resultCode, data);
		idle();
	}

	/** Hands the result of a finished activity that TreeNote started back to TreeNote. */
	void handBack(Intent started, Activity done) {
		// The finished activity must have called finish; its recorded result code and intent are
		// then passed on as TreeNote would receive them.
		assertTrue(done.isFinishing());
		result(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}
}
