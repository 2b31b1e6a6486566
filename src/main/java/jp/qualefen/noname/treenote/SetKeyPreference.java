package jp.qualefen.noname.treenote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.lang.reflect.Field;

/**
 * A shortcut preference: a click asks for a key, and the next key pressed is stored as its int
 * key code. A modifier key on its own is not taken, and Back cancels.
 */
public class SetKeyPreference extends Preference {
	public SetKeyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * "H" for KEYCODE_H, read from KeyEvent's constants; the number for a code it doesn't name.
	 */
	static String getKeyName(int keyCode) {
		// Scans KeyEvent's public fields by reflection, so no table of names is kept; the first
		// field found with the code wins.
		for (Field f : KeyEvent.class.getFields()) {
			try {
				if (f.getName().startsWith("KEYCODE_") && f.getType() == int.class && f.getInt(null) == keyCode) {
					return f.getName().substring("KEYCODE_".length());
				}
			} catch (IllegalAccessException e) {
				// public constants can always be read
			}
		}
		return String.valueOf(keyCode);
	}

	@Override
	protected void onClick() {
		new AlertDialog.Builder(getContext())
			.setTitle(getTitle())
			.setMessage(getSummary())
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Returning false leaves Back to the dialog itself, which closes it
						// without storing anything.
						return false;
					}
					// Only key-down counts. The key-up and any modifier pressed alone are
					// swallowed, and the dialog stays open.
					if (event.getAction() == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(keyCode)) {
						// the listener sees the Integer first, so the summary follows
						if (callChangeListener(Integer.valueOf(keyCode))) {
							persistInt(keyCode);
						}
						dialog.dismiss();
					}
					// Consuming every other key keeps it from reaching the dialog or the screen
					// behind.
					return true;
				}
			})
			.show();
	}
}
