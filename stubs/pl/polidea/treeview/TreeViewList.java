/*
 * Stand-in for the outside tree-view library (pl.polidea.treeview), which no registry serves:
 * only the members that TreeNote calls, written for this project.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of tree rows that hands a click, a long click and a selection by keys to the adapter
 * with the row's id.
 */
public class TreeViewList extends ListView {
	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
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
		setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				tree.handleItemSelect(view, tree.getTreeId(position));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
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
