package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.gt3.gtphotoalbums3dpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

public class ImageViewActivityTest extends AppTest {
	/**
	 * The grid that open() started; view() taps its cells, so open must run before view.
	 */
	private AlbumViewListActivity grid;
	/**
	 * The viewer now on screen; each view() call or direct build replaces it, and every helper
	 * reads from it.
	 */
	private ImageViewActivity viewer;

	/** Opens the album Trip from the albums screen, then its photo at pos from the grid. */
	private void open(int pos) {
		startStore();
		// Position 0 is the first album; these tests only create the album Trip.
		grid = openGrid(main(), 0);
		view(pos);
	}

	/** Taps the grid's photo at pos and shows the viewer it opens. */
	private void view(int pos) {
		((GridView) grid.findViewById(R.id.grdImages)).performItemClick(null, pos, 0);
		// next asserts the started intent targets ImageViewActivity, then builds the viewer with
		// that same intent.
		viewer = next(grid, ImageViewActivity.class);
		// Runs a second of queued and delayed main-looper work, so the photo is on screen before
		// the caller reads it.
		idleFor(1000);
	}

	private ImageViewTouch shown() {
		// Looked up afresh on every call rather than cached, so it always reflects the viewer's
		// current content.
		return (ImageViewTouch) ((LinearLayout) viewer.findViewById(R.id.llContent)).getChildAt(0);
	}

	private Bitmap shownBitmap() {
		// The cast needs the drawable to be a BitmapDrawable, so a view with no drawable fails
		// here; the bad-file case checks getDrawable() directly instead.
		return ((BitmapDrawable) shown().getDrawable()).getBitmap();
	}

	private String title() {
		return viewer.getSupportActionBar().getTitle().toString();
	}

	/**
	 * A one-finger drag at y 100: down at fromX, a move at the midpoint, and up at toX, each 10 ms
	 * apart. For example, swipe(250, 20) moves 230 pixels left, which the tests expect to go to
	 * the next photo; swipe(20, 250) goes to the previous one.
	 */
	private void swipe(float fromX, float toX) {
		ImageViewTouch v = shown();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
		// Lets the photo that the swipe brought in load before the caller checks it.
		idleFor(1000);
	}

	/**
	 * Two pointers with ids 0 and 1 at y 200 and x = 150 ∓ spread. A spread of 50 puts them at 100
	 * and 200, which is 100 apart; a spread of 100 puts them at 50 and 250, which is 200 apart.
	 */
	private static MotionEvent twoFingers(int action, float spread) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			pp[i].id = i;
			pc[i].x = 150 + (i == 0 ? -spread : spread);
			pc[i].y = 200;
		}
		long t = SystemClock.uptimeMillis();
		// The arguments after the coordinates are metaState, buttonState, x and y precision,
		// deviceId, edgeFlags, source and flags.
		return MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The photo is stored 64×48 with an EXIF 90° turn and opened by a view intent, not through the
	 * grid. The test then checks a reload, a missing file and an unreadable one.
	 */
	@Test
	public void showsThePhotoTurnedWithItsTitleAndNoteReloadsItAndClosesOnAMissingOne() throws Exception {
		photo("Trip", "a.jpg", 64, 48, Color.RED, ExifInterface.ORIENTATION_ROTATE_90);
		startStore();
		app.albums.images.setImageDescription(ext + "/Trip/a.jpg", "Sunset");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(ext, "Trip/a.jpg")));
		viewer = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
		idle();
		// The viewer takes the album from the photo's folder.
		assertEquals(ext + "/Trip", app.albums.getAlbumPath());
		assertEquals("a.jpg", title());
		// The note set before opening shows up as a toast.
		assertEquals("Sunset", ShadowToast.getTextOfLatestToast());
		idleFor(1000);
		// A 90° turn swaps the sides, so the 64×48 file shows as 48×64 at the fitted scale of 1.
		assertEquals(48, shownBitmap().getWidth());
		assertEquals(64, shownBitmap().getHeight());
		assertEquals(1f, shown().getScale(), 0.001);

		// Rewrites the same file in blue with no EXIF turn. Only a real re-read on Reload gives
		// width 64 and the new colour.
		photo("Trip", "a.jpg", 64, 48, Color.BLUE, 0);
		shadowOf(viewer).clickMenuItem(R.id.mnuReload);
		assertEquals(64, shownBitmap().getWidth());
		assertTrue(near(Color.BLUE, shownBitmap().getPixel(10, 10)));

		view.setData(Uri.fromFile(new File(ext, "Trip/gone.jpg")));
		viewer = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
		idle();
		// A path with no file behind it makes the viewer finish.
		assertTrue(viewer.isFinishing());

		// For a file that is not an image, the viewer stays open but shows no drawable.
		java.nio.file.Files.write(new File(ext, "Trip/bad.jpg").toPath(), "not a photo".getBytes());
		view.setData(Uri.fromFile(new File(ext, "Trip/bad.jpg")));
		viewer = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
		idleFor(1000);
		assertNull(shown().getDrawable());
	}

	/**
	 * An 80000×60000 photo asked to fit a (max+1)-square target must come out with a sample size
	 * large enough that its width fits the canvas limit.
	 */
	@Test
	public void bigPhotosAreSampledToFitTheCanvas() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = 80000;
		o.outHeight = 60000;
		int max = new android.graphics.Canvas().getMaximumBitmapWidth();
		assertTrue(80000 / Tools.calculateInSampleSize(o, max + 1, max + 1) <= max);
	}

	@Test
	public void flingsWrapAroundTheAlbumAndPinchZoomPans() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg");
		photo("Trip", "c.jpg");
		// Having seen the last photo, whose next wraps, leaves no notice for a move that does not wrap.
		open(2);
		// Closes the viewer of c.jpg and opens a.jpg from the same grid.
		viewer.finish();
		view(0);
		// A left swipe from a.jpg goes to b.jpg, and no toast appears because this move does not
		// wrap.
		swipe(250, 20);
		assertEquals("b.jpg", title());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Two more left swipes go b → c → a, wrapping past the last photo, and that wrap brings
		// the iv3 notice.
		swipe(250, 20);
		swipe(250, 20);
		assertEquals("a.jpg", title());
		assertEquals(app.getString(R.string.iv3), ShadowToast.getTextOfLatestToast());
		// A right swipe from a.jpg wraps back to c.jpg, showing iv2.
		swipe(20, 250);
		assertEquals("c.jpg", title());
		assertEquals(app.getString(R.string.iv2), ShadowToast.getTextOfLatestToast());

		// A pinch: one finger goes down, then pointer index 1 joins (shifted into the action) 100
		// apart and spreads to 200 apart. The stub view's scale is startScale × distance ÷
		// startDistance = 1 × 200 ÷ 100 = 2.
		shown().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		shown().dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
		shown().dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100));
		shown().dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		shown().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 200, 0));
		assertEquals(2f, shown().getScale(), 0.01);
		// Matrix value 2 is the horizontal translation.
		float[] before = new float[9];
		shown().getImageMatrix().getValues(before);
		// While zoomed, a left swipe pans the image instead of changing photo, so the title stays
		// c.jpg and the translation drops.
		swipe(250, 20);
		assertEquals("c.jpg", title());
		float[] after = new float[9];
		shown().getImageMatrix().getValues(after);
		assertTrue(after[2] < before[2]);
	}

	/**
	 * Four photos with a slideshow duration of "3" seconds. The controller is kept so the test can
	 * recreate the activity as a rotation would.
	 */
	@Test
	public void slideshowMovesOnUntilStopped() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg");
		photo("Trip", "c.jpg");
		photo("Trip", "d.jpg");
		app.prefs.edit().putString("slideshowDuration", "3").putString("slideshowAnimation", "2").commit();
		app.setSortOrder();
		startStore();
		grid = openGrid(main(), 0);
		shadowOf(grid).clickMenuItem(R.id.mnuSlideshow);
		ActivityController<ImageViewActivity> c = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(grid).getNextStartedActivity()).setup();
		viewer = c.get();
		idleFor(1000);
		assertEquals("a.jpg", title());
		// Three seconds later at this duration, the slideshow has moved to b.jpg.
		idleFor(3000);
		assertEquals("b.jpg", title());

		// After a rotation only the new screen's slideshow runs, and a delete keeps one going.
		LinearLayout old = (LinearLayout) viewer.findViewById(R.id.llContent);
		android.view.View oldShown = old.getChildAt(0);
		// recreate stands in for a rotation; the same controller hands back the new activity.
		c.recreate();
		viewer = c.get();
		idleFor(1000);
		assertEquals("b.jpg", title());
		shadowOf(viewer).clickMenuItem(R.id.mnuDelete);
		// Deleting b.jpg while the slideshow runs makes the viewer show a.jpg.
		click(dialog(), YES);
		assertEquals("a.jpg", title());
		// After 3800 ms the slideshow has gone from a.jpg to c.jpg, skipping the deleted photo.
		idleFor(3800);
		assertEquals("c.jpg", title());
		// The old screen's image view has not been replaced, so its slideshow did not move on.
		assertSame(oldShown, old.getChildAt(0));

		// The slideshow item is pressed again, and ten seconds later the title is still c.jpg.
		shadowOf(viewer).clickMenuItem(R.id.mnuSlideshow);
		idleFor(10000);
		assertEquals("c.jpg", title());
	}

	/**
	 * The note entered in the dialog is still there when the dialog reopens. Info row 0 holds the
	 * name and row 2 the width. In a two-photo album, two left swipes wrap back to a.jpg, whose
	 * note is the current description.
	 */
	@Test
	public void keepsANoteAndShowsInfo() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg");
		open(0);
		shadowOf(viewer).clickMenuItem(R.id.mnuNotes);
		AlertDialog note = dialog();
		((EditText) shadowOf(note).getView()).setText("Harbour");
		click(note, YES);
		shadowOf(viewer).clickMenuItem(R.id.mnuNotes);
		assertEquals("Harbour", ((EditText) shadowOf(dialog()).getView()).getText().toString());

		shadowOf(viewer).clickMenuItem(R.id.mnuInfo);
		TableLayout t = (TableLayout) shadowOf(dialog()).getView();
		assertEquals("a.jpg", ((TextView) ((TableRow) t.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("64px", ((TextView) ((TableRow) t.getChildAt(2)).getChildAt(1)).getText().toString());

		swipe(250, 20);
		swipe(250, 20);
		assertEquals("Harbour", app.albums.images.getCurrentImageDescription());
	}

	/**
	 * Deleting a.jpg removes the file and shows b.jpg, and the share intent follows it. Deleting
	 * the last photo makes the viewer finish with result code 130.
	 */
	@Test
	public void deletesThenShowsTheFirstPhotoOrCloses() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg", 64, 48, Color.BLUE, 0);
		open(0);
		shadowOf(viewer).clickMenuItem(R.id.mnuDelete);
		click(dialog(), YES);
		assertFalse(new File(ext, "Trip/a.jpg").exists());
		assertEquals("b.jpg", title());
		assertEquals(ext + "/Trip/b.jpg", shared().getPath());
		assertTrue(near(Color.BLUE, shownBitmap().getPixel(10, 10)));
		shadowOf(viewer).clickMenuItem(R.id.mnuDelete);
		click(dialog(), YES);
		assertEquals(130, shadowOf(viewer).getResultCode());
		assertTrue(viewer.isFinishing());
	}

	/**
	 * Picks the rotate dialog's second option, then reads only the file's bounds: the rewritten
	 * 64×48 photo now decodes 48 wide.
	 */
	@Test
	public void rotatesThePhoto() throws Exception {
		photo("Trip", "a.jpg", 64, 48, Color.RED, 0);
		open(0);
		shadowOf(viewer).clickMenuItem(R.id.mnuRotate);
		((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1).performClick();
		idleFor(1000);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(ext + "/Trip/a.jpg", o);
		assertEquals(48, o.outWidth);
		assertEquals(48, shownBitmap().getWidth());
		assertEquals(64, shownBitmap().getHeight());
	}

	/**
	 * The menu is built by hand with the library's MenuBuilder and run through create and prepare,
	 * so that the send item gets its share action provider.
	 */
	@Test
	public void sharesTheCurrentPhoto() throws Exception {
		photo("Trip", "a.jpg");
		open(0);
		MenuBuilder menu = new MenuBuilder(viewer);
		viewer.onCreateOptionsMenu(menu);
		viewer.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.mnuSend).getActionProvider() instanceof ShareActionProvider);
		assertEquals(ext + "/Trip/a.jpg", shared().getPath());
	}

	/** The stream of the intent that the share action holds. */
	private Uri shared() throws Exception {
		// Looks up the chooser model by reflection under the share provider's default history file
		// name, then asks it for the intent it holds.
		Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Object model = get.invoke(null, viewer, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		Method getIntent = model.getClass().getMethod("getIntent");
		getIntent.setAccessible(true);
		Intent send = (Intent) getIntent.invoke(model);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	/**
	 * Cancelling the first wallpaper dialog must delete nothing through the content resolver.
	 * Choosing its second item starts a crop, which CropApp answers with b.jpg itself. Returning
	 * from settings with notes turned off finishes the viewer, applies the setting and restarts
	 * the viewer on b.jpg. Exit then sets result −10.
	 */
	@Test
	public void setsTheWallpaperReopensAfterSettingsAndExits() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg");
		CropApp.install(app, "crop");
		CropApp.install(app, "crop2");
		open(1);
		shadowOf(viewer).clickMenuItem(R.id.mnuSetWallpaper);
		dialog().cancel();
		idle();
		assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().isEmpty());
		shadowOf(viewer).clickMenuItem(R.id.mnuSetWallpaper);
		shadowOf(dialog()).clickOnItem(1);
		CropApp.answer(viewer, ext + "/Trip/b.jpg");
		assertEquals("Wallpaper set!", ShadowToast.getTextOfLatestToast());

		shadowOf(viewer).clickMenuItem(R.id.mnuSettings);
		Intent settings = shadowOf(viewer).getNextStartedActivity();
		app.prefs.edit().putBoolean("imageviewShowNotes", false).commit();
		shadowOf(viewer).receiveResult(settings, 0, null);
		assertTrue(viewer.isFinishing());
		assertFalse(app.IMAGEVIEW_SHOW_NOTES);
		Intent again = shadowOf(viewer).getNextStartedActivity();
		assertEquals("b.jpg", again.getStringExtra("imageName"));

		shadowOf(viewer).clickMenuItem(R.id.mnuExit);
		assertEquals(-10, shadowOf(viewer).getResultCode());
	}

	/**
	 * The base class turns off all four tips; here only the swipe tip is cleared and onCreate
	 * reloads the settings. The first open shows two dialogs. A second open adds none, because the
	 * tip is stored as seen.
	 */
	@Test
	public void showsItsTwoTipsOnce() throws Exception {
		photo("Trip", "a.jpg");
		app.prefs.edit().remove("tooltipImageViewSwipe").commit();
		app.onCreate();
		open(0);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		viewer.finish();
		view(0);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertFalse(app.prefs.getBoolean("tooltipImageViewSwipe", true));
	}
}
