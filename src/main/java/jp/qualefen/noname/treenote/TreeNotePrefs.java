/*
 * Shows the app's settings screen and offers static getters that read each setting from the
 * default SharedPreferences, falling back to resource defaults. onCreate loads the preference
 * layout, sets each listed preference's summary to its current value and attaches one listener
 * that keeps the summary in step with later changes. Keyboard shortcut defaults live in a lazily
 * built static map shared by onCreate and getShortcut, and onCreate writes any missing shortcut
 * default into the preferences. The newline and modifier-key getters remove a stored value they
 * cannot use and return the default instead.
 */
package jp.qualefen.noname.treenote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TreeNotePrefs extends PreferenceActivity {

    /**
     * Maps each shortcut preference key to its default key code; null until buildDefaultShortcuts
     * first runs, then fixed for the life of the process. KEYCODE_UNKNOWN marks an action with no
     * default key.
     */
    private static Map<String, Integer> DEFAULT_SHORTCUTS = null;

    private static void buildDefaultShortcuts(Context context) {
        // Built only once, so the keys come from the Context given on the first call.
        if (DEFAULT_SHORTCUTS != null) {
            return;
        }

        Map<String, Integer> m = new HashMap<String, Integer>();

        m.put(context.getString(R.string.pref_key_promote),       KeyEvent.KEYCODE_H);
        m.put(context.getString(R.string.pref_key_demote),        KeyEvent.KEYCODE_L);
        m.put(context.getString(R.string.pref_key_moveup),        KeyEvent.KEYCODE_K);
        m.put(context.getString(R.string.pref_key_movedown),      KeyEvent.KEYCODE_J);
        m.put(context.getString(R.string.pref_key_cut),           KeyEvent.KEYCODE_X);
        m.put(context.getString(R.string.pref_key_copy),          KeyEvent.KEYCODE_C);
        m.put(context.getString(R.string.pref_key_paste),         KeyEvent.KEYCODE_V);
        m.put(context.getString(R.string.pref_key_switch),        KeyEvent.KEYCODE_T);
        m.put(context.getString(R.string.pref_key_save),          KeyEvent.KEYCODE_S);
        m.put(context.getString(R.string.pref_key_new),           KeyEvent.KEYCODE_UNKNOWN);
        m.put(context.getString(R.string.pref_key_open),          KeyEvent.KEYCODE_UNKNOWN);
        m.put(context.getString(R.string.pref_key_editnode),      KeyEvent.KEYCODE_UNKNOWN);
        m.put(context.getString(R.string.pref_key_editcontent),   KeyEvent.KEYCODE_UNKNOWN);
        m.put(context.getString(R.string.pref_key_togglecontent), KeyEvent.KEYCODE_P);
        m.put(context.getString(R.string.pref_key_togglenew),     KeyEvent.KEYCODE_UNKNOWN);
        m.put(context.getString(R.string.pref_key_searchprev),    KeyEvent.KEYCODE_UNKNOWN);
        m.put(context.getString(R.string.pref_key_searchnext),    KeyEvent.KEYCODE_UNKNOWN);
        m.put(context.getString(R.string.pref_key_addbookmark),   KeyEvent.KEYCODE_UNKNOWN);
        m.put(context.getString(R.string.pref_key_bookmarks),     KeyEvent.KEYCODE_UNKNOWN);
        m.put(context.getString(R.string.pref_key_back),          KeyEvent.KEYCODE_UNKNOWN);

        // Wrapped read-only so no caller can alter the shared defaults.
        DEFAULT_SHORTCUTS = Collections.unmodifiableMap(m);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and before the preferences add content, since window
        // features must be set before the content view exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        Preference.OnPreferenceChangeListener listener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // Returning false rejects the change, which happens only for a null value;
                    // accepted changes get a summary showing the new value.
                    boolean result = false;
                    if (newValue != null) {
                        if (pref instanceof ListPreference) {
                            CharSequence[] entries;
                            // The listener runs before the value is stored, so the summary is
                            // taken from newValue: its index in the value list picks the readable
                            // label at the same position in the entry list.
                            int listId = ((ListPreference) pref).findIndexOfValue((String) newValue);
                            entries = ((ListPreference) pref).getEntries();
                            pref.setSummary(entries[listId]);
                        } else if (pref instanceof SetKeyPreference) {
                            // Shortcut preferences hand over an Integer key code, shown through
                            // SetKeyPreference.getKeyName.
                            pref.setSummary(SetKeyPreference.getKeyName((Integer) newValue));
                        } else {
                            // Edit-text preferences hand over the typed string, used as the
                            // summary directly.
                            pref.setSummary((CharSequence) newValue);
                        }
                        result = true;
                    }
                    return result;
                }
            };

        ListPreference   listPr;
        EditTextPreference      editPr;
        listPr = (ListPreference) findPreference(getString(R.string.pref_key_fontsize));
        // getEntry gives the label of the value already stored, so the summary is right before any
        // change is made.
        listPr.setSummary(listPr.getEntry());
        listPr.setOnPreferenceChangeListener(listener);
        editPr = (EditTextPreference) findPreference(getString(R.string.pref_key_indentstr));
        editPr.setSummary(editPr.getText());
        editPr.setOnPreferenceChangeListener(listener);
        editPr = (EditTextPreference) findPreference(getString(R.string.pref_key_linespacing));
        editPr.setSummary(editPr.getText());
        editPr.setOnPreferenceChangeListener(listener);
        listPr = (ListPreference) findPreference(getString(R.string.pref_key_toolbarpos));
        listPr.setSummary(listPr.getEntry());
        listPr.setOnPreferenceChangeListener(listener);
        listPr = (ListPreference) findPreference(getString(R.string.pref_key_encoding));
        listPr.setSummary(listPr.getEntry());
        listPr.setOnPreferenceChangeListener(listener);
        listPr = (ListPreference) findPreference(getString(R.string.pref_key_newline));
        listPr.setSummary(listPr.getEntry());
        listPr.setOnPreferenceChangeListener(listener);
        listPr = (ListPreference) findPreference(getString(R.string.pref_key_modkey));
        listPr.setSummary(listPr.getEntry());
        listPr.setOnPreferenceChangeListener(listener);

        // Must run before the loop, which reads DEFAULT_SHORTCUTS.
        buildDefaultShortcuts(this);
        for (String key: DEFAULT_SHORTCUTS.keySet()) {
            // Each key in the map is expected to name a SetKeyPreference in the layout.
            SetKeyPreference p = (SetKeyPreference) findPreference(key);
            if (!sp.contains(key)) {
                // Storing the default now makes the stored value and the shown summary agree even
                // for a shortcut the user never set; commit writes synchronously.
                sp.edit().putInt(key, DEFAULT_SHORTCUTS.get(key)).commit();
            }
            p.setSummary(SetKeyPreference.getKeyName(sp.getInt(key, DEFAULT_SHORTCUTS.get(key))));
            p.setOnPreferenceChangeListener(listener);
        }
    }

    /**
     * null when no directory has been stored yet.
     */
    static String getLastDir(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_lastdir), null);
    }

    /**
     * null when no file has been stored yet.
     */
    static String getLastFile(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_lastfile), null);
    }

    /**
     * null when no expansion state has been stored yet.
     */
    static String getLastExpansionState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_lastexpansionstate), null);
    }

    /**
     * 0 when no position has been stored.
     */
    static int getLastPosition(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.pref_key_lastposition), 0);
    }

    /**
     * -1 means no splitter position has been stored; the content splitter getter below uses the
     * same marker.
     */
    static float getNewTextSplitterPosition(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getFloat(context.getString(R.string.pref_key_splitternew), -1);
    }

    static float getContentSplitterPosition(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getFloat(context.getString(R.string.pref_key_splittercontent), -1);
    }

    static boolean getIsSingleLineMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_issingleline), false);
    }

    /**
     * Returned as the stored string, since list preferences keep their values as strings; the same
     * holds for line spacing and toolbar position.
     */
    static String getFontSize(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_fontsize),
                        context.getString(R.string.pref_value_fontsize_default));
    }

    static String getLineSpacing(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_linespacing),
                        context.getString(R.string.pref_value_linespacing_default));
    }

    static String getToolbar(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_toolbarpos),
                        context.getString(R.string.pref_value_toolbar_default));
    }

    /**
     * Seekbar, dim and collapse flags all read false until set.
     */
    static boolean getSeekbar(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_seekbar), false);
    }

    static boolean getDontDim(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean(context.getString(R.string.pref_key_dontdim), false);
    }

    static boolean getCollapsedOnLoad(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_collapsedonload), false);
    }

    /**
     * Default comes from a string resource when the user never edited the indent text.
     */
    static String getIndentStr(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_indentstr),
                        context.getString(R.string.pref_value_indentstr_default));
    }

    static String getEncoding(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_encoding),
                        context.getString(R.string.pref_value_encoding_default));
    }

    static String getNewLineChar(Context context) {
        String ret;

        // The stored value and the default are names of NewLine constants; valueOf turns the name
        // into the constant and getVal gives the string returned.
        String defstr = context.getString(R.string.pref_value_newline_default);
        final String stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_newline), defstr);
        try {
            ret = NewLine.valueOf(stored).getVal();
        } catch (IllegalArgumentException e) {
            // A stored name that is no NewLine constant falls back to the default and is removed,
            // so later reads go straight to the default.
            ret = NewLine.valueOf(defstr).getVal();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove(context.getString(R.string.pref_key_newline)).commit();
        }

        return ret;
    }

    static String getModKey(Context context) {
        String str;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            str = sp.getString(context.getString(R.string.pref_key_modkey),
                    context.getString(R.string.pref_value_modkey_default));
        } catch (ClassCastException e) {
            sp.edit().remove(context.getString(R.string.pref_key_modkey)).commit();
            str = context.getString(R.string.pref_value_modkey_default);
        }
        return str;
    }

    /**
     * Returns -1 for a key with no default in the map, otherwise the stored key code or the
     * default when nothing is stored; e.g. the save shortcut gives KEYCODE_S until the user
     * changes it.
     */
    static int getShortcut(Context context, String key) {
        buildDefaultShortcuts(context);
        return DEFAULT_SHORTCUTS.get(key) == null ? -1 :
            PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(key, DEFAULT_SHORTCUTS.get(key));
    }

}
