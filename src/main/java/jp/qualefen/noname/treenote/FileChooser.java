/*
 * Runs a folder browser whose intent extras pick open or save mode, the starting folder and a row
 * font size. It finishes with RESULT_OK and an absolute path, or with RESULT_CANCELED. onCreate
 * reads the extras, wires the buttons and shows the first folder. showDir rebuilds the list and
 * records the folder in mDir, and every later click resolves names against it. A row click moves
 * to another folder through showDir, fills the name box in save mode, or returns the file through
 * returnPath in open mode.
 */
package jp.qualefen.noname.treenote;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks a file to open (FileChooserMode "ModeOPEN") or a path to save to ("ModeSAVE"), starting
 * in FileChooserDirName. A folder opens on click and ".." goes up. The path comes back as
 * FileChooserFilePath with RESULT_OK.
 */
public class FileChooser extends ListActivity {
	/**
	 * Row label for the parent folder. onListItemClick compares it with equals before the
	 * trailing-slash test.
	 */
	private static final String PARENT = "..";
	/**
	 * True only when the mode extra equals "ModeSAVE"; a missing or other mode browses for
	 * opening.
	 */
	private boolean isSaveMode;
	private int mFontSize;
	/**
	 * Folder now listed. Only showDir sets it, and it is the base for every name opened or
	 * returned.
	 */
	private File mDir;
	private EditText mFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filechooser);
		Intent intent = getIntent();
		// With the literal first, a missing extra (null) gives open mode instead of an exception.
		isSaveMode = "ModeSAVE".equals(intent.getStringExtra("FileChooserMode"));
		// 0 leaves the rows at their own size
		mFontSize = intent.getIntExtra("FileChooserFontSize", 0);
		setTitle(isSaveMode ? R.string.label_filechooser_save_as : R.string.label_filechooser_open);
		mFileName = (EditText) findViewById(R.id.EditTextFileName);
		if (isSaveMode) {
			findViewById(R.id.ButtonOK).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String name = mFileName.getText().toString();
					// An empty name keeps the screen open with a message. Any other text is joined
					// onto mDir.
					if (name.length() == 0) {
						Toast.makeText(FileChooser.this, getString(R.string.error_filename_needed), Toast.LENGTH_SHORT).show();
					} else {
						returnPath(new File(mDir, name));
					}
				}
			});
		} else {
			// Open mode has no name box or OK button, so only a click on a file row can finish it.
			mFileName.setVisibility(View.GONE);
			findViewById(R.id.ButtonOK).setVisibility(View.GONE);
		}
		findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		String dirName = intent.getStringExtra("FileChooserDirName");
		File dir = dirName == null ? null : new File(dirName);
		// Falls back to external storage when the extra is missing or names something that is not
		// a folder, such as a file.
		showDir(dir != null && dir.isDirectory() ? dir : Environment.getExternalStorageDirectory());
	}

	/**
	 * Lists ".." (below the top), then the folders with a trailing "/", then the files, each
	 * sorted by name.
	 */
	private void showDir(File dir) {
		mDir = dir;
		((TextView) findViewById(R.id.TextDirName)).setText(dir.getAbsolutePath());
		List<String> dirs = new ArrayList<String>();
		List<String> files = new ArrayList<String>();
		// listFiles gives null for a folder it cannot read, and that folder is then listed as
		// empty instead of failing.
		File[] entries = dir.listFiles();
		for (File f : entries == null ? new File[0] : entries) {
			if (f.isDirectory()) {
				// The trailing slash is how onListItemClick tells folder rows from files; new
				// File(mDir, "sub/") still names the folder.
				dirs.add(f.getName() + "/");
			} else {
				files.add(f.getName());
			}
		}
		Collections.sort(dirs);
		Collections.sort(files);
		List<String> rows = new ArrayList<String>();
		// The root has no parent, so ".." is left out there and showDir is never handed null from
		// it.
		if (dir.getParentFile() != null) {
			rows.add(PARENT);
		}
		rows.addAll(dirs);
		rows.addAll(files);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.filechooser_row, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				if (mFontSize > 0) {
					row.setTextSize(mFontSize);
				}
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = (String) l.getItemAtPosition(position);
		if (name.equals(PARENT)) {
			showDir(mDir.getParentFile());
		} else if (name.endsWith("/")) {
			showDir(new File(mDir, name));
		} else if (isSaveMode) {
			// A clicked file only fills the box in save mode, so writing over it still takes OK.
			mFileName.setText(name);
		} else {
			returnPath(new File(mDir, name));
		}
	}

	private void returnPath(File file) {
		Intent result = new Intent();
		result.putExtra("FileChooserFilePath", file.getAbsolutePath());
		setResult(RESULT_OK, result);
		finish();
	}
}
