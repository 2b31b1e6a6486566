/*
 * Tests search, replace, Back and the subject-edit dialog through TreeNote's buttons and menu.
 * search opens the search dialog, types the query into its only view and confirms. highlighted
 * reports whether text carries a background-colour span, which is how a match shows. Each test
 * opens the same five-note file, in which "foo" appears once in a note's content and once in a
 * subject.
 */
package jp.qualefen.noname.treenote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search, replace, Back and the edit dialog. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends Screen {
	/**
	 * A leading dot marks a heading and more dots a deeper level, and undotted lines are the
	 * content of the heading above. This gives A, B with the content "foo here", C with the child
	 * "foo D", and E.
	 */
	private static final String TREE = ".A\n.B\nfoo here\n.C\n..foo D\n.E\n";

	private void search(String query) {
		press(R.id.ButtonSearch);
		((EditText) shadowOf(dialog()).getView()).setText(query);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	private static boolean highlighted(CharSequence text) {
		// Plain String text is not Spanned and so always counts as not highlighted.
		return text instanceof Spanned
				&& ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class).length > 0;
	}

	@Test
	public void searchJumpsThroughMatchesIntoFoldedNotesAndStops() throws Exception {
		open(file("n.txt", TREE));
		// Collapsing everything first shows that a jump opens the folds above a match: after
		// reaching "foo D", C is shown expanded.
		menu(R.id.MenuCollapseAll);
		search("foo");
		assertEquals("B", selected());
		assertTrue(highlighted(content().getText()));
		menu(R.id.MenuSearchNext);
		assertEquals("foo D", selected());
		assertEquals(asList("A", "B", "C", "  foo D", "E"), rows());
		// Row 3 is "  foo D"; child 1 of a row is the note view, because child 0 is the +/-
		// indicator.
		TextView row = (TextView) ((ViewGroup) adapter().getView(3, null, tree())).getChildAt(1);
		assertTrue(highlighted(row.getText()));
		// No match comes after "foo D", so search next gives a toast and keeps the selection there
		// rather than wrapping around.
		press(R.id.ButtonSearchNext);
		assertEquals(text(R.string.error_search_not_found, "foo"), toast());
		assertEquals("foo D", selected());
		menu(R.id.MenuSearchPrev);
		assertEquals("B", selected());
		menu(R.id.MenuDoSearch);
		((EditText) shadowOf(dialog()).getView()).setText("");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(adapter().getQueryWord());
		press(R.id.ButtonSearchPrev);
		assertEquals(text(R.string.error_no_query), toast());
	}

	@Test
	public void backReturnsToWhereTheJumpsBegan() throws Exception {
		open(file("n.txt", TREE));
		assertFalse(activity.findViewById(R.id.ButtonBack).isEnabled());
		// Selecting A gives the starting point that Back returns to; Back is then disabled again.
		click(0);
		search("foo");
		press(R.id.ButtonSearchNext);
		assertEquals("foo D", selected());
		assertTrue(activity.findViewById(R.id.ButtonBack).isEnabled());
		press(R.id.ButtonBack);
		assertEquals("A", selected());
		assertFalse(activity.findViewById(R.id.ButtonBack).isEnabled());
	}

	@Test
	public void replaceNeedsASearchThenReplacesEveryMatch() throws Exception {
		File f = file("n.txt", TREE);
		open(f);
		menu(R.id.MenuReplace);
		assertEquals(text(R.string.error_not_searched), toast());
		// "fo+" works as a pattern that matches "foo"; replacing before any search only gives a
		// toast.
		search("fo+");
		click(1);
		press(R.id.ButtonReplace);
		assertEquals(text(R.string.label_replace_title, "fo+"), shadowOf(dialog()).getTitle());
		((EditText) shadowOf(dialog()).getView()).setText("bar");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Every match is replaced, in subjects and in content alike, and then the query is
		// cleared.
		assertEquals(asList("A", "B", "C", "  bar D", "E"), rows());
		assertEquals("bar here\n", content().getText().toString());
		assertNull(adapter().getQueryWord());
		press(R.id.ButtonSave);
		assertEquals(".A\n.B\nbar here\n.C\n..bar D\n.E\n", read(f));
	}

	@Test
	public void editShortcutChangesTheSubject() throws Exception {
		// The preference holds a key code, which shortcut sends together with Left Alt.
		setPref(R.string.pref_key_editnode, KeyEvent.KEYCODE_E);
		open(file("n.txt", TREE));
		click(4);
		shortcut(KeyEvent.KEYCODE_E);
		EditText subject = (EditText) shadowOf(dialog()).getView();
		assertEquals("E", subject.getText().toString());
		subject.setText("F");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("F", rows().get(4));
	}
}
