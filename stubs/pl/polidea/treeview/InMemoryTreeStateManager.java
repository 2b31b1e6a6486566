/*
 * Stand-in for the outside tree-view library (pl.polidea.treeview), which no registry serves:
 * only the members that TreeNote calls, written for this project.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the tree of ids and which nodes are expanded. A null id stands for the root as a parent,
 * and for "no node" as the target of a command, which then changes nothing.
 */
public class InMemoryTreeStateManager<T> {
	private static class Node<T> {
		final T id;
		Node<T> parent;
		final List<Node<T>> children = new ArrayList<Node<T>>();
		boolean expanded = true;

		Node(T id, Node<T> parent) {
			this.id = id;
			this.parent = parent;
		}
	}

	private final Node<T> mRoot = new Node<T>(null, null);
	private final Map<T, Node<T>> mNodes = new HashMap<T, Node<T>>();
	private final List<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();

	/**
	 * levels is the depth the adapter is built for; the tree itself takes any depth.
	 */
	public InMemoryTreeStateManager(int levels) {
	}

	/**
	 * An id that is not in the tree gives null here, so callers such as getLevel fail with a
	 * NullPointerException; the library throws NodeNotInTreeException for such an id.
	 */
	private Node<T> node(T id) {
		return id == null ? mRoot : mNodes.get(id);
	}

	void registerDataSetObserver(DataSetObserver observer) {
		mObservers.add(observer);
	}

	public void refresh() {
		for (DataSetObserver o : mObservers) {
			o.onChanged();
		}
	}

	public T getParent(T id) {
		Node<T> n = node(id);
		return n.parent == null ? null : n.parent.id;
	}

	public List<T> getChildren(T id) {
		List<T> list = new ArrayList<T>();
		for (Node<T> c : node(id).children) {
			list.add(c.id);
		}
		return list;
	}

	/**
	 * Returns null when the parent has no child at that index.
	 */
	public T getChildAt(T parent, int index) {
		List<Node<T>> children = node(parent).children;
		return index >= 0 && index < children.size() ? children.get(index).id : null;
	}

	/**
	 * A null afterChild puts the new node last.
	 */
	public void addAfterChild(T parent, T newChild, T afterChild) {
		Node<T> p = node(parent);
		int index = afterChild == null ? p.children.size() : p.children.indexOf(node(afterChild)) + 1;
		insert(p, index, newChild);
	}

	/**
	 * A null beforeChild puts the new node last.
	 */
	public void addBeforeChild(T parent, T newChild, T beforeChild) {
		Node<T> p = node(parent);
		int index = beforeChild == null ? p.children.size() : p.children.indexOf(node(beforeChild));
		insert(p, index, newChild);
	}

	private void insert(Node<T> parent, int index, T id) {
		Node<T> n = new Node<T>(id, parent);
		parent.children.add(index, n);
		mNodes.put(id, n);
	}

	public void removeNodeRecursively(T id) {
		Node<T> n = mNodes.get(id);
		// An unknown id is silently ignored in this stub, whereas the library throws
		// NodeNotInTreeException.
		if (n != null) {
			n.parent.children.remove(n);
			forget(n);
		}
	}

	private void forget(Node<T> n) {
		mNodes.remove(n.id);
		for (Node<T> c : n.children) {
			forget(c);
		}
	}

	/**
	 * 0 for a top-level node.
	 */
	public int getLevel(T id) {
		int level = -1;
		for (Node<T> n = node(id); n.parent != null; n = n.parent) {
			level++;
		}
		return level;
	}

	public TreeNodeInfo<T> getNodeInfo(T id) {
		Node<T> n = node(id);
		return new TreeNodeInfo<T>(id, !n.children.isEmpty(), n.expanded);
	}

	/**
	 * Every node in document order.
	 */
	public List<T> getIdList() {
		List<T> list = new ArrayList<T>();
		collect(mRoot, list, false);
		return list;
	}

	/**
	 * The nodes whose ancestors are all expanded, in document order.
	 */
	public List<T> getVisibleList() {
		List<T> list = new ArrayList<T>();
		collect(mRoot, list, true);
		return list;
	}

	private void collect(Node<T> n, List<T> list, boolean visibleOnly) {
		for (Node<T> c : n.children) {
			list.add(c.id);
			if (!visibleOnly || c.expanded) {
				collect(c, list, visibleOnly);
			}
		}
	}

	/**
	 * The child indexes from the root down to the node; getChildAt walks them back.
	 */
	public List<Integer> getHierarchyDescription(T id) {
		List<Integer> path = new ArrayList<Integer>();
		for (Node<T> n = node(id); n.parent != null; n = n.parent) {
			path.add(0, n.parent.children.indexOf(n));
		}
		return path;
	}

	public void expandDirectChildren(T id) {
		node(id).expanded = true;
		refresh();
	}

	/**
	 * Collapses the node and everything below it; null collapses the whole tree.
	 */
	public void collapseChildren(T id) {
		setExpanded(node(id), false);
		refresh();
	}

	/**
	 * Expands the node and everything below it; null expands the whole tree.
	 */
	public void expandEverythingBelow(T id) {
		setExpanded(node(id), true);
		refresh();
	}

	private void setExpanded(Node<T> n, boolean expanded) {
		n.expanded = expanded;
		for (Node<T> c : n.children) {
			setExpanded(c, expanded);
		}
	}

	/**
	 * Expands the node's ancestors, so that it has a visible row.
	 */
	public void expandToId(T id) {
		for (Node<T> n = node(id).parent; n != null; n = n.parent) {
			n.expanded = true;
		}
		refresh();
	}

	/**
	 * Moves the node with its subtree to just after its parent; a top-level node stays.
	 */
	public void promote(T id, boolean refresh) {
		Node<T> n = mNodes.get(id);
		if (n == null || n.parent == mRoot) {
			return;
		}
		Node<T> p = n.parent;
		p.children.remove(n);
		n.parent = p.parent;
		p.parent.children.add(p.parent.children.indexOf(p) + 1, n);
		if (refresh) {
			refresh();
		}
	}

	/**
	 * Makes the node with its subtree the last child of its previous sibling, which is expanded
	 * so that the node stays in sight; a first child stays.
	 */
	public void demote(T id, boolean refresh) {
		Node<T> n = mNodes.get(id);
		if (n == null || n.parent.children.indexOf(n) == 0) {
			return;
		}
		Node<T> p = n.parent;
		Node<T> prev = p.children.get(p.children.indexOf(n) - 1);
		p.children.remove(n);
		n.parent = prev;
		prev.children.add(n);
		prev.expanded = true;
		if (refresh) {
			refresh();
		}
	}

	public void moveUp(T id) {
		swapWithSibling(id, -1);
	}

	public void moveDown(T id) {
		swapWithSibling(id, 1);
	}

	private void swapWithSibling(T id, int step) {
		Node<T> n = mNodes.get(id);
		if (n == null) {
			return;
		}
		List<Node<T>> siblings = n.parent.children;
		int index = siblings.indexOf(n);
		if (index + step >= 0 && index + step < siblings.size()) {
			Collections.swap(siblings, index, index + step);
			refresh();
		}
	}

	/**
	 * One line a node, indented by level, for tracing.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (T id : getIdList()) {
			for (int i = 0; i < getLevel(id); i++) {
				sb.append("  ");
			}
			sb.append(id).append(node(id).expanded ? "" : " +").append('\n');
		}
		return sb.toString();
	}
}
