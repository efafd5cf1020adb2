/*
 * Keeps one shared record of the selected photo album, a directory on storage, and answers album
 * questions by querying the MediaStore image table. An album's images are the rows whose DATA path
 * lies directly in that directory, matched with a one-level LIKE pattern plus a NOT LIKE pattern
 * that excludes deeper folders. Selecting and renaming pass the path on to the shared ImageItem or
 * ImageItem3D lists, while the listing methods group every image by bucket to build album names,
 * counts and thumbnails. The per-album queries read selectedAlbumPath, so selectAlbum must succeed
 * before rename, getInfo, getNumberOfPictures, getAlbumSize or delete give meaningful results.
 */
package com.gt3.gtphotoalbums3d;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gt3.gtphotoalbums3dpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AlbumItem {
	private static AlbumItem instance = null;
	public ImageItem images = null;
	public ImageItem3D images3D = null;
	private String selectedAlbumPath = "";
	private String selectedAlbumName = "";
	private SharedPreferences prefs;
	private GTPhotoAlbums3DApplication app;

	private AlbumItem(Context ctx) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		images = ImageItem.getInstance(ctx);
		images3D = ImageItem3D.getInstance(ctx);
		app = (GTPhotoAlbums3DApplication) ctx.getApplicationContext();
	}

	/**
	 * A process-wide singleton: the first Context passed in fixes the preferences, image lists and
	 * application object that every later caller shares.
	 */
	public static AlbumItem getInstance(Context ctx) {
		if (instance == null)
			instance = new AlbumItem(ctx);
		return instance;
	}

	public void selectAlbum(String albumPath) {
		selectAlbum(albumPath, false);
	}

	/**
	 * State changes only when albumPath names an existing directory; otherwise the previous
	 * selection stays. select3d picks which list, ImageItem3D or ImageItem, receives the path, and
	 * the name is the text after the last slash, so "/sdcard/DCIM/Camera" gives "Camera".
	 */
	public void selectAlbum(String albumPath, boolean select3d) {
		try {
			File path = new File(albumPath);

			if (path.exists() && path.isDirectory()) {
				selectedAlbumPath = albumPath;
				if (select3d)
					images3D.setAlbumPath(albumPath);
				else
					images.setAlbumPath(albumPath);
				selectedAlbumName = albumPath.substring(albumPath
						.lastIndexOf("/") + 1);
			}
		} catch (Exception ex) {
			// Any exception clears both fields and the chosen list's path, leaving no album
			// selected.
			ex.printStackTrace();
			if (select3d)
				images3D.setAlbumPath("");
			else
				images.setAlbumPath("");
			selectedAlbumPath = "";
			selectedAlbumName = "";
		}

	}

	public boolean isAlbumSelected() {
		if (selectedAlbumPath != null && selectedAlbumPath != "")
			return true;
		return false;
	}

	public String getAlbumName() {
		return selectedAlbumName;
	}

	public String getAlbumPath() {
		return selectedAlbumPath;
	}

	/**
	 * Picks one random image ID inside path by appending LIMIT 1 to a RANDOM() sort clause;
	 * returns null when the folder has no matching rows.
	 */
	public String getRandomImageId(Context ctx, String path) {
		String ret = null;

		String[] proj = { MediaStore.Images.Media._ID };
		Cursor cursor;

		// The pattern pair keeps only files directly inside path: for "/a/b", "/a/b/x.jpg" matches
		// "/a/b/%", while "/a/b/c/x.jpg" also matches "/a/b/%/%" and is excluded.
		cursor = app.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Images.Media.DATA + " LIKE ? AND "
						+ MediaStore.Images.Media.DATA + " NOT LIKE ?",
				new String[] { path + "/%", path + "/%/%" },
				"RANDOM() LIMIT 1");

		if (cursor.moveToFirst()) {
			ret = cursor.getString(0);
		}
		cursor.close();

		return ret;
	}

	public String[] getAlbumListNames(Context ctx) {
		return getAlbumListNames(ctx, false, null);
	}

	public String[] getAlbumListNames(Context ctx, boolean namesOnly) {
		return getAlbumListNames(ctx, namesOnly, null);
	}

	/**
	 * Returns one entry per bucket, ordered by bucket display name. With namesOnly the entry is
	 * the bare folder name, otherwise the folder path with its trailing slash; skip is compared
	 * with that raw slash-ended path, not with the shortened name.
	 */
	public String[] getAlbumListNames(Context ctx, boolean namesOnly,
			String skip) {
		ArrayList<String> names = new ArrayList<String>();
		// The first column strips the file name from DATA, so "/sdcard/DCIM/Camera/IMG_1.jpg"
		// becomes "/sdcard/DCIM/Camera/"; the second is the row count per group followed by a
		// subquery that picks a random image ID from the same bucket.
		String[] proj = {
				"REPLACE(" + MediaStore.Images.Media.DATA + ", "
						+ MediaStore.Images.Media.DISPLAY_NAME + ", '')",
				"IFNULL(COUNT(*), 0), (SELECT " + MediaStore.Images.Media._ID
						+ " FROM images AS slave "
						+ "WHERE slave.bucket_id = images.bucket_id ORDER BY "
						+ "RANDOM() LIMIT 1) AS data" };
		// The provider wraps the selection in parentheses, so this text closes them after the
		// always-true 1 and reopens them around bucket_id, making the query group rows by bucket.
		String query = "1) GROUP BY (bucket_id";

		Cursor cursor = ctx.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, query,
				null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

		if (cursor != null) {

			for (boolean rows = cursor.moveToFirst(); rows; rows = cursor
					.moveToNext()) {
				String value = cursor.getString(0);
				String finalText = value;

				if (namesOnly) {
					// Drops the trailing slash, then keeps the text after the last slash:
					// "/sdcard/DCIM/Camera/" gives "Camera".
					finalText = value.substring(0, value.length() - 1);
					finalText = finalText.substring(finalText.lastIndexOf("/") + 1);
				}
				if (skip == null || !skip.equals(value))
					names.add(finalText);
			}
			cursor.close();
		}
		String[] list = new String[names.size()];
		for (int i = 0; i < names.size(); i++) {
			list[i] = names.get(i);
		}
		return list;
	}

	/**
	 * Builds one map per album with keys name, fullName, numberOfFiles, albumPath, randomImageId,
	 * randomImageThumbPath and rotation, using the same grouped query as getAlbumListNames. Rows
	 * are first copied into parallel lists and the cursor closed, and the second pass then runs
	 * its own thumbnail queries per album.
	 */
	public ArrayList<HashMap<String, String>> getAlbumList(Context ctx) {
		boolean showImageNumbers = prefs.getBoolean("albumsImagesNumber", true);
		String[] proj = {
				"REPLACE(" + MediaStore.Images.Media.DATA + ", "
						+ MediaStore.Images.Media.DISPLAY_NAME + ", '')",
				"IFNULL(COUNT(*), 0), (SELECT " + MediaStore.Images.Media._ID
						+ " FROM images AS slave"
						+ " WHERE slave.bucket_id = images.bucket_id ORDER BY"
						+ " RANDOM() LIMIT 1) AS data" };
		String query = "1) GROUP BY (bucket_id";

		Cursor cursor = ctx.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, query,
				null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		if (cursor != null) {
			boolean rows = cursor.moveToFirst();
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> paths = new ArrayList<String>();
			ArrayList<String> counts = new ArrayList<String>();
			ArrayList<String> randomImages = new ArrayList<String>();
			for (; rows; rows = cursor.moveToNext()) {
				String path = "";
				String albumName = "";
				String count = "";
				String randomImageId = "";

				// A failure while reading leaves some fields empty, and the check below then drops
				// that album instead of failing the whole list.
				try {
					path = cursor.getString(0);
					path = path.substring(0, path.length() - 1);
					albumName = path.substring(path.lastIndexOf("/") + 1);

					count = cursor.getString(1);
					randomImageId = cursor.getString(2);
				} catch (Exception e) {
				}
				if (path == null || path.equals("") || albumName == null
						|| albumName.equals("") || count == null
						|| count.equals("") || randomImageId == null
						|| randomImageId.equals(""))
					continue;

				paths.add(path);
				names.add(albumName);
				counts.add(count);
				randomImages.add(randomImageId);
			}
			cursor.close();
			for (int i = 0; i < paths.size(); i++) {
				String randomImageId = randomImages.get(i);
				String randomImageThumbPath = "";
				String rotation = "";

				// albumsThumbnail "1" uses the last image for every album, "2" does so only for an
				// album named Camera; any other value takes the first image that already has a
				// mini thumbnail.
				if (app.prefs.getString("albumsThumbnail", "0").equals("1")
						|| (app.prefs.getString("albumsThumbnail", "0").equals("2") && names
								.get(i).equals("Camera"))) {
					// The order is the reverse of the app's current order with LIMIT 1, so it
					// returns the image shown last: "date_added ASC" becomes "date_added DESC
					// LIMIT 1". An order not listed falls back to display name descending.
					String sortOrder = "_display_name DESC LIMIT 1";
					if (app.QUERY_SORT_ORDER.equals("_display_name ASC"))
						sortOrder = "_display_name DESC LIMIT 1";
					else if (app.QUERY_SORT_ORDER.equals("_display_name DESC"))
						sortOrder = "_display_name ASC LIMIT 1";
					else if (app.QUERY_SORT_ORDER.equals("date_added ASC"))
						sortOrder = "date_added DESC LIMIT 1";
					else if (app.QUERY_SORT_ORDER.equals("date_added DESC"))
						sortOrder = "date_added ASC LIMIT 1";
					else if (app.QUERY_SORT_ORDER.equals("datetaken ASC"))
						sortOrder = "datetaken DESC LIMIT 1";
					else if (app.QUERY_SORT_ORDER.equals("datetaken DESC"))
						sortOrder = "datetaken ASC LIMIT 1";

					Cursor cur;
					String[] projth = { MediaStore.Images.Media._ID,
							MediaStore.Images.Media.ORIENTATION };
					cur = app.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projth,
							MediaStore.Images.Media.DATA + " LIKE ? AND "
									+ MediaStore.Images.Media.DATA
									+ " NOT LIKE ?",
							new String[] { paths.get(i) + "/%",
									paths.get(i) + "/%/%" }, sortOrder);

					boolean recordsTh = cur.moveToFirst();

					if (recordsTh) {
						randomImageId = cur.getString(0);
						rotation = Integer.toString(cur.getInt(1));
						randomImageThumbPath = images.getThumbnailPath(ctx,
								randomImageId);
					}
					cur.close();
				} else {
					// When no image in the folder has a stored thumbnail, the random image from
					// the grouped query is used, and its orientation is fetched separately by ID.
					String[] ret = getAvailableThumbnail(paths.get(i));
					String thumbnailPath = ret[0];

					if (thumbnailPath.equals("")) {
						randomImageThumbPath = images.getThumbnailPath(ctx,
								randomImageId);

						String[] projTh = { MediaStore.Images.Media._ID,
								MediaStore.Images.Media.ORIENTATION };
						Cursor cursorTh = app.getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								projTh, MediaStore.Images.Media._ID + " = ?",
								new String[] { randomImageId },
								app.QUERY_SORT_ORDER);

						boolean recordsTh = cursorTh.moveToFirst();
						if (recordsTh)
							rotation = Integer.toString(cursorTh.getInt(1));
						cursorTh.close();
					} else {
						randomImageThumbPath = thumbnailPath;
						rotation = ret[1];
					}
				}
				// Albums lacking an image ID or thumbnail path are left out, so the result can be
				// shorter than the number of buckets.
				if (randomImageId == null || randomImageId.equals("")
						|| randomImageThumbPath == null
						|| randomImageThumbPath.equals(""))
					continue;

				HashMap<String, String> row = new HashMap<String, String>();

				row.put("name", names.get(i));
				// With albumsImagesNumber on, the default, the label reads like "Camera (42)".
				row.put("fullName",
						showImageNumbers ? names.get(i) + " (" + counts.get(i)
								+ ")" : names.get(i));
				row.put("numberOfFiles", counts.get(i));
				row.put("albumPath", paths.get(i));
				row.put("randomImageId", randomImageId);
				row.put("randomImageThumbPath", randomImageThumbPath);
				row.put("rotation", rotation);
				list.add(row);
			}
			names.clear();
			paths.clear();
			counts.clear();
		}
		return list;
	}

	/**
	 * Walks the folder's direct images in the app's sort order and stops at the first one whose
	 * mini thumbnail exists. Returns {thumbnail path, orientation in degrees}, or two empty
	 * strings when path is empty or no thumbnail is found.
	 */
	public String[] getAvailableThumbnail(String path) {
		String[] ret = { "", "" };
		if (path == null || path.equals(""))
			return ret;

		String[] proj = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.ORIENTATION };
		Cursor cursor = app.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Images.Media.DATA + " LIKE ? AND "
						+ MediaStore.Images.Media.DATA + " NOT LIKE ?",
				new String[] { path + "/%", path + "/%/%" },
				app.QUERY_SORT_ORDER);
		boolean records = cursor.moveToFirst();
		boolean found = false;
		while (records && !found) {
			Long fileId = cursor.getLong(0);
			String[] projth = { MediaStore.Images.Thumbnails.DATA };

			Cursor thcur = MediaStore.Images.Thumbnails.queryMiniThumbnail(
					app.getContentResolver(), fileId,
					MediaStore.Images.Thumbnails.MINI_KIND, projth);
			if (thcur != null && thcur.getCount() > 0) {
				thcur.moveToFirst();
				ret[0] = thcur.getString(0);
				ret[1] = Integer.toString(cursor.getInt(1));
				found = true;
				Log.w("found thumb", ret[0]);
			}
			if (thcur != null)
				thcur.close();
			records = cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

	/**
	 * Renames the directory on disk first, and rewrites MediaStore rows only if that succeeds. The
	 * query still needs the old selectedAlbumPath to find the rows, so the fields are updated only
	 * after the loop; each row's new DATA is the new directory plus its display name.
	 */
	public boolean rename(String newName) {
		String path = selectedAlbumPath.substring(0,
				selectedAlbumPath.lastIndexOf("/"));

		File currentDir = new File(selectedAlbumPath);
		File newDir = new File(path + "/" + newName);

		if (currentDir.renameTo(newDir)) {
			Cursor cursor = app.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DISPLAY_NAME,
							MediaStore.Images.Media._ID },
					MediaStore.Images.Media.DATA + " LIKE ? AND "
							+ MediaStore.Images.Media.DATA + " NOT LIKE ?",
					new String[] { selectedAlbumPath + "/%",
							selectedAlbumPath + "/%/%" }, "");

			for (boolean records = cursor.moveToFirst(); records; records = cursor
					.moveToNext()) {
				ContentValues v = new ContentValues();
				v.put(MediaStore.Images.Media.DATA, path + "/" + newName + "/"
						+ cursor.getString(0));
				v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, newName);
				app.getContentResolver().update(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v,
						MediaStore.Images.Media._ID + " = ?",
						new String[] { cursor.getString(1) });
			}
			cursor.close();

			selectedAlbumName = newName;
			selectedAlbumPath = path + "/" + newName;
			// Only the 2D image list receives the new path; images3D keeps the path it had.
			images.setAlbumPath(selectedAlbumPath);
			return true;
		} else
			return false;
	}

	/**
	 * Counts the album's direct images with a COUNT projection; returns 0 if the cursor has no
	 * row.
	 */
	public long getNumberOfPictures() {
		long pictures = 0;
		Cursor cursor = app.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "COUNT(" + MediaStore.Images.Media._ID + ")" },
				MediaStore.Images.Media.DATA + " LIKE ? AND "
						+ MediaStore.Images.Media.DATA + " NOT LIKE ?",
				new String[] { selectedAlbumPath + "/%",
						selectedAlbumPath + "/%/%" }, "");

		if (cursor.moveToFirst())
			pictures = cursor.getLong(0);
		cursor.close();

		return pictures;
	}

	/**
	 * Sums the on-disk lengths of the album's direct images; a row whose file is gone adds 0, as
	 * File.length returns 0 for a missing file.
	 */
	public long getAlbumSize() {
		long size = 0;
		Cursor cursor = app.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.DATA + " LIKE ? AND "
						+ MediaStore.Images.Media.DATA + " NOT LIKE ?",
				new String[] { selectedAlbumPath + "/%",
						selectedAlbumPath + "/%/%" }, "");

		for (boolean records = cursor.moveToFirst(); records; records = cursor
				.moveToNext()) {
			File img = new File(cursor.getString(0));
			size += img.length();
		}
		cursor.close();

		return size;
	}

	/**
	 * Builds a four-row label and value table for the selected album. The path row shows the
	 * parent directory, so "/sdcard/DCIM/Camera" is listed as "/sdcard/DCIM"; the count and size
	 * rows each run their own query.
	 */
	public TableLayout getInfo(Context ctx) {
		TableLayout tbl = new TableLayout(ctx);

		tbl.setPadding(10, 10, 10, 10);

		// Letting column 1 shrink makes long names and paths wrap instead of widening the table.
		tbl.setColumnShrinkable(1, true);
		TableRow r1 = new TableRow(ctx);
		TextView r1l = new TextView(ctx);
		r1l.setTextSize(18);
		r1l.setText("Name:");
		TextView r1r = new TextView(ctx);
		r1r.setTextSize(18);
		r1r.setText(selectedAlbumName);
		r1r.setSingleLine(false);

		r1.addView(r1l);
		r1.addView(r1r);
		tbl.addView(r1);

		TableRow r2 = new TableRow(ctx);
		TextView r2l = new TextView(ctx);
		r2l.setTextSize(18);
		r2l.setText("Album path:");
		TextView r2r = new TextView(ctx);
		r2r.setTextSize(18);
		r2r.setText(selectedAlbumPath.substring(0,
				selectedAlbumPath.lastIndexOf("/")));
		r2r.setSingleLine(false);
		r2.addView(r2l);
		r2.addView(r2r);
		tbl.addView(r2);

		TableRow r3 = new TableRow(ctx);
		TextView r3l = new TextView(ctx);
		r3l.setTextSize(18);
		r3l.setText("Number of files: ");
		TextView r3r = new TextView(ctx);
		r3r.setTextSize(18);
		r3r.setText(Long.toString(getNumberOfPictures()));
		r3.addView(r3l);
		r3.addView(r3r);
		tbl.addView(r3);

		TableRow r4 = new TableRow(ctx);
		TextView r4l = new TextView(ctx);
		r4l.setTextSize(18);
		r4l.setText("Album size:");
		TextView r4r = new TextView(ctx);
		r4r.setTextSize(18);
		r4r.setText(Tools.bytesToHuman(getAlbumSize()));
		r4.addView(r4l);
		r4.addView(r4r);
		tbl.addView(r4);

		return tbl;
	}

	/**
	 * Removes each direct image's MediaStore row, then its file, and finally the directory.
	 * File.delete on a directory succeeds only when it is empty, so subfolders or files unknown to
	 * MediaStore keep it on disk; the method returns true in every case.
	 */
	public boolean delete() {
		if (isAlbumSelected()) {
			File dir = new File(selectedAlbumPath);

			String[] proj = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA };
			Cursor cursor = app.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Images.Media.DATA + " LIKE ? AND "
							+ MediaStore.Images.Media.DATA + " NOT LIKE ?",
					new String[] { selectedAlbumPath + "/%",
							selectedAlbumPath + "/%/%" }, "");
			for (boolean records = cursor.moveToFirst(); records; records = cursor
					.moveToNext()) {
				app.getContentResolver().delete(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + " = ?",
						new String[] { cursor.getString(0) });
				File toDel = new File(cursor.getString(1));
				toDel.delete();
			}
			cursor.close();
			dir.delete();
		}
		return true;
	}

	/**
	 * Creates a folder under DEFAULT_ALBUMS_PATH and returns false if it already exists. The
	 * listings group MediaStore image rows by bucket, so an empty folder would not appear; a
	 * placeholder PNG is written into it and inserted as an image row so the new album is listed.
	 */
	public boolean add(String name) {
		boolean added = false;
		try {
			File album = new File(app.DEFAULT_ALBUMS_PATH + "/" + name);

			if (!album.exists()) {
				album.mkdirs();

				BitmapFactory.Options opt = new BitmapFactory.Options();
				// RGB_565 with sample size 1 and no density scaling decodes the placeholder at its
				// stored pixel size.
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inSampleSize = 1;
				opt.inScaled = false;

				Bitmap placeholder = BitmapFactory.decodeResource(app.res,
						R.drawable.placeholder, opt);
				String path = album.getCanonicalPath();
				String placeholderFilename = path + "/placeholder.png";
				OutputStream out = new FileOutputStream(placeholderFilename);

				placeholder.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();

				ContentValues v = new ContentValues();
				v.put(MediaStore.Images.Media.TITLE, "placeholder");
				v.put(MediaStore.Images.Media.DISPLAY_NAME, "placeholder.png");
				v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
				v.put(MediaStore.Images.Media.DATA, placeholderFilename);
				// The bucket ID is taken from File.hashCode of the folder object.
				v.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
				v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						album.getName());
				v.put(MediaStore.Images.Media.SIZE,
						new File(placeholderFilename).length());
				app.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
				added = true;
			}
		} catch (Exception e) {
			// A half-made album is removed, so that its name can be tried again.
			e.printStackTrace();
			new File(app.DEFAULT_ALBUMS_PATH + "/" + name + "/placeholder.png").delete();
			new File(app.DEFAULT_ALBUMS_PATH + "/" + name).delete();
		}

		return added;
	}
}
