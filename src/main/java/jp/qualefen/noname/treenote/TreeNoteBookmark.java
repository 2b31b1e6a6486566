/*
 * Keeps a set of bookmarks, each a line number mapped to a title, and moves them between memory, a
 * per-document cache file and a string-array form. loadBookmarks and saveBookmarks use lines of
 * "number,title", while loadFromStringArray and toStringArray use "number: title" with the number
 * one above the stored key. Mutators set a dirty flag that load and save reset, so callers can
 * check isModified before saving. SparseArray keeps keys sorted, so index order follows ascending
 * line number.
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

class TreeNoteBookmark {
    private SparseArray<String> mEntries = null;
    /**
     * True after any change not yet saved or replaced by a load.
     */
    private boolean isModified;

    TreeNoteBookmark() {
        isModified = false;
        mEntries = new SparseArray<String>();
    }

    boolean loadBookmarks(final File cacheDir, String dir, final String file) {
        isModified = false;
        mEntries.clear();
        // The cache name flattens the path, e.g. dir "notes/work" and file "a.txt" give
        // "notes_work_a.txt", so each document gets its own file in one flat directory.
        File bookmarkFile = new File(cacheDir, dir.replace('/', '_') + '_' + file);
        if (bookmarkFile.canRead()) {
            try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(bookmarkFile), "UTF-8"),
                        1024)) {
                String text = null;
                int pos, line;
                while (true) {
                    text = br.readLine();
                    if (text == null) {
                        break;
                    }
                    // Only the first comma splits, so "3,a,b" gives key 3 and title "a,b".
                    pos = text.indexOf(',');
                    if (pos < 0) {
                        Log.e("TreeNote", "error: bookmark is broken");
                        // A malformed line discards everything read so far, so a load is all or
                        // nothing.
                        mEntries.clear();
                        return false;
                    }
                    line = Integer.parseInt(text.substring(0, pos));
                    mEntries.put(line, text.substring(pos + 1));
                }
                return true;
            } catch (NumberFormatException e) {
                Log.e("TreeNote", "error: bookmark is broken");
                mEntries.clear();
            } catch (IOException e) {
                Log.e("TreeNote", "loadBookmarks(): File IO error");
                mEntries.clear();
            }
        }
        // Reached when the file is unreadable or reading failed; entries are empty either way.
        return false;
    }

    boolean saveBookmarks(final File cacheDir, String dir, final String file) {
        File bookmarkFile = new File(cacheDir, dir.replace('/', '_') + '_' + file);
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(bookmarkFile, false), "UTF-8"),
                    1024)) {
            int line;
            for (int i=0; i<mEntries.size(); i++) {
                line = mEntries.keyAt(i);
                bw.write(line + "," + mEntries.valueAt(i));
                bw.write("\n");
            }
            bw.close();
            isModified = false;
            return true;
        } catch (IOException e) {
            Log.e("TreeNote", "saveBookmarks(): File IO error");
            return false;
        }
    }

    boolean isModified() { return isModified; }

    boolean contains(int line) {
        return mEntries.get(line) != null;
    }

    void clear() {
        mEntries.clear();
        isModified = true;
    }

    boolean add(int line, String title) {
        if (mEntries.get(line) != null) {
            return false;
        } else {
            mEntries.put(line, title);
            isModified = true;
            return true;
        }
    }

    boolean changeTitle(int line, String newtitle) {
        if (mEntries.get(line) == null) {
            return false;
        } else {
            mEntries.put(line, newtitle);
            isModified = true;
            return true;
        }
    }

    /**
     * Refused only when newline is already taken, so moving an entry onto its own line returns
     * false.
     */
    boolean modify(int oldline, int newline, String newtitle) {
        if (mEntries.get(newline) != null) {
            return false;
        } else {
            mEntries.remove(oldline);
            mEntries.put(newline, newtitle);
            isModified = true;
            return true;
        }
    }

    boolean loadFromStringArray(String[] items) {
        int line, pos;
        String title;
        // Items are parsed into a fresh array swapped in only after all succeed, so a bad item
        // leaves the current bookmarks unchanged.
        SparseArray<String> newEntries = new SparseArray<String>();

        for (int i=0; i<items.length; i++) {
            pos = items[i].indexOf(':');
            // 0 means an empty number, negative means no colon.
            if (pos <= 0) {
                Log.e("TreeNote", "loadFromStringArray(): Bad format");
                return false;
            }
            try {
                line = Integer.parseInt(items[i].substring(0, pos));
            } catch (Exception e) {
                Log.e("TreeNote", "loadFromStringArray(): Bad number format");
                return false;
            }
            // Skips the colon and one separator: "12: Intro" becomes key 11, title "Intro"; a
            // repeated number keeps the last title.
            title = items[i].substring(pos + 2);
            newEntries.put(line-1, title);
        }

        mEntries = newEntries;
        isModified = true;
        return true;
    }

    String[] toStringArray() {
        int size = mEntries.size();
        String[] result = new String[size];
        for (int i=0; i<size; i++) {
            // Inverse of loadFromStringArray: key 11 with title "Intro" yields "12: Intro".
            result[i] = (mEntries.keyAt(i)+1) + ": " + mEntries.valueAt(i);
        }
        return result;
    }

    /**
     * i indexes the entries in ascending line order.
     */
    int getLinenumber(int i) {
        return mEntries.keyAt(i);
    }
}
