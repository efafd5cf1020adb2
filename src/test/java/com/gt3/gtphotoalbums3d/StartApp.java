package com.gt3.gtphotoalbums3d;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.gt3.gtphotoalbums3dpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the app as a phone does: the folders of -Dphotos=DIR go to external storage, the media
 * store stand-in indexes them, and the launcher activity opens. Prints the albums it shows and
 * saves the screen as target/screens/albums.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Path from = new File(System.getProperty("photos", "photos")).toPath();
		Path to = Environment.getExternalStorageDirectory().toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) activity.findViewById(R.id.grdAlbums);
		AlbumItemAdapter albums = (AlbumItemAdapter) grid.getAdapter();
		for (int i = 0; i < albums.getCount(); i++) {
			// The label the screen shows: the name and, by default, the photo count.
			View cell = albums.getView(i, null, grid);
			System.out.println("Album: " + ((android.widget.TextView) ((android.widget.RelativeLayout) cell).getChildAt(1)).getText()
					+ " | " + albums.getPath(i));
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File out = new File("target/screens/albums.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screen saved: " + out.getAbsolutePath());
	}
}
