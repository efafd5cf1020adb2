/*
 * Exercises the grid screen of one album against a media store filled with small generated photos.
 * It covers photo order and thumbnails, the album and photo menus, multi-select copy, move and
 * delete, folder import, reloads, wallpaper setting and tooltips. Most tests open the grid on the
 * albums screen's first album and act through menu items, dialogs and item clicks. They then check
 * the files on disk, the media store rows through rows, and the result code the grid hands back.
 * Context menus are opened on laid-out cells, so the handler sees the cell that was long-pressed.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gt3.gtphotoalbums3dpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AlbumViewListActivityTest extends AppTest {
	private MainActivity main;
	private AlbumViewListActivity grid;
	private GridView cells;

	/**
	 * open starts the store and the albums screen before opening position 0, so photos must be
	 * written first.
	 */
	private void open() {
		startStore();
		main = main();
		grid = openGrid(main, 0);
		cells = (GridView) grid.findViewById(R.id.grdImages);
	}

	private ImageViewListAdapter adapter() {
		return (ImageViewListAdapter) cells.getAdapter();
	}

	private String nameAt(int pos) {
		// Maps a cell position to its image id and that id to a file name, following the order the
		// grid shows.
		return app.albums.images.getImageNameById(adapter().getImageId(pos));
	}

	/**
	 * Counts media store rows that match a where clause whose ? placeholders are filled from args;
	 * only _id is asked for, since only the count is used.
	 */
	private int rows(String where, String... args) {
		android.database.Cursor c = app.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String cell(TableLayout t, int row) {
		// The info dialogs are tables whose rows hold a label first and the value second, so child
		// 1 is the value.
		return ((TextView) ((TableRow) t.getChildAt(row)).getChildAt(1)).getText().toString();
	}

	/** The grid's own cell at pos, once laid out and its thumbnail loaded. */
	private View shownCell(int pos) {
		// 320 and 470 pass as measure specs whose mode bits are zero, that is UNSPECIFIED, and
		// layout then fixes the 320x470 size; idle lets thumbnail loads finish.
		cells.measure(320, 470);
		cells.layout(0, 0, 320, 470);
		idle();
		// getChildAt counts from the first visible cell, so pos must be on screen, which holds for
		// these small albums.
		return cells.getChildAt(pos);
	}

	private void longPress(int pos) {
		cells.showContextMenuForChild(shownCell(pos));
	}

	private void contextItem(int id) {
		// The handler gets a menu item carrying only the id, and idle runs any work it queues.
		grid.onContextItemSelected(new RoboMenuItem(id));
		idle();
	}

	@Test
	public void showsTheAlbumPhotosInOrderWithTurnedThumbnails() throws Exception {
		photo("Trip", "b.jpg", 64, 48, Color.BLUE, ExifInterface.ORIENTATION_ROTATE_90);
		photo("Trip", "a.jpg");
		// c.jpg lies in a subfolder and is not part of Trip, so the grid holds two photos.
		photo("Trip/sub", "c.jpg");
		app.prefs.edit().putBoolean("listviewLargeCells", true).commit();
		startStore();
		main = main();
		// The albums screen made a thumbnail for the album; the grid meets photos without one.
		app.getContentResolver().delete(android.provider.MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null);
		grid = openGrid(main, 0);
		cells = (GridView) grid.findViewById(R.id.grdImages);
		assertEquals(2, adapter().getCount());
		// a.jpg comes before b.jpg although b.jpg was written first.
		assertEquals("a.jpg", nameAt(0));
		assertEquals("b.jpg", nameAt(1));
		ImageView iv = (ImageView) shownCell(1).findViewById(R.id.imgView);
		Bitmap thumb = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		// b.jpg is stored 64x48 with a 90-degree tag, and its cell thumbnail is 48x64, turned
		// upright.
		assertEquals(48, thumb.getWidth());
		assertEquals(64, thumb.getHeight());
		// 200dp cells on a 320px screen: one column and a remainder, so two columns of 156px.
		assertEquals(156, cells.getColumnWidth());
	}

	@Test
	public void aPhotoWithoutAThumbnailGetsOneAsStored() throws Exception {
		photo("Trip", "b.jpg", 64, 48, Color.BLUE, ExifInterface.ORIENTATION_ROTATE_90);
		startStore();
		// Id "1" is the row of the only photo; this path returns it 64x48 as stored, unlike the
		// turned cell thumbnail.
		Bitmap made = app.albums.images.getThumbnailBitmap(app, "1");
		assertEquals(64, made.getWidth());
		assertEquals(48, made.getHeight());
	}

	@Test
	public void aTapOpensTheViewerOnThatPhoto() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg");
		open();
		// An item click at position 1 starts the viewer on b.jpg with slideShow false and with the
		// touch coordinates.
		cells.performItemClick(null, 1, 0);
		Intent i = shadowOf(grid).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("b.jpg", i.getStringExtra("imageName"));
		assertFalse(i.getBooleanExtra("slideShow", true));
		assertTrue(i.hasExtra("touchX") && i.hasExtra("touchY"));
	}

	@Test
	public void albumInfoRenamesTheAlbum() throws Exception {
		photo("Trip", "a.jpg");
		open();
		shadowOf(grid).clickMenuItem(R.id.mnuInfo);
		AlertDialog info = dialog();
		TableLayout t = (TableLayout) shadowOf(info).getView();
		// Rows 0 to 2 hold the album name, the folder that contains it and the photo count.
		assertEquals("Trip", cell(t, 0));
		assertEquals(ext.getPath(), cell(t, 1));
		assertEquals("1", cell(t, 2));
		click(info, DialogInterface.BUTTON_POSITIVE);
		AlertDialog rename = dialog();
		((EditText) shadowOf(rename).getView()).setText("Journey");
		click(rename, YES);
		assertTrue(new File(ext, "Journey/a.jpg").isFile());
		assertFalse(new File(ext, "Trip").exists());
		// The media row follows the file to its new path.
		assertEquals(1, rows("_data = ?", ext + "/Journey/a.jpg"));
		assertEquals("Journey", grid.getSupportActionBar().getTitle());
		assertEquals(140, shadowOf(grid).getResultCode());
		longPress(0);
		contextItem(R.id.mnuInfo);
		// After the rename the photo menu's info still reads the moved file and shows its width of
		// 64px.
		assertEquals("64px", cell((TableLayout) shadowOf(dialog()).getView(), 2));
	}

	@Test
	public void albumInfoDeletesTheAlbum() throws Exception {
		photo("Trip", "a.jpg");
		photo("Other", "b.jpg");
		open();
		// Position 0 of the albums screen is Other here, so that is the album deleted.
		assertEquals("Other", app.albums.getAlbumName());
		shadowOf(grid).clickMenuItem(R.id.mnuInfo);
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog ask = dialog();
		assertEquals(app.getString(R.string.av10) + "Other" + app.getString(R.string.av11), shadowOf(ask).getMessage().toString());
		click(ask, YES);
		assertFalse(new File(ext, "Other").exists());
		// The LIKE pattern ext/Other/% matches every row under the deleted folder.
		assertEquals(0, rows("_data LIKE ?", ext + "/Other/%"));
		assertEquals(130, shadowOf(grid).getResultCode());
		assertTrue(grid.isFinishing());
		shadowOf(main).receiveResult(lastStarted, 130, null);
		// On 130 the albums screen reloads and lists only Trip.
		assertEquals(1, ((GridView) main.findViewById(R.id.grdAlbums)).getAdapter().getCount());
	}

	@Test
	public void switchesToTheBookAndToSettings() throws Exception {
		photo("Trip", "a.jpg");
		open();
		shadowOf(grid).clickMenuItem(R.id.mnuSwitch);
		assertEquals(110, shadowOf(grid).getResultCode());
		assertTrue(grid.isFinishing());
		shadowOf(main).receiveResult(lastStarted, 110, null);
		AlbumView3DActivity book = next(main, AlbumView3DActivity.class);
		// On 110 the albums screen opens the book with the album's folder as albumPath.
		assertEquals(ext + "/Trip", book.getIntent().getStringExtra("albumPath"));

		grid = openGrid(main, 0);
		shadowOf(grid).clickMenuItem(R.id.mnuSettings);
		Intent settings = shadowOf(grid).getNextStartedActivity();
		assertEquals(MainOptions.class.getName(), settings.getComponent().getClassName());
		// The preference changes while settings is open; on return the grid rereads it into
		// QUERY_SORT_ORDER and sets 120, so the albums screen reopens the grid.
		app.prefs.edit().putString("sortOrder", "_display_name DESC").commit();
		shadowOf(grid).receiveResult(settings, 0, null);
		assertEquals("_display_name DESC", app.QUERY_SORT_ORDER);
		assertEquals(120, shadowOf(grid).getResultCode());
	}

	@Test
	public void slideshowStartsOnTheFirstPhoto() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg");
		open();
		shadowOf(grid).clickMenuItem(R.id.mnuSlideshow);
		Intent i = shadowOf(grid).getNextStartedActivity();
		// The slideshow starts on position 0, a.jpg, with slideShow true.
		assertEquals("a.jpg", i.getStringExtra("imageName"));
		assertTrue(i.getBooleanExtra("slideShow", false));
	}

	@Test
	public void copiesMovesAndDeletesTheSelectedPhotos() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg");
		photo("Trip", "c.jpg");
		photo("Zoo", "z.jpg");
		open();
		shadowOf(grid).clickMenuItem(R.id.mnuMultiCopy);
		// Copy with nothing selected only shows the lv16 message.
		assertEquals(app.getString(R.string.lv16), shadowOf(dialog()).getMessage().toString());

		shadowOf(grid).clickMenuItem(R.id.mnuMultiselect);
		// With multi-select turned on, this tap marks a.jpg for the copy.
		cells.performItemClick(null, 0, 0);
		shadowOf(grid).clickMenuItem(R.id.mnuMultiCopy);
		AlertDialog choose = dialog();
		// The target list offers the other album, Zoo; choosing it copies a.jpg there and adds a
		// media row in bucket Zoo.
		assertEquals("Zoo", choose.getListView().getAdapter().getItem(0));
		shadowOf(choose).clickOnItem(0);
		idle();
		assertTrue(new File(ext, "Zoo/a.jpg").isFile());
		assertEquals(1, rows("_data = ? AND bucket_display_name = 'Zoo'", ext + "/Zoo/a.jpg"));

		shadowOf(grid).clickMenuItem(R.id.mnuMultiselect);
		cells.performItemClick(null, 0, 0);
		cells.performItemClick(null, 1, 0);
		shadowOf(grid).clickMenuItem(R.id.mnuMultiMove);
		shadowOf(dialog()).clickOnItem(0);
		idle();
		// b.jpg moves to Zoo and its old row is gone; Trip drops from three photos to two, so
		// a.jpg stays.
		assertTrue(new File(ext, "Zoo/b.jpg").isFile());
		assertFalse(new File(ext, "Trip/b.jpg").exists());
		assertEquals(0, rows("_data = ?", ext + "/Trip/b.jpg"));
		assertEquals(2, adapter().getCount());

		shadowOf(grid).clickMenuItem(R.id.mnuMultiselect);
		// Position 1 is now c.jpg; after confirming, its file and row are gone and only a.jpg is
		// left.
		cells.performItemClick(null, 1, 0);
		shadowOf(grid).clickMenuItem(R.id.mnuMultiDelete);
		click(dialog(), YES);
		assertFalse(new File(ext, "Trip/c.jpg").exists());
		assertEquals(0, rows("_data = ?", ext + "/Trip/c.jpg"));
		assertEquals(1, adapter().getCount());
		assertEquals("a.jpg", nameAt(0));
	}

	@Test
	public void importsThePhotosOfABrowsedFolder() throws Exception {
		photo("Trip", "a.jpg");
		photo("Zoo", "x.jpg");
		photo("Zoo", "y.png");
		new File(ext, "Zoo/notes.txt").createNewFile();
		open();
		shadowOf(grid).clickMenuItem(R.id.mnuImport);
		AlertDialog browser = dialog();
		ListView lv = (ListView) shadowOf(browser).getView();
		// The browser starts with " .." for the parent, then folders; tapping item 2, Zoo, lists
		// its files after " .." with three leading spaces.
		assertEquals(" ..", lv.getAdapter().getItem(0));
		assertEquals("Trip", lv.getAdapter().getItem(1));
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 0);
		assertEquals("   notes.txt", lv.getAdapter().getItem(1));
		// The clicks go back up through " .." and into Zoo again; YES imports x.jpg and y.png into
		// Trip, the grid shows three photos and the message reports 2.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 0);
		click(browser, YES);
		assertTrue(new File(ext, "Trip/x.jpg").isFile());
		assertTrue(new File(ext, "Trip/y.png").isFile());
		assertEquals(3, adapter().getCount());
		assertEquals(app.getString(R.string.lv11) + " 2 " + app.getString(R.string.lv12), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void reloadShowsPhotosAddedMeanwhile() throws Exception {
		photo("Trip", "a.jpg");
		open();
		// A second copy of a.jpg is added while the grid is open, so the count stays 1 until
		// mnuReload runs a new load.
		app.albums.images.copyImage(grid, ext + "/Trip/", "a.jpg", ext + "/Trip");
		assertEquals(1, adapter().getCount());
		shadowOf(grid).clickMenuItem(R.id.mnuReload);
		idle();
		assertEquals(2, adapter().getCount());
	}

	/** Runs during, once, inside the next query: as if the user acted while a load was under way. */
	public static class BusyStore extends MediaStoreStandIn {
		/**
		 * Set by a test and cleared by query before it runs, so it fires on one query only.
		 */
		static Runnable during;

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
			android.database.Cursor c = super.query(uri, projection, selection, args, sort);
			Runnable r = during;
			during = null;
			if (r != null) {
				// The cursor is read with getCount before r runs.
				c.getCount();
				r.run();
			}
			return c;
		}
	}

	@Test
	public void aLoadOvertakenByAnotherLeavesTapsOnTheirPhotos() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg");
		photo("Trip", "c.jpg");
		// BusyStore is registered under the "media" authority, so the grid's queries pass through
		// it.
		Robolectric.setupContentProvider(BusyStore.class, "media");
		grid = openGrid(main(), 0);
		cells = (GridView) grid.findViewById(R.id.grdImages);
		final java.util.List<Runnable> later = new java.util.ArrayList<Runnable>();
		// Runs inside the first reload's query: b.jpg is deleted, later AsyncTasks are held in
		// later, a second reload is asked for, and the thread's interrupt flag is cleared before
		// the query returns.
		BusyStore.during = () -> {
			app.albums.images.delete(grid, "b.jpg");
			ShadowPausedAsyncTask.overrideExecutor(later::add);
			shadowOf(grid).clickMenuItem(R.id.mnuReload);
			Thread.interrupted();
		};
		shadowOf(grid).clickMenuItem(R.id.mnuReload);
		// The held second load runs after the first, so the newer load finishes last.
		for (Runnable r : later) {
			r.run();
		}
		idle();
		assertEquals(2, adapter().getCount());
		cells.performItemClick(null, 1, 0);
		// With two photos shown, position 1 maps to c.jpg and not to the b.jpg of the older load.
		assertEquals("c.jpg", shadowOf(grid).getNextStartedActivity().getStringExtra("imageName"));
	}

	@Test
	public void photoMenuShowsInfoAndKeepsANote() throws Exception {
		File f = photo("Trip", "a.jpg", 64, 48, Color.RED, ExifInterface.ORIENTATION_NORMAL);
		ExifInterface exif = new ExifInterface(f.getPath());
		// The EXIF model set here shows as row 6 of the photo info, after the width and height in
		// rows 2 and 3.
		exif.setAttribute(ExifInterface.TAG_MODEL, "Box");
		exif.saveAttributes();
		open();
		longPress(0);
		contextItem(R.id.mnuInfo);
		TableLayout t = (TableLayout) shadowOf(dialog()).getView();
		assertEquals("a.jpg", cell(t, 0));
		assertEquals("64px", cell(t, 2));
		assertEquals("48px", cell(t, 3));
		assertEquals("Box", cell(t, 6));

		longPress(0);
		contextItem(R.id.mnuNote);
		AlertDialog note = dialog();
		((EditText) shadowOf(note).getView()).setText("Sunset");
		click(note, YES);
		longPress(0);
		contextItem(R.id.mnuNote);
		// The note is saved and shown again the next time the note dialog opens.
		assertEquals("Sunset", ((EditText) shadowOf(dialog()).getView()).getText().toString());
	}

	@Test
	public void photoMenuRotatesThePhotoAsShown() throws Exception {
		// Stored landscape, shown upright as a portrait by its EXIF tag.
		photo("Trip", "a.jpg", 64, 48, Color.RED, ExifInterface.ORIENTATION_ROTATE_90);
		open();
		longPress(0);
		contextItem(R.id.mnuRotate);
		AlertDialog rotate = dialog();
		android.widget.LinearLayout ll = (android.widget.LinearLayout) shadowOf(rotate).getView();
		// Child 2 of the rotate dialog's layout is clicked; the file keeps its stored 64x48 size
		// while the cell thumbnail turns landscape.
		ll.getChildAt(2).performClick();
		idleFor(100);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(ext + "/Trip/a.jpg", o);
		assertEquals(64, o.outWidth);
		assertEquals(48, o.outHeight);
		ImageView iv = (ImageView) shownCell(0).findViewById(R.id.imgView);
		Bitmap thumb = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		assertTrue(thumb.getWidth() > thumb.getHeight());

		// Three bytes that are not an image make the next rotation fail with a toast.
		java.nio.file.Files.write(new File(ext, "Trip/a.jpg").toPath(), new byte[] { 1, 2, 3 });
		longPress(0);
		contextItem(R.id.mnuRotate);
		((android.widget.LinearLayout) shadowOf(dialog()).getView()).getChildAt(2).performClick();
		idleFor(100);
		assertEquals("Could not rotate photo!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photoMenuSendsAndDeletes() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg");
		open();
		longPress(1);
		contextItem(R.id.mnuSend);
		Intent chooser = shadowOf(grid).getNextStartedActivity();
		// The send goes through a chooser whose EXTRA_INTENT is ACTION_SEND, with the photo's file
		// as EXTRA_STREAM.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(ext + "/Trip/b.jpg", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		longPress(1);
		contextItem(R.id.mnuDelete);
		click(dialog(), YES);
		assertFalse(new File(ext, "Trip/b.jpg").exists());
		assertEquals(1, adapter().getCount());
		longPress(0);
		contextItem(R.id.mnuDelete);
		click(dialog(), YES);
		// Deleting the album's last photo sets 130 and closes the grid.
		assertEquals(130, shadowOf(grid).getResultCode());
		assertTrue(grid.isFinishing());
	}

	@Test
	public void photoMenuSetsTheWallpaperThroughACropApp() throws Exception {
		photo("Trip", "a.jpg");
		open();
		longPress(0);
		contextItem(R.id.mnuSetWallpaper);
		// With no crop app installed only a toast shows.
		assertEquals("Can not find image crop app", ShadowToast.getTextOfLatestToast());

		CropApp.install(app, "crop");
		longPress(0);
		contextItem(R.id.mnuSetWallpaper);
		// CropApp.answer returns the crop for the photo's path; the wallpaper is set and no
		// gtphotoalbums.jpg is left in ext.
		CropApp.answer(grid, ext + "/Trip/a.jpg");
		assertEquals("Wallpaper set!", ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(android.app.WallpaperManager.getInstance(app)).getBitmap(android.app.WallpaperManager.FLAG_SYSTEM));
		assertFalse(new File(ext, "gtphotoalbums.jpg").exists());

		// With two crop apps a chooser asks; cancelling it leaves the photo alone.
		CropApp.install(app, "crop2");
		longPress(0);
		contextItem(R.id.mnuSetWallpaper);
		// A second crop app brings up a chooser dialog; cancelling it deletes nothing through the
		// content resolver and leaves the photo file in place.
		dialog().cancel();
		idle();
		assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().isEmpty());
		assertTrue(new File(ext, "Trip/a.jpg").isFile());
	}

	@Test
	public void tooltipsShowOnTheFirstOpeningOnly() throws Exception {
		photo("Trip", "a.jpg");
		// Clearing all preferences and rerunning app.onCreate puts every tooltip flag back to
		// true.
		app.prefs.edit().clear().commit();
		app.onCreate();
		open();
		// The first opening shows two tips and writes false under both list-view keys.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertFalse(app.prefs.getBoolean("tooltipListViewInfo", true));
		assertFalse(app.prefs.getBoolean("tooltipListViewLoadtime", true));
		// Rerunning app.onCreate reads those false values, so reopening the grid adds no dialog.
		app.onCreate();
		grid = openGrid(main, 0);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
