/*
 * Keeps a tree of notes on top of the treeview library's in-memory state manager, where each
 * Integer node id also keys a subject string and a content string held in two SparseArrays. New
 * notes first get a fresh id for their data through add and are then placed in the tree, and
 * removeRecursively drops data and nodes together. Subtrees can be copied into and rebuilt from
 * TreeNoteClipboardNode objects, searched and replaced by text, and written to or read from an
 * indented plain-text file. Expanded state is saved as a string of hierarchy paths and replayed
 * with expandAsSaved.
 */
package jp.qualefen.noname.treenote;

import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeNodeInfo;

/* Subclass of InMemoryTreeStateManager<Integer> which store subject and content of each note
    in an id (key) - data (value) pair in subjects and contents respectively.  */

class TreeNoteStateManager extends InMemoryTreeStateManager<Integer> implements Cloneable {
    /**
     * Subject and content of each note keyed by node id; the two arrays are meant to hold the same
     * keys, which replaceAll relies on when it pairs them by index.
     */
    private SparseArray<String> mSubjects  = new SparseArray<String>();
    private SparseArray<String> mContents  = new SparseArray<String>();
    /**
     * Lowest id that add will try next; nothing lowers it, so ids freed below it are not handed
     * out again.
     */
    private int mIDCounter = 0;

    public TreeNoteStateManager() {
        super(TreeNote.LEVEL_NUMBER);
    }

    /**
     * Callers get null, after a log line, instead of an exception when cloning fails.
     */
    @Override
    protected TreeNoteStateManager clone(){
        TreeNoteStateManager newm = null;

        try {
            newm = (TreeNoteStateManager) super.clone();
        } catch (CloneNotSupportedException e){
            Log.e("TreeNote","clone() error");
        }

        return newm;
    }

    /**
     * Replaces only the parts that are non-null and differ from what is stored; change(id, null,
     * "x") keeps the subject and replaces only the content. Unknown ids return false untouched,
     * while refresh runs for any known id even when nothing changed.
     */
    boolean change(Integer id, String subj, String cont){
        if (!containsID(id)) return false;

        boolean flagChanged = false;
        if (subj!=null && !subj.equals(mSubjects.get(id))){
            flagChanged = true;
            mSubjects.put(id, subj);
        }
        if (cont!=null && !cont.equals(mContents.get(id))){
            flagChanged = true;
            mContents.put(id, cont);
        }
        refresh();
        return flagChanged;
    }

    /**
     * The counter is left on the id just returned, so the next call's loop steps past it: after
     * returning 2, the next call finds 2 in use and returns 3.
     */
    private int add(String subj, String cont){  // add new data and return its ID, but not make it a node of the tree
        while (containsID(mIDCounter)) mIDCounter++;
        mSubjects.append(mIDCounter, subj);
        mContents.append(mIDCounter, cont);
        return mIDCounter;
    }

    String getSubject(Integer id){
        return mSubjects.get(id);
    }

    String getContent(Integer id){
        return mContents.get(id);
    }

    /**
     * An id counts as present if either string is stored under it.
     */
    boolean containsID(Integer id){
        return (mSubjects.get(id)!=null) || (mContents.get(id)!=null);
    }

    /**
     * The new note becomes the next sibling of afterChild, under afterChild's parent.
     */
    Integer addAfterChild(String subj, String cont, Integer afterChild){
        Integer i = add(subj, cont);
        addAfterChild(getParent(afterChild), i, afterChild);
        refresh();
        return i;
    }

    /**
     * Passing null as the sibling puts the new note after the parent's existing children, which
     * keeps pasted children in clipboard order.
     */
    private Integer addLast(String subj, String cont, Integer parent){
        Integer i = add(subj, cont);
        addAfterChild(parent, i, null);
        refresh();
        return i;
    }

    /**
     * Must run while the nodes are still in the tree, since getChildren is how the descendants are
     * found.
     */
    private void removeDataRecursively(Integer id){
        mSubjects.remove(id);
        mContents.remove(id);
        for (Integer i : getChildren(id))
            removeDataRecursively(i);
    }

    /**
     * Data goes first for that reason; removing the nodes first would leave the descendants'
     * strings behind with no way to reach them.
     */
    void removeRecursively(Integer id){
        removeDataRecursively(id);
        removeNodeRecursively(id);
    }

    private void readChildrenToClipboard(Integer id, TreeNoteClipboardNode clip){
        TreeNoteClipboardNode cln = clip.add(mSubjects.get(id), mContents.get(id));
        List<Integer> l = getChildren(id);
        for (Integer c : l) readChildrenToClipboard(c, cln);
    }

    /**
     * Builds a detached copy of the subtree rooted at id, the root made from the node's own
     * strings and each child attached in child order; null gives null.
     */
    TreeNoteClipboardNode readToClipboard(Integer id){
        if (id==null) return null;
        TreeNoteClipboardNode cln = new TreeNoteClipboardNode(mSubjects.get(id), mContents.get(id));
        List<Integer> l = getChildren(id);
        for (Integer i : l) readChildrenToClipboard(i, cln);
        return cln;
    }

    /**
     * Recreates one clipboard node under parentID with a fresh id, then its children beneath it,
     * depth first.
     */
    private void pasteChild(Integer parentID, TreeNoteClipboardNode clnWithID){
        Integer myID = addLast(clnWithID.getSubject(), clnWithID.getContent(), parentID);
        for (TreeNoteClipboardNode c : clnWithID.getChildren())
            pasteChild(myID, c);
    }

    /**
     * The clipboard root gets a new id and is inserted just before beforeID as its sibling, then
     * the rest is rebuilt under it; every paste draws new ids from add, so the same copy can be
     * pasted repeatedly.
     */
    Integer pasteFromClipboard(TreeNoteClipboardNode cln, Integer beforeID){
        if (cln==null) return null;

        Integer myID = add(cln.getSubject(), cln.getContent());

        Integer parent;
        parent = getParent(beforeID);

        addBeforeChild(parent, myID, beforeID);
        for (TreeNoteClipboardNode c : cln.getChildren())
            pasteChild(myID, c);
        refresh();

        return myID;
    }

    /**
     * Index among the currently visible rows, or -1 when the id is hidden or absent, as
     * List.indexOf gives.
     */
    int getPosition(Integer currentID){

        List<Integer> vl = getVisibleList();
        return vl.indexOf(currentID);
    }

    /**
     * Case-sensitive substring match. Subject matches come first in ascending id order, since
     * SparseArray keeps keys sorted, then notes matched only by content; a note matching both
     * appears once. A null or empty query gives an empty list.
     */
    List<Integer> search(String query){
        List<Integer> results = new ArrayList<Integer>();
        if (query==null || query.length()==0) return results;

        for (int i=0; i<mSubjects.size(); i++) {
            String s = mSubjects.valueAt(i);
            if (s.contains(query)){
                int n = mSubjects.keyAt(i);
                if (!results.contains(n)) results.add(n);
            }
        }
        for (int i=0; i<mContents.size(); i++) {
            String s = mContents.valueAt(i);
            if (s.contains(query)){
                int n = mContents.keyAt(i);
                if (!results.contains(n)) results.add(n);
            }
        }
        
        return results;
    }

    /**
     * query is a regular expression and replace may use group references, as String.replaceAll
     * takes them. change never adds or removes keys, so the indexes stay valid through the loop.
     */
    void replaceAll(String query, String replace){
        for (int i=0; i<mSubjects.size(); i++) {
            String s = mSubjects.valueAt(i);
            String ss = s.replaceAll(query, replace);
            String cc = mContents.valueAt(i).replaceAll(query, replace);
            change(mSubjects.keyAt(i), ss, cc);
        }
    }

    /**
     * Writes the node and then its children depth first; a null id stands for the root, which
     * writes nothing itself. With indent "*" and separator "\n", a level 1 node comes out as
     * "**Subject\n" followed by its trimmed content lines, each ending in the separator. The first
     * IO error stops the whole walk.
     */
    private boolean saveNode(BufferedWriter bw, Integer nodeid, String indent, String separator){
        try{
            if (nodeid!=null){
                int level = getLevel(nodeid);
                for (int i = 0; i < level + 1; i++)
                    bw.write(indent);
                bw.write(getSubject(nodeid));
                bw.write(separator);
                String c = getContent(nodeid).trim().replace("\n", separator);
                if (c.length() > 0) {
                    bw.write(c);
                    bw.write(separator);
                }
            }
        } catch (IOException e) { Log.e("TreeNote","saveNode(): File IO error  id="+nodeid); return false; }

        List<Integer> cl = getChildren(nodeid);
        for (Integer i : cl){
            if (!saveNode(bw, i, indent, separator)) return false;
        }
        return true;
    }

    boolean saveFile(File file, String indent, String encoding, String separator){
        boolean result = false;
        // Opens the file for overwrite; true only when the whole tree was written and flushed.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), encoding), 1024)) {
            if (saveNode(bw, null, indent, separator)){
                bw.flush();
                // Closing here lets a close failure reach the catch before result is set;
                // try-with-resources then closes again, which BufferedWriter ignores.
                bw.close();
                result = true;
            }
        } catch (IOException e) { Log.e("TreeNote","saveFile(): File IO error"); }
        return result;
    }

    /**
     * Each expanded node becomes its hierarchy description, each number followed by '-' and each
     * node by ',', so descriptions [0] and [0, 2] give "0-,0-2-,".
     */
    String listExpandedNodes(){
        StringBuilder sb = new StringBuilder();
        List<Integer> idlist = getIdList();
        List<Integer> expanded_list = new ArrayList<Integer>();

        for (Integer id : idlist){
            if (id != null){
                TreeNodeInfo<Integer> info = getNodeInfo(id);
                if (info.isExpanded()) expanded_list.add(id);
            }
        }

        // Shallower nodes come first so expandAsSaved replays parents before deeper nodes; the
        // sort is stable, so equal levels keep getIdList order.
        Collections.sort(expanded_list, new Comparator<Integer>(){
            @Override
            public int compare(Integer id1, Integer id2){
                return getLevel(id1)-getLevel(id2);
            }
        }
        );

        for (Integer id : expanded_list){
            for (Integer h : getHierarchyDescription(id)){
                sb.append(h.toString());
                sb.append('-');
            }
            sb.append(',');
        }
        return sb.toString();
    }

    /**
     * "0-,0-2-," splits into groups "0-" and "0-2-", String.split dropping trailing empty pieces.
     * Each group walks from the root (null) through getChildAt with each number, and the node
     * reached has its direct children expanded. Non-numeric pieces are skipped, leaving nid where
     * it was.
     */
    void expandAsSaved(Integer currentID, String saved){
        Trace.d("expandAsSaved(): " + saved);
        if (saved.length() == 0) return;
        String[] gn = saved.split(",");  // group nums
        for (String nstr : gn) { // explore a single group
            Integer nid = null;
            for (String istr : nstr.split("-")) {   // forall id in a group
                try {
                    nid = getChildAt(nid, Integer.parseInt(istr));
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            expandDirectChildren(nid);
        }
    }


    static TreeNoteStateManager loadFile(File file, String indent, String encoding){

        // Unreadable files, files with no heading line and IO errors all give null instead of a
        // manager.
        if (!file.canRead()) return null;

        TreeNoteStateManager manager = new TreeNoteStateManager();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding), 1024)) {

            String tmp = null;
            // A heading is a line starting with one or more indent characters; the indent is
            // backslash-escaped so a single metacharacter such as "*" matches literally, and
            // whitespace after it is dropped from the subject.
            Pattern p = Pattern.compile("^(\\" + indent + "+)\\s*(.*)");

            Matcher u;
            // Lines before the first heading are skipped.
            do {
                tmp = br.readLine();
                if (tmp == null){
                    return null;
                }
                u = p.matcher(tmp);
            } while (! u.find());

            TreeNoteBuilder<Integer> next_builder = new TreeNoteBuilder<Integer>(manager);

            // Each pass handles one heading held in u. Depth is the indent run length minus one,
            // mirroring saveNode, so "**Sub" is level 1.
            do{
                String ustr = u.group(1);
                String subj = u.group(2);
                String cont = "";
                
                tmp = br.readLine();

                if (tmp == null){  // EOF
                    Integer nextid = manager.add(subj, cont);
                    next_builder.sequentiallyAddNextNode(nextid, ustr.length()-1);
                    return manager;
                }
                Matcher m = p.matcher(tmp);

                // Any line not starting with the indent character is content, kept with a trailing
                // newline, so a line that does start with it opens a new note.
                while (! m.find()) {   // lines up to the next heading are content
                    cont += tmp + "\n";  // append line
                    tmp = br.readLine();  // read next line
                    if (tmp == null){  // EOF
                        Integer nextid = manager.add(subj, cont);
                        next_builder.sequentiallyAddNextNode(nextid, ustr.length()-1);
                        return manager;
                    }
                    m = p.matcher(tmp);  // re-find
                }

                // Data gets its id before the builder places the node, so the builder is only
                // handed ids that already hold data.
                Integer nextid = manager.add(subj, cont);
                next_builder.sequentiallyAddNextNode(nextid, ustr.length()-1);

                // The heading that ended the content becomes the next note's match, so no line is
                // read twice.
                u = m;
            }while (true);
        } catch (IOException e) {Log.e("TreeNote","loadFile(): File IO error"); return null;}
    }

}
