/*
 * Holds a tree of subject/content pairs, built top-down by calling add on a node and then on the
 * child it returns.
 */
package jp.qualefen.noname.treenote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TreeNoteClipboardNode {
    private final List<TreeNoteClipboardNode> children = new ArrayList<TreeNoteClipboardNode>();
    private final String mSubject;
    private final String mContent;

    TreeNoteClipboardNode(final String subject, final String content) {
        mSubject = subject;
        mContent = content;
    }

    TreeNoteClipboardNode add(final String subject, final String content) {
        children.add(new TreeNoteClipboardNode(subject, content));
        // Returns the new child so the caller can add its own children next.
        return children.get(children.size()-1);
    }

    List<TreeNoteClipboardNode> getChildren() {
        // Read-only view; children change only through add.
        return Collections.unmodifiableList(children);
    }

    String getSubject() {
        return mSubject;
    }

    String getContent() {
        return mContent;
    }
}
