/*
 * Renders each tree node id as a TextView showing the node's subject from the state manager,
 * styled by font size, line spacing, single-line mode and selection, with literal matches of the
 * search word highlighted. The adapter keeps the selected id. Clicks, selections and long clicks
 * first call the activity's updateContent, then change the selection and send the selected node's
 * content, also highlighted, to the activity's content pane. Some setters call refresh;
 * setFontSize, setLineSpacing and setSingleLineMode only store values for the next refresh.
 */
package jp.qualefen.noname.treenote;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;

class TreeNoteAdapter extends AbstractTreeViewAdapter<Integer> {
	
	private TreeNoteStateManager mManager;
	/**
	 * Id of the selected node, or null when nothing is selected; it is compared with equals, so
	 * null never matches a node.
	 */
	private Integer mSelected;
	/**
	 * Word to highlight, or null when no search is active.
	 */
	private String mQueryWord;
	private int mFontSize;
	private int mLineSpacing;
	private boolean isSingleLineMode;
	private static final int SEARCH_HIGHLIGHT_COLOR = 0xFFFFBF00;

	public TreeNoteAdapter(Activity treeNote, TreeNoteStateManager manager, int numberOfLevels, int fontSize) {
		super(treeNote, manager, numberOfLevels);
		mManager = manager;
		mSelected = null;
		mQueryWord = null;
		mFontSize = fontSize;
		mLineSpacing = 0;
		isSingleLineMode = false;
	}

	/**
	 * Clears the selection, redraws, and empties the activity's content pane.
	 */
	void unSelect() {
		mSelected = null;
		refresh();
		((TreeNote) getActivity()).displayContent("");
	}

	void setSearch(String word) {
		mQueryWord = word;
		refresh();
	}

	String getQueryWord() {
		return mQueryWord;
	}
	
	Integer getSelectedId() {
		return mSelected;
	}
	
	String getSelectedSubject() {
		return mManager.getSubject(mSelected);
	}

	void setFontSize(int size) {
		mFontSize = size;
	}

	void setLineSpacing(int lineSpacing) {
		mLineSpacing = lineSpacing;
	}

	void setSingleLineMode(boolean singleLineMode) {
		isSingleLineMode = singleLineMode;
	}

	boolean getSingleLineMode() {
		return isSingleLineMode;
	}

	void toggleSingleLineMode() {
		isSingleLineMode = !isSingleLineMode;
		refresh();
	}

	/**
	 * Adds a background span over every non-overlapping match. For "abcab" and query "ab", spans
	 * cover offsets 0 to 2 and 3 to 5.
	 */
	private SpannableString spanMatchedWords(CharSequence text, String query) {
		SpannableString spannable = new SpannableString(text);
		if (query != null) {
			// the query is matched literally, like the contains() checks
			Pattern pattern = Pattern.compile(Pattern.quote(query));
			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				BackgroundColorSpan bgspan = new BackgroundColorSpan(SEARCH_HIGHLIGHT_COLOR);
				spannable.setSpan(bgspan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	@Override
	public View getNewChildView(TreeNodeInfo<Integer> treeNodeInfo) {
		TextView tv = new TextView(getActivity());
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		return updateView(tv, treeNodeInfo);
	}

	@Override
	public View updateView(View view, TreeNodeInfo<Integer> treeNodeInfo) {
		TextView tv = (TextView) view;
		Integer id = treeNodeInfo.getId();
		String subj = mManager.getSubject(treeNodeInfo.getId());
		// A highlighted span is built only when the subject contains the word; otherwise the plain
		// subject is shown.
		if (mQueryWord != null) {
			if (subj.contains(mQueryWord)) {
				tv.setText(spanMatchedWords(subj, mQueryWord));
			} else {
				tv.setText(subj);
			}
		} else {
			tv.setText(subj);
		}

		tv.setTextSize(mFontSize);
		// mLineSpacing pads the top and bottom alike, so each row grows by twice its value.
		tv.setPadding(2, mLineSpacing, 4, mLineSpacing);
		if (isSingleLineMode) {
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			tv.setSingleLine(false);
			tv.setEllipsize(null);
		}

		if (id.equals(mSelected)) {
			tv.setTextColor(Color.BLACK);
			tv.setBackgroundResource(R.drawable.list_selector_selected);
		} else {
			tv.setTextColor(Color.WHITE);
			tv.setBackgroundResource(0);
		}
		return tv;
	}
	
	@Override
	public void handleItemClick(View view, Object id) {
		TreeNote act = (TreeNote) getActivity();
		act.updateContent();
		act.setFocusToTreeView();
		if (mSelected != null && mSelected.equals(id)) {
			TreeNodeInfo<Integer> info = getManager().getNodeInfo((Integer) id);
			if (info.isWithChildren()) {
				super.handleItemClick(view, id);	//onItemClickの動作（ディレクトリの開閉）
			}
		} else {
			displayContent((Integer) id);
			mSelected = (Integer) id;
		}
		refresh();
	}

	@Override
	public boolean handleItemLongClick(View view, Object id) {
		Activity act = getActivity();
		((TreeNote) act).updateContent();
		displayContent((Integer) id);
		mSelected = (Integer) id;
		// Removing first makes showDialog rebuild the edit dialog for the new selection instead of
		// reusing the cached one.
		act.removeDialog(TreeNote.DIALOG_EDIT);
		act.showDialog(TreeNote.DIALOG_EDIT);
		return true;
	}

	@Override
	public void handleItemSelect(View view, Object id) {
		((TreeNote) getActivity()).updateContent();
		displayContent((Integer) id);
		mSelected = (Integer) id;
		refresh();
	}

	/**
	 * Shows the node's content in the activity, highlighted the same way as the subjects.
	 */
	private void displayContent(Integer id){
		TreeNote act = (TreeNote) getActivity();
		String cont = mManager.getContent(id);
		if (mQueryWord != null) {
			if (cont.contains(mQueryWord)) {
				act.displayContent(spanMatchedWords(cont, mQueryWord));
			} else {
				act.displayContent(cont);
			}
		} else {
			act.displayContent(cont);
		}
	}

	@Override
	public long getItemId(int position) {
		return getTreeId(position);
	}
}
