/*
 * Stand-in for the outside tree-view library (pl.polidea.treeview), which no registry serves:
 * only the members that TreeNote calls, written for this project.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of tree rows that hands a click, a long click and a selection by keys to the adapter
 * with the row's id.
 */
public class TreeViewList extends ListView {
	/**
	 * This stub reads no styled attributes, while the library's view takes indent and indicator
	 * settings from attrs.
	 */
	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any other adapter fails here with a ClassCastException after being installed; the
		// library's view rejects it beforehand.
		final AbstractTreeViewAdapter<?> tree = (AbstractTreeViewAdapter<?>) adapter;
		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tree.handleItemClick(view, tree.getTreeId(position));
			}
		});
		setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return tree.handleItemLongClick(view, tree.getTreeId(position));
			}
		});
	}

	/**
	 * A row selected by the arrow keys is handed to the adapter; a selection that the program
	 * sets, or that follows a change of the rows, is not.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		int position = getSelectedItemPosition();
		if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
				&& position != INVALID_POSITION) {
			AbstractTreeViewAdapter<?> tree = (AbstractTreeViewAdapter<?>) getAdapter();
			tree.handleItemSelect(getSelectedView(), tree.getTreeId(position));
		}
		return handled;
	}

	/**
	 * Brings row position into view; a negative position (no row) does nothing.
	 */
	public void scrollToPosition(int position) {
		if (position >= 0) {
			smoothScrollToPosition(position);
		}
	}
}
