/*
 * Lets the user renumber, retitle or delete entries of a string array passed in the starting
 * intent, and hands the edited array back as the activity result. onCreate copies the
 * KEY_BOOKMARKS extra into mList, which backs the list adapter. Tapping a row stores its index in
 * mSelected and opens a choose dialog, whose two items rebuild and show the edit or remove dialog
 * for that row; both change mList in place and notify the adapter. finish is overridden so each
 * call, including the early ones in onCreate, returns mList's current contents. Entries are read
 * as "number: title", with one-based numbers no greater than the KEY_MAXLINE extra.
 */
package jp.qualefen.noname.treenote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class BookmarkManager extends ListActivity {
	private static final int DIALOG_CHOOSE                  = 0;
	private static final int DIALOG_EDIT                    = 1;
	private static final int DIALOG_REMOVE                  = 2;

	static final String KEY_BOOKMARKS = "BookmarkMangerBookmarks";
	static final String KEY_MAXLINE = "BookmarkMangerMaxLine";

	/**
	 * Backs the adapter directly, so the dialogs edit it in place and then call
	 * notifyDataSetChanged.
	 */
	private List<String> mList;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Upper bound for one-based positions; when the KEY_MAXLINE extra is absent getInt gives 0 and
	 * every edit fails the range check.
	 */
	private int mMaxLine;
	/**
	 * Index of the tapped row, -1 until one is tapped; the edit and remove dialogs build nothing
	 * when it is outside the list.
	 */
	private int mSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bookmark_manager);		

		mSelected = -1;

		// Made before any finish(), which returns this list.
		mList = new ArrayList<String>();
		Bundle extras = this.getIntent().getExtras();
		String[] data = null;
		if (extras == null) {
			finish();
		} else {
			data = extras.getStringArray(KEY_BOOKMARKS);
			mMaxLine = extras.getInt(KEY_MAXLINE);
		}
		// Covers both a missing extras bundle and a bundle without the array; returning early
		// leaves the adapter unset.
		if (data == null) {
			finish();
			return;
		}
		
		for (int i=0; i<data.length; i++) {
			mList.add(data[i]);
		}

		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				mList
		);
		setListAdapter(mAdapter);		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mSelected = position;
		showDialog(DIALOG_CHOOSE);
	}

	/**
	 * Copies mList into an array for the result extra; the result code is RESULT_OK whether or not
	 * anything was changed.
	 */
	public void finish() {
		int size = mList.size();
		String[] data = new String[size];
		for (int i=0; i<size; i++) {
			data[i] = mList.get(i); 
		}
		Intent intent = new Intent();
		intent.putExtra(KEY_BOOKMARKS, data);
		setResult(RESULT_OK, intent);
		super.finish();
	}

	/**
	 * Returns null for an unknown id or an invalid selection. Android keeps a dialog per id once
	 * created, so callers remove it first to get one built for the current row.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		AlertDialog alertDialog = null;

		switch (id) {
		case DIALOG_CHOOSE:
			builder = new AlertDialog.Builder(this);
			builder.setItems(R.array.label_bookmarkmanager_choose, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) { // edit
						// Removing first forces onCreateDialog to run again with the current
						// mSelected instead of reusing a dialog made for an earlier row.
						removeDialog(DIALOG_EDIT);
						showDialog(DIALOG_EDIT);
					} else if (which == 1) { // remove
						removeDialog(DIALOG_REMOVE);
						showDialog(DIALOG_REMOVE);
					}
				}
			});
			builder.setCancelable(true);
			alertDialog = builder.create();
			dialog = alertDialog;
			break;

		case DIALOG_EDIT:
			if (mSelected >= 0 && mSelected < mList.size()) {
				LayoutInflater factory = LayoutInflater.from(this);
				final View view = factory.inflate(R.layout.bookmarkmanager_edit_dialog, null);
				final EditText editText_position = (EditText) view.findViewById(R.id.PositionEditText);
				final EditText editText_title = (EditText) view.findViewById(R.id.TitleEditText);
				final String selectedItem = mList.get(mSelected);
				// Splits at the first colon: "12: Intro" gives position "12" and, skipping the ":
				// " separator, title "Intro". With no colon, or one at the start, no dialog is
				// built.
				int pos = selectedItem.indexOf(':');
				if (pos <= 0) {
					break;
				}
				editText_position.setText(selectedItem.substring(0, pos));
				editText_title.setText(selectedItem.substring(pos+2));
				
				dialog = new AlertDialog.Builder(this)
				.setView(view)
				.setPositiveButton(
						R.string.label_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String pos_str = editText_position.getText().toString();

								int pos;
								try {
									// Non-numeric input closes the dialog and leaves the entry
									// unchanged, with no message.
									pos = Integer.parseInt(pos_str);
								} catch (Exception e) {
									return;
								}
								// The number as the list writes it, so "012" clashes with an
								// existing "12".
								pos_str = String.valueOf(pos);

								// Skips the edited row itself, so keeping the same number is
								// allowed.
								int size = mList.size();
								for (int i=0; i<size; i++) {
									if (i != mSelected) {
										String item = mList.get(i);
										if (item.startsWith(pos_str + ":")) {
											Toast.makeText(BookmarkManager.this, getString(R.string.error_bookmark_exists), Toast.LENGTH_SHORT).show();
											return;
										}
									}
								}
								
								// Range check on the zero-based value: with mMaxLine 10, "10"
								// becomes 9 and passes, "11" becomes 10 and fails, "0" becomes -1
								// and fails. The stored text still uses the one-based pos_str.
								pos--;
								if (pos < 0 || pos >= mMaxLine) {
									Toast.makeText(BookmarkManager.this, getString(R.string.error_bookmark_ob), Toast.LENGTH_SHORT).show();
									return;
								}
								mList.set(mSelected, pos_str + ": " + editText_title.getText().toString());
								mAdapter.notifyDataSetChanged();
							}
						}
				)
				.setCancelable(true)
				.create();
			}
			break;

		case DIALOG_REMOVE:
			if (mSelected >= 0 && mSelected < mList.size()) {
				dialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.label_bookmarkmanager_confirm_remove, mList.get(mSelected)))
				.setPositiveButton(
						R.string.label_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Removes by index, the int overload of List.remove.
								mList.remove(mSelected);
								mAdapter.notifyDataSetChanged();
							}
						} 
				)
				.setNegativeButton(R.string.label_CANCEL, null)
				.setCancelable(true)
				.create();
			}
			break;

		default:
			break;
		}
		return dialog;
	}
}
