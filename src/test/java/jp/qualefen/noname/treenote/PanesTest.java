/*
 * Checks the layout of TreeNote's main screen: the two SplitPaneLayout splitters, the interface
 * dialog that sets their widths, pane shortcuts and focus cycling, the cursor seek bar and toolbar
 * placement. It also checks that these settings outlive recreation and relaunch. Sizes and focus
 * are read back from the views after Robolectric lays them out.
 */
package jp.qualefen.noname.treenote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mobidevelop.widget.SplitPaneLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The panes of TreeNote's screen. */
@RunWith(RobolectricTestRunner.class)
public class PanesTest extends Screen {
	private SplitPaneLayout split(int id) {
		return (SplitPaneLayout) activity.findViewById(id);
	}

	/**
	 * Sets the content width and the single-line box in the interface dialog, then confirms it.
	 */
	private void interfaceDialog(String contentWidth, boolean singleLine) {
		menu(R.id.MenuInterface);
		View layout = shadowOf(dialog()).getView();
		((EditText) layout.findViewById(R.id.ContentWidthEditText)).setText(contentWidth);
		((CheckBox) layout.findViewById(R.id.CheckBoxSingleLineSubject)).setChecked(singleLine);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void interfaceDialogShowsAndSetsTheWidths() {
		launch();
		menu(R.id.MenuInterface);
		View layout = shadowOf(dialog()).getView();
		EditText content = (EditText) layout.findViewById(R.id.ContentWidthEditText);
		// Widths are shown in percent, with defaults of 40 for content and 15 for add-new.
		assertEquals("40", content.getText().toString());
		assertEquals("15", ((EditText) layout.findViewById(R.id.AddNewWidthEditText)).getText().toString());
		content.setText("3");
		content.getText().append("0");
		content.getText().append("0");
		// The box takes at most two digits, so appending a third 0 to "30" is ignored.
		assertEquals("30", content.getText().toString());
		((EditText) layout.findViewById(R.id.AddNewWidthEditText)).getText().clear();
		((CheckBox) layout.findViewById(R.id.CheckBoxSingleLineSubject)).setChecked(true);
		answer(DialogInterface.BUTTON_POSITIVE);
		// A 30 % content width puts the splitter at 0.7. The emptied add-new box falls back to 15,
		// giving 0.85.
		assertEquals(0.7f, split(R.id.ContentSplitView).getSplitterPositionPercent(), 0.001f);
		assertEquals(0.85f, split(R.id.AddNewSplitView).getSplitterPositionPercent(), 0.001f);
		assertTrue(adapter().getSingleLineMode());
	}

	@Test
	public void shortcutsToggleThePanesAndFocusSkipsAMinimisedOne() throws Exception {
		// The add-new pane toggle is bound to N before launch, for its use below.
		setPref(R.string.pref_key_togglenew, KeyEvent.KEYCODE_N);
		open(file("n.txt", ".A\n"));
		EditText addNew = field(R.id.AddNewEditText);
		addNew.requestFocus();
		// T cycles focus from the add-new box to the tree, then the content, then back.
		shortcut(KeyEvent.KEYCODE_T);
		assertSame(tree(), activity.getWindow().getCurrentFocus());
		shortcut(KeyEvent.KEYCODE_T);
		assertSame(content(), activity.getWindow().getCurrentFocus());
		shortcut(KeyEvent.KEYCODE_T);
		assertSame(addNew, activity.getWindow().getCurrentFocus());

		// P minimises the content pane and hides its layout. Focus then skips it, so two presses
		// go to the tree and back to add-new.
		shortcut(KeyEvent.KEYCODE_P);
		assertTrue(split(R.id.ContentSplitView).isSubViewMinimized());
		assertEquals(View.GONE, activity.findViewById(R.id.ContentLayout).getVisibility());
		shortcut(KeyEvent.KEYCODE_T);
		shortcut(KeyEvent.KEYCODE_T);
		assertSame(addNew, activity.getWindow().getCurrentFocus());
		shortcut(KeyEvent.KEYCODE_P);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ContentLayout).getVisibility());

		shortcut(KeyEvent.KEYCODE_N);
		assertTrue(split(R.id.AddNewSplitView).isSubViewMinimized());
		shortcut(KeyEvent.KEYCODE_N);
		assertFalse(split(R.id.AddNewSplitView).isSubViewMinimized());
	}

	@Test
	public void seekBarFollowsTheCursorAndMovesIt() throws Exception {
		launch();
		VerticalSeekBar_Reverse bar = (VerticalSeekBar_Reverse) activity.findViewById(R.id.ContentSeekBar);
		// The bar is hidden unless its preference is on, and leave then relaunch picks up the
		// change.
		assertEquals(View.GONE, bar.getVisibility());
		leave();
		setPref(R.string.pref_key_seekbar, true);
		open(file("n.txt", ".A\n.B\n"));
		bar = (VerticalSeekBar_Reverse) activity.findViewById(R.id.ContentSeekBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		click(0);
		content().setText("aa\nbb\ncc\ndd\n");
		content().setSelection(6);
		// A cursor at 6 of 12 characters gives 50.
		assertEquals(50, bar.getProgress());
		idle();
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 0.8f, 0));
		// 80 % of 12 characters is in the fourth line, which starts at 9 (75 %)
		assertEquals(9, content().getSelectionStart());
		// The bar then shows the cursor's new place, 9 of 12, rather than the touch point.
		assertEquals(75, bar.getProgress());
	}

	@Test
	public void splittersSingleLineModeAndTheTreeSurvivePauseAndRotation() throws Exception {
		open(file("n.txt", ".A\n"));
		interfaceDialog("30", true);
		addNote("B");
		// Recreation keeps the tree and the selection. The later relaunch keeps the splitter and
		// single-line mode.
		controller.recreate();
		activity = controller.get();
		idle();
		assertEquals(asList("A", "B"), rows());
		assertEquals("B", selected());
		leave();
		launch();
		assertEquals(0.7f, split(R.id.ContentSplitView).getSplitterPositionPercent(), 0.001f);
		assertTrue(adapter().getSingleLineMode());
	}

	@Test
	public void dragOnTheSplitterMovesIt() {
		launch();
		SplitPaneLayout split = split(R.id.ContentSplitView);
		// Just past the splitter's position, so the touch starts a drag of it.
		float at = split.getWidth() * split.getSplitterPositionPercent() + 2;
		long now = SystemClock.uptimeMillis();
		split.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at, 10, 0));
		split.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, split.getWidth() / 4f, 10, 0));
		split.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, split.getWidth() / 4f, 10, 0));
		// Dragging to a quarter of the width moves the splitter there. After layout the tree pane
		// is a quarter wide, within 8 pixels.
		assertEquals(0.25f, split.getSplitterPositionPercent(), 0.02f);
		idle();
		assertEquals(split.getWidth() / 4, activity.findViewById(R.id.MainTreeView).getWidth(), 8);
	}

	@Test
	public void toolbarPreferencePlacesTheToolbar() {
		launch();
		ViewGroup top = (ViewGroup) activity.findViewById(R.id.ToolbarTop);
		ViewGroup bottom = (ViewGroup) activity.findViewById(R.id.ToolbarBottom);
		// The toolbar sits in the top holder by default, and the preference moves it on resume to
		// the bottom or to neither.
		assertEquals(1, top.getChildCount());
		setPref(R.string.pref_key_toolbarpos, "Bottom");
		controller.pause().resume();
		assertEquals(0, top.getChildCount());
		assertEquals(1, bottom.getChildCount());
		setPref(R.string.pref_key_toolbarpos, "None");
		controller.pause().resume();
		assertEquals(0, top.getChildCount() + bottom.getChildCount());

		// With the toolbar set to None, the text editor hides its own toolbar too.
		TextEditor editor = Robolectric.buildActivity(TextEditor.class, new Intent()).setup().get();
		assertEquals(View.GONE, editor.findViewById(R.id.ToolbarLayout).getVisibility());
	}
}
