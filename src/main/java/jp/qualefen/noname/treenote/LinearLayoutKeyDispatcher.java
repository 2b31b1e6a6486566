/*
 * A layout that catches key events before the input method sees them and turns chosen key
 * combinations into commands through a keycode-to-command SparseIntArray and a Callback. setModKey
 * picks the modifier by enum name. Most ModKey values are meta-state masks tested on each
 * key-down, while MENU and MANNER_L04C are key codes whose held state the dispatcher tracks
 * itself. mShortcuts is read without a null check, so setShortcutKeys must come before keys
 * arrive. Events that trigger nothing pass on to the superclass.
 */
package jp.qualefen.noname.treenote;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class LinearLayoutKeyDispatcher extends LinearLayout {
	interface Callback {
		void openOptionsMenu();
		void performCommand(int command);
	}
	private Callback mCallback = null;

	/**
	 * isModKeyPressed is true while a key-code modifier is held; isModKeyUsed records whether a
	 * shortcut fired during that hold.
	 */
	private boolean isModKeyPressed = false;
	private boolean isModKeyUsed = true;

	private ModKey mShortcutModKey = ModKey.ALT_LEFT;

	private SparseIntArray mShortcuts;

	public void setCallback(Callback c) {
		mCallback = c;
	}

	/**
	 * An unknown or null name is caught and leaves the previous modifier in place.
	 */
	public void setModKey(String m) {
		try {
			mShortcutModKey = ModKey.valueOf(m);
		} catch (Exception e){};
	}

	// meta state masks, except MANNER_L04C and MENU which are key codes
	enum ModKey {
		ALT_LEFT         (KeyEvent.META_ALT_LEFT_ON),
		ALT_RIGHT        (KeyEvent.META_ALT_RIGHT_ON),
		CTRL_LEFT        (KeyEvent.META_CTRL_LEFT_ON),
		CTRL_RIGHT       (KeyEvent.META_CTRL_RIGHT_ON),
		META_LEFT        (KeyEvent.META_META_LEFT_ON),
		META_RIGHT       (KeyEvent.META_META_RIGHT_ON),
		SHIFT_LEFT       (KeyEvent.META_SHIFT_LEFT_ON),
		SHIFT_RIGHT      (KeyEvent.META_SHIFT_RIGHT_ON),
		SYM              (KeyEvent.META_SYM_ON),
		NUM_LOCK			(KeyEvent.META_NUM_LOCK_ON),
		SCROLL_LOCK		(KeyEvent.META_SCROLL_LOCK_ON),
		CAPS_LOCK		(KeyEvent.META_CAPS_LOCK_ON),
		FUNCTION			(KeyEvent.META_FUNCTION_ON),
		CTRL_LIFETOUCH_NOTE	(0x1100),
		FN_005SH_LEFT	(0x10010),
		FN_005SH_RIGHT	(0x100010),
		MANNER_L04C		(93),
		MENU             (KeyEvent.KEYCODE_MENU)
		;

		private int mask;
		ModKey(int m) { mask = m; }
		int getMask() { return mask; }
	}

	public void setShortcutKeys(SparseIntArray shortcuts) {
		mShortcuts = shortcuts;		
	}

	/**
	 * Returns to the released state, for when the modifier's key-up was never delivered.
	 */
	public void reset() {
		isModKeyPressed = false;
		isModKeyUsed = true;
	}

	public LinearLayoutKeyDispatcher(Context context) {
		super(context);
	}

	public LinearLayoutKeyDispatcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		int keycode = event.getKeyCode();

		switch (mShortcutModKey) {
		case MENU:
		case MANNER_L04C:
			// The modifier key itself is consumed on down and up. Releasing MENU with no shortcut
			// fired opens the options menu, so a plain MENU tap keeps its usual role.
			if (keycode == mShortcutModKey.getMask()) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					isModKeyPressed = true;
					isModKeyUsed = false;
					return true;
				}
				if (event.getAction() == KeyEvent.ACTION_UP) {
					isModKeyPressed = false;
					if (mShortcutModKey == ModKey.MENU && !isModKeyUsed) { mCallback.openOptionsMenu(); }
					isModKeyUsed = true;
					return true;
				}
				// Other actions on the modifier key go to the superclass.
				break;
			}
			if (event.getAction() == KeyEvent.ACTION_DOWN && isModKeyPressed) {
				int cmd = mShortcuts.get(keycode, -1);
				if (cmd != -1 && mCallback != null) {
					mCallback.performCommand(cmd);
					isModKeyUsed = true;
					return true;
				}
			}
			break;

		default:
			// For example with ALT_LEFT, a key-down while left Alt is held and whose key code maps
			// to a command performs it and is consumed.
			int masked_meta_state = event.getMetaState() & mShortcutModKey.getMask();
			if (event.getAction() == KeyEvent.ACTION_DOWN && masked_meta_state != 0) {
				int cmd = mShortcuts.get(keycode, -1);
				if (cmd != -1 && mCallback != null) {
					mCallback.performCommand(cmd);
					return true;
				}
			}
			break;
		}

		return super.dispatchKeyEventPreIme(event);
	}
}
