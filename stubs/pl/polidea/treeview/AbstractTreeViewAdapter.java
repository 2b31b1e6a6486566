/*
 * Stand-in for the outside tree-view library (pl.polidea.treeview), which no registry serves:
 * only the members that TreeNote calls, written for this project.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the manager's visible nodes as rows, indented by level, with "+" before a collapsed
 * parent and "-" before an expanded one. The subclass makes the view inside each row.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
	private final Activity mActivity;
	private final InMemoryTreeStateManager<T> mManager;

	/**
	 * numberOfLevels is ignored in this stub, so every row shares one view type; the library
	 * adapter returns it as the view-type count and uses a node's level as the row's view type.
	 */
	public AbstractTreeViewAdapter(Activity activity, InMemoryTreeStateManager<T> manager, int numberOfLevels) {
		mActivity = activity;
		mManager = manager;
		manager.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public Activity getActivity() {
		return mActivity;
	}

	public InMemoryTreeStateManager<T> getManager() {
		return mManager;
	}

	public void refresh() {
		mManager.refresh();
	}

	public T getTreeId(int position) {
		return mManager.getVisibleList().get(position);
	}

	@Override
	public int getCount() {
		return mManager.getVisibleList().size();
	}

	@Override
	public Object getItem(int position) {
		return getTreeId(position);
	}

	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

	public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T id = getTreeId(position);
		TreeNodeInfo<T> info = mManager.getNodeInfo(id);
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(mActivity);
			TextView indicator = new TextView(mActivity);
			indicator.setTextColor(Color.LTGRAY);
			indicator.setMinWidth(indentWidth());
			row.addView(indicator);
			row.addView(getNewChildView(info),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		} else {
			updateView(row.getChildAt(1), info);
		}
		((TextView) row.getChildAt(0)).setText(
				info.isWithChildren() ? (info.isExpanded() ? "-" : "+") : "");
		row.setPadding(indentWidth() * mManager.getLevel(id), 0, 0, 0);
		return row;
	}

	private int indentWidth() {
		return (int) (16 * mActivity.getResources().getDisplayMetrics().density);
	}

	/**
	 * Expands or collapses a node that has children.
	 */
	@SuppressWarnings("unchecked")
	public void handleItemClick(View view, Object id) {
		T treeId = (T) id;
		TreeNodeInfo<T> info = mManager.getNodeInfo(treeId);
		if (info.isWithChildren()) {
			if (info.isExpanded()) {
				mManager.collapseChildren(treeId);
			} else {
				mManager.expandDirectChildren(treeId);
			}
		}
	}

	public abstract boolean handleItemLongClick(View view, Object id);

	public abstract void handleItemSelect(View view, Object id);
}
