/*
 * Tests tree editing through TreeNote's toolbar, menu, keys and clicks, most of them on a
 * four-note file with three levels. Each test starts the activity through Screen, acts as a user,
 * and then compares the visible rows, which are indented two spaces a level, or the selection or
 * the file on disk.
 */
package jp.qualefen.noname.treenote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** Tree editing through TreeNote. */
@RunWith(RobolectricTestRunner.class)
public class TreeEditingTest extends Screen {
	/**
	 * The tree is A with child B, which has child C, then D at the top level.
	 */
	private static final String TREE = ".A\n..B\n...C\n.D\n";

	@Test
	public void addsNotesAfterTheSelectionAndNothingWhenEmpty() {
		launch();
		addNote("A");
		addNote("C");
		// Selecting A makes the next note go right after it, so B lands between A and C. The
		// second press of New, with the field left empty, adds nothing.
		click(0);
		field(R.id.AddNewEditText).setText("B");
		press(R.id.ButtonNew);
		press(R.id.ButtonNew);
		assertEquals(asList("A", "B", "C"), rows());
		assertEquals("B", selected());
	}

	@Test
	public void selectedNoteShowsAndKeepsItsContent() throws Exception {
		open(file("n.txt", ".A\nfirst\n.B\n"));
		click(0);
		assertEquals("first\n", content().getText().toString());
		content().setText("changed");
		click(1);
		// Each note keeps its own edited content when the selection moves away; B has no content
		// line, so its content is empty.
		assertEquals("", content().getText().toString());
		click(0);
		assertEquals("changed", content().getText().toString());
		key(tree(), KeyEvent.KEYCODE_DPAD_DOWN, 0);
		assertEquals("B", selected());
	}

	@Test
	public void clickOnTheSelectedParentFoldsAndUnfoldsIt() throws Exception {
		open(file("n.txt", TREE));
		click(0);
		assertEquals(4, rows().size());
		click(0);
		assertEquals(asList("A", "D"), rows());
		// The second click collapses A and everything below it, so the third click, which expands
		// only A, shows B still folded over C.
		click(0);
		assertEquals(asList("A", "  B", "D"), rows());
	}

	@Test
	public void longClickEditsTheSubject() throws Exception {
		open(file("n.txt", TREE));
		longClick(3);
		((EditText) shadowOf(dialog()).getView()).setText("E");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("E", rows().get(3).trim());
	}

	@Test
	public void toolbarPromotesDemotesAndMovesWithTheSubtree() throws Exception {
		open(file("n.txt", TREE));
		click(1);
		// Promoting B makes it a top-level sibling right after A, with C still under it; demoting
		// puts it back as A's last child.
		press(R.id.ButtonPromote);
		assertEquals(asList("A", "B", "  C", "D"), rows());
		press(R.id.ButtonDemote);
		assertEquals(asList("A", "  B", "    C", "D"), rows());
		click(3);
		// Moving D up swaps it with A, and A's whole subtree moves with A.
		press(R.id.ButtonMoveUp);
		assertEquals(asList("D", "A", "  B", "    C"), rows());
		press(R.id.ButtonMoveDown);
		assertEquals(asList("A", "  B", "    C", "D"), rows());
	}

	@Test
	public void commandsWithoutSelectionOrPlaceChangeNothing() throws Exception {
		open(file("n.txt", TREE));
		// No note is selected yet, so all four commands do nothing. After that, A is at the top
		// level and is first, and B is A's only child, so none of the following commands has a
		// place to go.
		for (int button : new int[] {R.id.ButtonPromote, R.id.ButtonDemote, R.id.ButtonMoveUp, R.id.ButtonMoveDown}) {
			press(button);
		}
		click(0);
		press(R.id.ButtonPromote);
		press(R.id.ButtonDemote);
		press(R.id.ButtonMoveUp);
		click(1);
		press(R.id.ButtonMoveDown);
		assertEquals(asList("A", "  B", "    C", "D"), rows());
	}

	@Test
	public void cutCopyAndPasteASubtreeWithTheTreeFocused() throws Exception {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		open(file("n.txt", TREE));
		// Cut with nothing selected removes nothing; cutting B takes C with it and clears the
		// selection.
		press(R.id.ButtonCut);
		assertEquals(4, rows().size());
		click(1);
		press(R.id.ButtonCut);
		assertEquals(asList("A", "D"), rows());
		assertNull(adapter().getSelectedId());
		click(1);
		// With D selected, the pasted B subtree appears above D at the top level.
		press(R.id.ButtonPaste);
		assertEquals(asList("A", "B", "  C", "D"), rows());
		click(3);
		press(R.id.ButtonCopy);
		press(R.id.ButtonPaste);
		assertEquals(asList("A", "B", "  C", "D", "D"), rows());
	}

	@Test
	public void cutAndPasteTextInAFocusedField() throws Exception {
		launch();
		EditText f = field(R.id.AddNewEditText);
		f.setText("hello world");
		f.requestFocus();
		f.setSelection(5, 11);
		// With the field focused, these buttons work on its text and not on the tree: paste with
		// nothing cut leaves the text as it is, cut removes " world", and paste at position 0 puts
		// it in front.
		press(R.id.ButtonPaste);
		assertEquals("hello world", f.getText().toString());
		press(R.id.ButtonCut);
		assertEquals("hello", f.getText().toString());
		f.setSelection(0);
		press(R.id.ButtonPaste);
		assertEquals(" worldhello", f.getText().toString());
		assertEquals(0, rows().size());
	}

	@Test
	public void menuExpandsAllCollapsesAllAndExpandsBelow() throws Exception {
		open(file("n.txt", TREE));
		menu(R.id.MenuCollapseAll);
		assertEquals(asList("A", "D"), rows());
		click(0);
		menu(R.id.MenuExpandBelow);
		assertEquals(4, rows().size());
		menu(R.id.MenuCollapseAll);
		menu(R.id.MenuExpandAll);
		assertEquals(4, rows().size());
	}

	@Test
	public void lastFileReopensWithExpansionAndSelection() throws Exception {
		File f = file("n.txt", TREE);
		open(f);
		click(1);
		// The first click selects B and the second one folds it; relaunching without a file
		// restores both the fold and the selection.
		click(1);
		leave();
		launch();
		assertEquals(asList("A", "  B", "D"), rows());
		assertEquals("B", selected());
	}

	@Test
	public void fileLoadsAsATreeAndSavesBackTheSame() throws Exception {
		File f = file("n.txt", TREE.replace(".D\n", ".D\nsome\ncontent\n"));
		open(f);
		assertEquals(asList("A", "  B", "    C", "D"), rows());
		menu(R.id.MenuSave);
		// The content lines under D survive the load and the save unchanged.
		assertEquals(TREE.replace(".D\n", ".D\nsome\ncontent\n"), read(f));
	}

	@Test
	public void headingsThatSkipLevelsGoToTheDeepestLevelThatExists() throws Exception {
		open(file("n.txt", "text before\n...A\n.B\n...C\n"));
		// The line before the first heading gives no row. "...A" has no parent, so it becomes a
		// top-level note, and "...C" goes one level under B.
		assertEquals(asList("A", "B", "  C"), rows());
	}
}
