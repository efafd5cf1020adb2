/*
 * Drives the 3D book screen end to end on albums of solid-coloured photos. The book is reached as
 * a user reaches it, from the albums screen through the grid's switch item. The page on show is
 * identified by drawing the curl view into a bitmap and sampling one pixel. Page turns are made by
 * feeding finger events through the activity's window. Result codes are handed back to the albums
 * screen by hand, so each test also checks the code the book returns and the screen the albums
 * screen opens in answer.
 */
package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.gt3.gtphotoalbums3dpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class AlbumView3DActivityTest extends AppTest {
	/**
	 * Photo i is filled with COLORS[i], so the colour at a page's centre names its index; album
	 * therefore takes at most five photos.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA };
	private MainActivity main;
	private AlbumView3DActivity book;
	private CurlView curl;

	private void album(int photos) throws Exception {
		for (int i = 0; i < photos; i++) {
			// Each photo is 64x48 with orientation 0 and is named p0.jpg, p1.jpg and so on.
			photo("Trip", "p" + i + ".jpg", 64, 48, COLORS[i], 0);
		}
		startStore();
		main = main();
	}

	/** Opens the album's grid, switches it to the book, as the albums screen does on 110. */
	private void open() {
		AlbumViewListActivity grid = openGrid(main, 0);
		shadowOf(grid).clickMenuItem(R.id.mnuSwitch);
		// The grid's result code is delivered to the albums screen as if the grid had closed,
		// which makes it start the book.
		shadowOf(main).receiveResult(lastStarted, shadowOf(grid).getResultCode(), null);
		show(next(main, AlbumView3DActivity.class));
	}

	private void show(AlbumView3DActivity activity) {
		book = activity;
		curl = (CurlView) book.findViewById(R.id.curlView);
		idleFor(1000);
	}

	private int pixel(float x, float y) {
		Bitmap b = Bitmap.createBitmap(curl.getWidth(), curl.getHeight(), Bitmap.Config.ARGB_8888);
		curl.draw(new Canvas(b));
		// x and y are fractions of the view's size: 0.5,0.5 is the centre and 0.99,0.5 a point at
		// the right edge.
		return b.getPixel(Math.round(x * curl.getWidth()), Math.round(y * curl.getHeight()));
	}

	/** A finger's touch at x on the page, through the activity's window. */
	private void touch(int action, float x) {
		int[] at = new int[2];
		curl.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// The view's offset in the window is added because the event goes to the whole activity; y
		// is always the page's vertical middle.
		book.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + x, at[1] + curl.getHeight() / 2f, 0));
	}

	/** Starts with a small step, as a slow drag does. */
	private void drag(float fromX, float toX) {
		touch(MotionEvent.ACTION_DOWN, fromX);
		touch(MotionEvent.ACTION_MOVE, fromX + 1);
		touch(MotionEvent.ACTION_MOVE, toX);
		touch(MotionEvent.ACTION_UP, toX);
		idleFor(1000);
	}

	@Test
	public void showsOnePageWithMarginsAndItsTitle() throws Exception {
		album(2);
		File turned = new File(ext, "Trip/p1.jpg");
		ExifInterface exif = new ExifInterface(turned.getPath());
		// p1.jpg is stored landscape but tagged as turned by 90 degrees, so its page bitmap must
		// come out taller than wide.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		open();
		assertEquals("Trip", book.getSupportActionBar().getTitle());
		assertTrue(near(Color.RED, pixel(0.5f, 0.5f)));
		// In the default texture mode the right edge is not the photo's colour, so the page shows
		// a margin around the photo.
		assertFalse(near(Color.RED, pixel(0.99f, 0.5f)));
		Bitmap page = app.albums.images3D.getBitmap(1);
		assertTrue(page.getHeight() > page.getWidth());

		// With "3dviewTexture" set to "3" the same point at the right edge is red, so the photo
		// reaches the edge.
		app.prefs.edit().putString("3dviewTexture", "3").commit();
		open();
		assertTrue(near(Color.RED, pixel(0.99f, 0.5f)));
	}

	@Test
	public void aPhotoThatDoesNotDecodeLeavesItsPageBlank() throws Exception {
		photo("Trip", "p0.jpg");
		// p1.jpg holds text rather than image data, so its page bitmap stays null while page 0
		// still draws.
		java.nio.file.Files.write(new File(ext, "Trip/p1.jpg").toPath(), "not a photo".getBytes());
		startStore();
		Intent i = new Intent(app, AlbumView3DActivity.class).putExtra("albumPath", ext + "/Trip");
		show(Robolectric.buildActivity(AlbumView3DActivity.class, i).setup().get());
		assertTrue(near(Color.RED, pixel(0.5f, 0.5f)));
		assertNull(app.albums.images3D.getBitmap(1));
	}

	@Test
	public void turnsPagesAndOpensOnTheSelectedOne() throws Exception {
		album(5);
		open();
		float w = curl.getWidth();
		drag(w * 0.8f, w * 0.1f);
		drag(w * 0.8f, w * 0.1f);
		drag(w * 0.8f, w * 0.1f);
		// Three right-to-left drags turn from page 0 to page 3, whose colour is yellow, and none
		// of them opens another screen.
		assertEquals(3, curl.getCurrentIndex());
		assertNull(shadowOf(book).getNextStartedActivity());
		assertTrue(near(Color.YELLOW, pixel(0.5f, 0.5f)));
		// The "bitmaps" field of images3D is read by reflection to see that page 4 was loaded
		// before it was shown.
		Bitmap[] cached = (Bitmap[]) org.robolectric.util.ReflectionHelpers.getField(app.albums.images3D, "bitmaps");
		assertNotNull(cached[4]);
		// A left-to-right drag turns one page back, from 3 to 2.
		drag(w * 0.1f, w * 0.8f);
		assertEquals(2, curl.getCurrentIndex());
		assertTrue(near(Color.BLUE, pixel(0.5f, 0.5f)));

		// selectedImage "4" opens the book directly on its fifth page.
		Intent i = new Intent(main, AlbumView3DActivity.class).putExtra("albumPath", ext + "/Trip").putExtra("selectedImage", "4");
		show(Robolectric.buildActivity(AlbumView3DActivity.class, i).setup().get());
		assertEquals(4, curl.getCurrentIndex());
		assertTrue(near(Color.MAGENTA, pixel(0.5f, 0.5f)));
	}

	@Test
	public void landscapeShowsTwoPagesAndATapOpensTheLeftOne() throws Exception {
		// In landscape two pages show side by side; one drag moves the index from 0 to 2, with p1
		// on the left and p2 on the right.
		RuntimeEnvironment.setQualifiers("+land");
		album(3);
		open();
		float w = curl.getWidth();
		drag(w * 0.9f, w * 0.1f);
		assertEquals(2, curl.getCurrentIndex());
		assertTrue(near(Color.GREEN, pixel(0.25f, 0.5f)));
		assertTrue(near(Color.BLUE, pixel(0.75f, 0.5f)));
		// A tap with no move on the left half opens p1.jpg in an outside viewer through
		// ACTION_VIEW.
		touch(MotionEvent.ACTION_DOWN, w * 0.25f);
		touch(MotionEvent.ACTION_UP, w * 0.25f);
		Intent view = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ext + "/Trip/p1.jpg", view.getData().getPath());
	}

	@Test
	public void albumInfoRenamesAndDeletes() throws Exception {
		album(1);
		open();
		shadowOf(book).clickMenuItem(R.id.mnuInfo);
		// The info dialog's positive button leads to renaming, which moves the folder, retitles
		// the book and sets 140; the neutral button leads to a delete that removes the folder,
		// sets 130 and closes the book.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog rename = dialog();
		((EditText) shadowOf(rename).getView()).setText("Journey");
		click(rename, YES);
		assertTrue(new File(ext, "Journey/p0.jpg").isFile());
		assertEquals("Journey", book.getSupportActionBar().getTitle());
		assertEquals(140, shadowOf(book).getResultCode());

		shadowOf(book).clickMenuItem(R.id.mnuInfo);
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		click(dialog(), YES);
		assertFalse(new File(ext, "Journey").exists());
		assertEquals(130, shadowOf(book).getResultCode());
		assertTrue(book.isFinishing());
	}

	@Test
	public void switchesToTheGrid() throws Exception {
		album(1);
		open();
		shadowOf(book).clickMenuItem(R.id.mnuSwitch);
		assertEquals(120, shadowOf(book).getResultCode());
		assertTrue(book.isFinishing());
		shadowOf(main).receiveResult(lastStarted, 120, null);
		assertEquals("Trip", next(main, AlbumViewListActivity.class).getSupportActionBar().getTitle());
	}

	@Test
	public void settingsAndGoToLastReopenTheBook() throws Exception {
		album(3);
		open();
		shadowOf(book).clickMenuItem(R.id.mnuSettings);
		Intent settings = shadowOf(book).getNextStartedActivity();
		assertEquals(MainOptions.class.getName(), settings.getComponent().getClassName());
		// Coming back from settings sets 110, which makes the albums screen open the book again.
		shadowOf(book).receiveResult(settings, 0, null);
		assertEquals(110, shadowOf(book).getResultCode());
		shadowOf(main).receiveResult(lastStarted, 110, null);
		book = next(main, AlbumView3DActivity.class);

		shadowOf(book).clickMenuItem(R.id.mnuGotoLast);
		// Go to last returns 150, and the albums screen reopens the book on count - 1, page 2 of
		// 3.
		assertEquals(150, shadowOf(book).getResultCode());
		shadowOf(main).receiveResult(lastStarted, 150, null);
		show(next(main, AlbumView3DActivity.class));
		assertEquals(2, curl.getCurrentIndex());
		assertTrue(near(Color.BLUE, pixel(0.5f, 0.5f)));
	}

	@Test
	public void keepsItsPageAcrossARotationAndTipsOnce() throws Exception {
		// Removing the key and rerunning app.onCreate makes TOOLTIPS_3DVIEW_SWIPE true again, so
		// the first book shows one tip.
		app.prefs.edit().remove("tooltip3DViewSwipe").commit();
		app.onCreate();
		album(3);
		open();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// A second book built from the same intent shows no further tip, and after one page turn a
		// recreate keeps the page at index 1.
		ActivityController<AlbumView3DActivity> c = Robolectric.buildActivity(AlbumView3DActivity.class, book.getIntent()).setup();
		show(c.get());
		drag(curl.getWidth() * 0.8f, curl.getWidth() * 0.1f);
		c.recreate();
		idleFor(1000);
		assertEquals(1, ((CurlView) c.get().findViewById(R.id.curlView)).getCurrentIndex());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
