/*
 * Stand-in for the outside tree-view library (pl.polidea.treeview), which no registry serves:
 * only the members that TreeNote calls, written for this project.
 */
package pl.polidea.treeview;

/**
 * What a row needs to know about one node at the time it is drawn.
 */
public class TreeNodeInfo<T> {
	private final T mId;
	private final boolean mWithChildren;
	private final boolean mExpanded;

	/**
	 * Unlike the library's class, this stub holds no tree level or visibility flag.
	 */
	TreeNodeInfo(T id, boolean withChildren, boolean expanded) {
		mId = id;
		mWithChildren = withChildren;
		mExpanded = expanded;
	}

	public T getId() {
		return mId;
	}

	public boolean isWithChildren() {
		return mWithChildren;
	}

	public boolean isExpanded() {
		return mExpanded;
	}
}
