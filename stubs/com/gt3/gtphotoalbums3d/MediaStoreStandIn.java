/*
 * Serves the media store's external images and thumbnails tables from SQLite, indexing the image
 * files under external storage once at creation. Mini thumbnails are written on first request and
 * recorded so that later requests reuse them. Queries, updates and deletes on an id uri narrow the
 * caller's selection to that row.
 */
package com.gt3.gtphotoalbums3d;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone's media store (authority "media"), which nothing answers under
 * Robolectric: the images and thumbnails tables on SQLite, filled at creation by indexing the
 * image files on external storage as the media scanner does, and mini thumbnails made on demand.
 * Registered by the start and the tests, never in the app's manifest.
 */
public class MediaStoreStandIn extends ContentProvider {
	private static final int IMAGES = 1;
	private static final int IMAGE_ID = 2;
	private static final int THUMBNAILS = 3;
	private static final int THUMBNAIL_ID = 4;
	private static final int MINI_KIND = 1;

	/**
	 * Only these four image paths on the external volume are known; any other uri throws
	 * IllegalArgumentException, where the platform provider also serves other volumes and media.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "external/images/media", IMAGES);
		MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
		MATCHER.addURI("media", "external/images/thumbnails", THUMBNAILS);
		MATCHER.addURI("media", "external/images/thumbnails/#", THUMBNAIL_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The database lives in memory, so its rows and thumbnail records are lost with the
		// provider, unlike the platform store, which keeps its index on disk.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
				+ " mime_type TEXT, description TEXT, orientation INTEGER DEFAULT 0, bucket_id TEXT, bucket_display_name TEXT,"
				+ " _size INTEGER, date_added INTEGER, datetaken INTEGER)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER, kind INTEGER)");
		scan(Environment.getExternalStorageDirectory());
		return true;
	}

	/** Indexes .jpg, .jpeg and .png files, hidden files and folders left out. */
	private void scan(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName().toLowerCase();
			if (name.startsWith(".")) {
				continue;
			}
			if (files[i].isDirectory()) {
				scan(files[i]);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				ContentValues v = new ContentValues();
				v.put("_data", files[i].getAbsolutePath());
				insert(Uri.parse("content://media/external/images/media"), v);
			}
		}
	}

	private static String table(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == IMAGES || match == IMAGE_ID) {
			return "images";
		} else if (match == THUMBNAILS || match == THUMBNAIL_ID) {
			return "thumbnails";
		}
		throw new IllegalArgumentException("Unknown uri " + uri);
	}

	private static boolean hasId(Uri uri) {
		int match = MATCHER.match(uri);
		return match == IMAGE_ID || match == THUMBNAIL_ID;
	}

	/** The selection, narrowed to the uri's id when it names one. */
	private static String where(Uri uri, String selection) {
		if (!hasId(uri)) {
			return selection;
		}
		return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	/** The selection's arguments, after the uri's id when it names one. */
	private static String[] args(Uri uri, String[] selectionArgs) {
		if (!hasId(uri)) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		all[0] = Long.toString(ContentUris.parseId(uri));
		for (int i = 0; i < n; i++) {
			all[i + 1] = selectionArgs[i];
		}
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table(uri));
		return qb.query(db, projection, where(uri, selection), args(uri, selectionArgs), null, null,
				sortOrder == null || sortOrder.isEmpty() ? null : sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every uri, where the platform media provider returns image MIME types.
		return null;
	}

	/** An image row gets its bucket, names, size, dates and orientation from its file, as the scanner gives them. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		ContentValues v = new ContentValues(values);
		if (table.equals("images") && v.getAsString("_data") != null) {
			File file = new File(v.getAsString("_data"));
			try {
				file = file.getCanonicalFile();
			} catch (IOException e) {
			}
			String name = file.getName();
			File folder = file.getParentFile();
			v.put("_data", file.getPath());
			v.put("bucket_id", Integer.toString(folder.getPath().toLowerCase().hashCode()));
			v.put("bucket_display_name", folder.getName());
			if (!v.containsKey("_display_name")) {
				v.put("_display_name", name);
			}
			if (!v.containsKey("title")) {
				v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
			}
			if (!v.containsKey("mime_type")) {
				v.put("mime_type", name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
			}
			v.put("_size", file.length());
			v.put("date_added", file.lastModified() / 1000);
			v.put("datetaken", file.lastModified());
			v.put("orientation", orientation(file.getPath()));
		}
		// No change is sent to observers here or in update and delete, unlike the platform
		// provider, so open cursors are never told of changes.
		long id = db.insert(table, null, v);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	private static int orientation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	/**
	 * The photo's mini thumbnail (what MediaStore.Images.Thumbnails.getThumbnail asks for): made
	 * once within the requested size in the hidden .thumbnails folder, recorded, and reused.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws java.io.FileNotFoundException {
		long id = ContentUris.parseId(uri);
		String thumb = null;
		Cursor c = db.query("thumbnails", new String[] { "_data" }, "image_id = ? AND kind = ?",
				new String[] { Long.toString(id), Integer.toString(MINI_KIND) }, null, null, null);
		if (c.moveToFirst() && new File(c.getString(0)).isFile()) {
			thumb = c.getString(0);
		}
		c.close();
		if (thumb == null) {
			thumb = makeThumbnail(id, opts == null ? null : (Point) opts.getParcelable("android.content.extra.SIZE"));
		}
		File file = new File(thumb);
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
	}

	private String makeThumbnail(long id, Point size) throws java.io.FileNotFoundException {
		Cursor c = db.query("images", new String[] { "_data" }, "_id = ?", new String[] { Long.toString(id) }, null, null, null);
		String data = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (data == null) {
			throw new java.io.FileNotFoundException("No image " + id);
		}
		int maxW = size == null ? 512 : size.x, maxH = size == null ? 384 : size.y;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(data, o);
		o.inSampleSize = 1;
		while (o.outWidth / o.inSampleSize > maxW * 2 || o.outHeight / o.inSampleSize > maxH * 2) {
			o.inSampleSize *= 2;
		}
		o.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeFile(data, o);
		if (b == null) {
			throw new java.io.FileNotFoundException("Not an image: " + data);
		}
		float scale = Math.min(1f, Math.min((float) maxW / b.getWidth(), (float) maxH / b.getHeight()));
		Bitmap t = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)), Math.max(1, Math.round(b.getHeight() * scale)), true);
		File dir = new File(Environment.getExternalStorageDirectory(), ".thumbnails");
		dir.mkdirs();
		File out = new File(dir, id + ".jpg");
		try {
			FileOutputStream os = new FileOutputStream(out);
			t.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
		} catch (IOException e) {
			throw new java.io.FileNotFoundException(e.getMessage());
		}
		ContentValues v = new ContentValues();
		v.put("_data", out.getPath());
		v.put("image_id", id);
		v.put("kind", MINI_KIND);
		db.insert("thumbnails", null, v);
		return out.getPath();
	}
}
