package com.gt3.gtphotoalbums3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Shared set-up: photos on external storage, the media store stand-in, fresh album singletons,
 * and background tasks run in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected GTPhotoAlbums3DApplication app;
	protected File ext;

	@Before
	public void freshApp() throws Exception {
		for (Class<?> c : new Class<?>[] { AlbumItem.class, ImageItem.class, ImageItem3D.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app leaves some cursors open; their leak reports would drown the test output.
		dalvik.system.CloseGuard.setEnabled(false);
		app = (GTPhotoAlbums3DApplication) RuntimeEnvironment.getApplication();
		ext = Environment.getExternalStorageDirectory().getCanonicalFile();
		for (String key : new String[] { "tooltipListViewInfo", "tooltipListViewLoadtime", "tooltip3DViewSwipe", "tooltipImageViewSwipe" }) {
			app.prefs.edit().putBoolean(key, false).commit();
		}
		app.onCreate();
		app.albums = AlbumItem.getInstance(app);
	}

	/** A photo of one colour; orientation is an EXIF orientation tag, or 0 for none. */
	protected File photo(String album, String name, int w, int h, int color, int orientation) throws Exception {
		File dir = new File(ext, album);
		dir.mkdirs();
		File f = new File(dir, name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
			exif.saveAttributes();
		}
		return f;
	}

	protected File photo(String album, String name) throws Exception {
		return photo(album, name, 64, 48, Color.RED, 0);
	}

	protected void startStore() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	}

	/** Colours as JPEG gives them back. */
	protected static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 30 && Math.abs(Color.green(expected) - Color.green(actual)) < 30
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	/** Starts the activity that the given one started last, with that intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		lastStarted = i;
		org.junit.Assert.assertEquals(type.getName(), i.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
		idle();
		return c.get();
	}

	protected MainActivity main() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return a;
	}

	/** Taps the album at pos on the albums screen and starts the grid it opens. */
	protected AlbumViewListActivity openGrid(MainActivity main, int pos) {
		android.widget.GridView g = (android.widget.GridView) main.findViewById(com.gt3.gtphotoalbums3dpro.R.id.grdAlbums);
		g.performItemClick(null, pos, 0);
		return next(main, AlbumViewListActivity.class);
	}

	/** The intent that next() started last. */
	protected static Intent lastStarted;

	protected static final int YES = DialogInterface.BUTTON_POSITIVE;
}
