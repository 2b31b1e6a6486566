/*
 * Prints the rows TreeNote shows on start and renders its window to a PNG, with Robolectric as the
 * host. The rows are walked in the same way as in the tests, and the NATIVE graphics mode lets
 * draw produce real pixels in a 640x400dp window.
 */
package jp.qualefen.noname.treenote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import pl.polidea.treeview.TreeViewList;

/**
 * The start, with Robolectric as the host: mvn -q test -Dtest=Start [-Dtreenote.file=PATH].
 * Starts TreeNote from the launcher, or on PATH as a home-screen shortcut would, prints the rows
 * the tree shows and writes a picture of the window to target/treenote.png. Surefire's default
 * includes leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp")
public class Start {
	@Test
	public void start() throws Exception {
		// An empty property means a launcher start. Otherwise the path is opened with ACTION_VIEW,
		// and a relative path is resolved against the working directory.
		String path = System.getProperty("treenote.file", "");
		Intent intent = path.isEmpty()
			? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
		TreeNote activity = Robolectric.buildActivity(TreeNote.class, intent).setup().get();
		ShadowLooper.idleMainLooper();

		TreeNoteAdapter rows = (TreeNoteAdapter) ((TreeViewList) activity.findViewById(R.id.MainTreeView)).getAdapter();
		TreeNoteStateManager notes = (TreeNoteStateManager) rows.getManager();
		for (int i = 0; i < rows.getCount(); i++) {
			Integer id = rows.getTreeId(i);
			System.out.println("  ".repeat(notes.getLevel(id)) + notes.getSubject(id));
		}

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup laid it out; a zero width or height
		// would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File png = new File("target/treenote.png");
		// The target directory must already exist, or FileOutputStream throws; PNG is lossless, so
		// the quality value of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: " + png.getAbsolutePath());
	}
}
