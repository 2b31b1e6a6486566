/*
 * Cut, copy and paste between an EditText's selection and a text ClipboardManager, all three going
 * through one routine chosen by a command code.
 */
package jp.qualefen.noname.treenote;

import android.text.ClipboardManager;
import android.widget.EditText;

class EditTextUtils {
	private EditTextUtils(){}

	private final static int DO_CUT = 0;
	private final static int DO_COPY = 1;
	private final static int DO_PASTE = 2;

	static void textCut(EditText editText, ClipboardManager cm) {
		textToFromClipboard(editText, cm, DO_CUT);
	}

	static void textCopy(EditText editText, ClipboardManager cm) {
		textToFromClipboard(editText, cm, DO_COPY);
	}

	static void textPaste(EditText editText, ClipboardManager cm) {
		textToFromClipboard(editText, cm, DO_PASTE);
	}

	private static void textToFromClipboard(EditText editText, ClipboardManager cm, int command) {
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		// The selection can be reversed when its anchor lies after the cursor; ordering it keeps
		// the later delete and insert valid.
		if (start > end) {
			int temp = start;
			start = end;
			end = temp;
		}

		if (command == DO_CUT || command == DO_COPY) {
			if (start <= end) {
				cm.setText(editText.getText().subSequence(start, end));
			} else {
				cm.setText(editText.getText().subSequence(end, start));
			}
		}

		// An empty clipboard pastes nothing, and the selection stays.
		if (command == DO_PASTE && !cm.hasText()) {
			return;
		}

		// Paste first deletes the selection, then inserts at its start: selection 5..2 becomes
		// 2..5, three characters go and the clipboard text lands at 2.
		if (command == DO_CUT || command == DO_PASTE) {
			if (start <= end) {
				editText.getText().delete(start, end);
			} else {
				editText.getText().delete(end, start);
			}
		}

		if (command == DO_PASTE) {
			editText.getText().insert(start, cm.getText());
		}
	}
}
