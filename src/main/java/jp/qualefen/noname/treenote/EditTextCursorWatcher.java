/*
 * Reports to an optional callback how far the selection end lies through the text, as a
 * whole-number percent, each time the selection changes.
 */
package jp.qualefen.noname.treenote;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

class EditTextCursorWatcher extends EditText {	
	interface Callback {
		void putValue(int percent);
	}

	private Callback mCallback = null;

	public void setCallback(Callback c) {
		mCallback = c;
	}

	public EditTextCursorWatcher(Context context) {
        super(context);
    }

    public EditTextCursorWatcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCursorWatcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
    	if (mCallback != null) {
        	if (length() > 0) {
        		// Integer division rounds down: selection end 3 in text of length 8 gives 37.
        		// Empty text reports 100.
        		mCallback.putValue(selEnd * 100 / length());
        	} else {
        		mCallback.putValue(100);
        	}
    	}
    }
}
