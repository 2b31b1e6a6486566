/*
 * Builds the tree from a flat run of notes. Each id is appended under the last note seen one level
 * up, and everything deeper is dropped from mLastAtLevel, so later notes attach only along the
 * current path.
 */
package jp.qualefen.noname.treenote;

import java.util.ArrayList;
import java.util.List;

import pl.polidea.treeview.InMemoryTreeStateManager;

/**
 * Builds a tree from notes given in file order with their levels (0 at the top). A heading that
 * skips levels, or a first heading below the top, goes to the deepest level that exists, so that
 * every heading finds a parent.
 */
class TreeNoteBuilder<T> {
	private final InMemoryTreeStateManager<T> mManager;
	// the last note added at each level, from the top down
	private final List<T> mLastAtLevel = new ArrayList<T>();

	TreeNoteBuilder(InMemoryTreeStateManager<T> manager) {
		mManager = manager;
	}

	void sequentiallyAddNextNode(T id, int level) {
		// E.g. levels 0 then 2: the list holds one note, so the second is clamped to level 1 and
		// becomes a child of the first.
		level = Math.min(level, mLastAtLevel.size());
		T parent = level == 0 ? null : mLastAtLevel.get(level - 1);
		mManager.addAfterChild(parent, id, null);
		mLastAtLevel.subList(level, mLastAtLevel.size()).clear();
		mLastAtLevel.add(id);
	}
}
