/*
 * Keeps a three-slot window of screen-sized bitmaps (previous, current, next) over the images
 * directly inside one album folder, plus media-store helpers for thumbnails, descriptions,
 * sharing, rotation, deletion and copying. setAlbumPath fills imageNames from the media store, and
 * setCurrentImage then decodes the current slot. PreloadImage finds each neighbour by its index in
 * imageNames, wrapping at both ends, and runs either at once or posted on the Handler. moveToNext
 * and moveToPrevious shift the slots and queue a decode for the slot they empty, while the getters
 * decode on demand when a slot is still empty. The wrap flags set by PreloadImage are read by the
 * move methods to show a toast when viewing passes from last to first or back.
 */
package com.gt3.gtphotoalbums3d;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.gt3.gtphotoalbums3dpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageItem {
	
	/**
	 * Indexes into the three parallel slot arrays bitmaps, bitmapNames and bitmapDescriptions.
	 */
	public static final int CURRENT_IMAGE = 0;
	public static final int NEXT_IMAGE = 1;
	public static final int PREVIOUS_IMAGE = 2;


	/**
	 * Delays in milliseconds for Handler.postDelayed: the short one after a move, the long one
	 * after a new current image is chosen.
	 */
	public static final int PRELOAD_DELAY = 50;
	public static final int PRELOAD_DELAY_LONG = 500;
	
	/**
	 * Media-store sort clause ordering rows by display name, A to Z.
	 */
	public static final String SORT_ORDER = MediaStore.Images.Media.DISPLAY_NAME + " ASC";

	/**
	 * Created lazily by getInstance; the first context passed decides the application object and
	 * the screen size, and later contexts are ignored.
	 */
	private static ImageItem instance = null;

	/**
	 * Folder whose direct children form the album; the slot and name queries match DATA against
	 * it.
	 */
	private String albumPath = "";
	private Bitmap[] bitmaps = new Bitmap[3];
	private String[] bitmapNames = new String[3]; 
	private String[] bitmapDescriptions = new String[3];
	/**
	 * Shared by every PreloadImage run, which resets inSampleSize, inJustDecodeBounds and
	 * inPreferredConfig each time; the thumbnail, file-info and rotation code build their own
	 * options instead.
	 */
	private BitmapFactory.Options options = null;
	private GTPhotoAlbums3DApplication app;

	/**
	 * Decode target in pixels; screenH already has DECOR taken off.
	 */
	public int screenW = 0;
	public int screenH = 0;
	
	/**
	 * Holds the last runnable passed to removeCallbacks by the getters; Handler.removeCallbacks
	 * only cancels that exact object if it is still queued.
	 */
	private PreloadImage preloader;
 	/**
 	 * Multipliers on the screen size that give the decode target box: 0.5 for the quick first load
 	 * of a new current image, 1.5 otherwise. For a 1080 by 1870 area that is 540 by 935, or 1620
 	 * by 2805.
 	 */
 	private static final double SAMPLE_CORRECTION_LOW_QUALITY=0.5;
 	private static final double SAMPLE_CORRECTION=1.5;
	/**
	 * Pixels taken off the reported screen height before it is used as a decode target.
	 */
	private static final int DECOR=50;
	
	/**
	 * Built with no looper argument, so it posts to the looper of the thread that created the
	 * singleton; every delayed preload runs on that thread.
	 */
	private Handler h = new Handler();
	/**
	 * Set by PreloadImage when the next neighbour wraps to index 0 or the previous one wraps to
	 * the last index; the move methods read and reset them to decide whether to show a wrap toast.
	 */
	private boolean nextIsFirst = false;
	private boolean previousIsLast = false;
	
	/**
	 * Display names of the album's images in app.QUERY_SORT_ORDER, rebuilt by loadNames;
	 * PreloadImage picks neighbours by their index in this list.
	 */
	private ArrayList<String> imageNames = new ArrayList<String>();

	/**
	 * A display reporting 1080 by 1920 gives screenW 1080 and screenH 1870.
	 */
	private ImageItem(Context ctx) {
		options = new BitmapFactory.Options();
		app = (GTPhotoAlbums3DApplication)ctx.getApplicationContext();
		
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		this.screenW = metrics.widthPixels;
		this.screenH = metrics.heightPixels - DECOR;
	}
	
	public static ImageItem getInstance(Context ctx) {
		if (instance == null) {
			instance=new ImageItem(ctx);
		}
		return instance;
	}
	
	/**
	 * Recycles and drops all three bitmaps but keeps names and descriptions, so
	 * getCurrentImageBitmap decodes the current image again on its next call.
	 */
	public void clean() {
		for (int i=0; i<3; i++) {
			if (this.bitmaps[i]!=null) {
				if (!this.bitmaps[i].isRecycled()) {
					this.bitmaps[i].recycle();
				}
				this.bitmaps[i]=null;
			}
		}
	}
	
	public void setCurrentImage(String name) {
		setCurrentImage(name, false);
	}
	
	/**
	 * A missing file leaves no image selected. The current image is decoded at once at low quality
	 * on the calling thread; neighbours are queued 500 ms later so they do not compete with it.
	 */
	public void setCurrentImage(String name, boolean preloadImage) {
		// The neighbour slots are not cleared here and keep their contents until a preload
		// overwrites them.
		File image = new File(this.albumPath, name);
		if (!image.exists() || !image.isFile()) {
			this.bitmapNames[CURRENT_IMAGE]=null;
			return;
		}
		this.bitmapNames[CURRENT_IMAGE]=name;
		// A new current image starts with no wrap pending; the preloads queued below set the flags
		// again if a neighbour wraps.
		this.nextIsFirst = false;
		this.previousIsLast = false;
		preloader = new PreloadImage(name, CURRENT_IMAGE, 0, true);
		// Runs synchronously, so when this returns the current slot holds the new bitmap, or its
		// old one if decoding failed.
		preloader.run();
		if (preloadImage) {
			h.postDelayed(new PreloadImage(this.bitmapNames[CURRENT_IMAGE], NEXT_IMAGE, 1), PRELOAD_DELAY_LONG);
			h.postDelayed(new PreloadImage(this.bitmapNames[CURRENT_IMAGE], PREVIOUS_IMAGE, -1), PRELOAD_DELAY_LONG);
		}
	}
	
	public void moveToNext() {
		moveToNext(1, true);
	}
	
	public void moveToNext(boolean preload) {
		moveToNext(1, preload);
	}

	/**
	 * Order matters: the old previous bitmap is recycled before the slots (bitmap, name and
	 * description) shift, and the preload is queued only after the shift, so it loads the image
	 * after the new current one.
	 */
	public void moveToNext(int step, boolean preload) {
		// nextIsFirst means the next slot holds the first image after a wrap. Moving onto it shows
		// the toast and marks the previous slot as holding the last image, so a move back shows
		// the opposite toast.
		if (this.nextIsFirst) {
			this.nextIsFirst = false;
			this.previousIsLast = true;
			Toast.makeText(app.getBaseContext(), app.res.getString(R.string.iv3), Toast.LENGTH_SHORT).show();
		} else {
			this.previousIsLast = false;
		}
		if (this.bitmaps[PREVIOUS_IMAGE]!=null) {
			if (!this.bitmaps[PREVIOUS_IMAGE].isRecycled()) {
				this.bitmaps[PREVIOUS_IMAGE].recycle();
			}
			this.bitmaps[PREVIOUS_IMAGE]=null;
		}
		this.bitmaps[PREVIOUS_IMAGE]=this.bitmaps[CURRENT_IMAGE];
		this.bitmapNames[PREVIOUS_IMAGE]=this.bitmapNames[CURRENT_IMAGE];
		this.bitmapDescriptions[PREVIOUS_IMAGE]=this.bitmapDescriptions[CURRENT_IMAGE];
		this.bitmaps[CURRENT_IMAGE]=this.bitmaps[NEXT_IMAGE];
		this.bitmapNames[CURRENT_IMAGE]=this.bitmapNames[NEXT_IMAGE];
		this.bitmapDescriptions[CURRENT_IMAGE]=this.bitmapDescriptions[NEXT_IMAGE];
		// The old current bitmap now lives in the previous slot, so the next slot's reference is
		// only dropped, not recycled; its name and description still equal the new current ones
		// until the preload rewrites them.
		this.bitmaps[NEXT_IMAGE]=null;
		if (preload) {
			// preload the NEXT_IMAGE
			h.postDelayed(new PreloadImage(this.bitmapNames[CURRENT_IMAGE], NEXT_IMAGE, 1), PRELOAD_DELAY);
		}
	}

	public void moveToPrevious() {
		moveToPrevious(1, true);
	}
	
	public void moveToPrevious(boolean preload) {
		moveToPrevious(1, preload);
	}

	public void moveToPrevious(int step, boolean preload) {
		// Mirror of moveToNext: previousIsLast marks a wrap from first to last, and moving onto it
		// arms nextIsFirst so stepping forward again shows the other toast.
		if (this.previousIsLast) {
			this.previousIsLast = false;
			this.nextIsFirst = true;
			Toast.makeText(app.getBaseContext(), app.res.getString(R.string.iv2), Toast.LENGTH_SHORT).show();
		} else {
			this.nextIsFirst = false;
		}
		if (this.bitmaps[NEXT_IMAGE]!=null) {
			if (!this.bitmaps[NEXT_IMAGE].isRecycled()) {
				this.bitmaps[NEXT_IMAGE].recycle();
			}
			this.bitmaps[NEXT_IMAGE]=null;
		}
		this.bitmaps[NEXT_IMAGE]=this.bitmaps[CURRENT_IMAGE];
		this.bitmapNames[NEXT_IMAGE]=this.bitmapNames[CURRENT_IMAGE];
		this.bitmapDescriptions[NEXT_IMAGE]=this.bitmapDescriptions[CURRENT_IMAGE];
		this.bitmaps[CURRENT_IMAGE]=this.bitmaps[PREVIOUS_IMAGE];
		this.bitmapNames[CURRENT_IMAGE]=this.bitmapNames[PREVIOUS_IMAGE];
		this.bitmapDescriptions[CURRENT_IMAGE]=this.bitmapDescriptions[PREVIOUS_IMAGE];
		// The old previous bitmap is now the current one, so this slot's reference is only
		// dropped, not recycled.
		this.bitmaps[PREVIOUS_IMAGE]=null;
		if (preload) {
			// preload the PREVIOUS_IMAGE
			h.postDelayed(new PreloadImage(this.bitmapNames[CURRENT_IMAGE], PREVIOUS_IMAGE, -1), PRELOAD_DELAY);
		}
	}
	
	public Bitmap getNextBitmap() {
		return getNextBitmap(1);
	}
	
	public Bitmap getNextBitmap(int step){
		// An empty next slot is filled at once on the calling thread, after removing the held
		// preloader from the Handler, rather than waiting for a posted preload. The result is
		// still null if decoding failed.
		if (this.bitmaps[NEXT_IMAGE]==null) {
			h.removeCallbacks(preloader);
			preloader = new PreloadImage(this.bitmapNames[CURRENT_IMAGE], NEXT_IMAGE, 1);
			preloader.run();
		}

		return this.bitmaps[NEXT_IMAGE];
	}

	public Bitmap getPreviousBitmap() {
		return getPreviousBitmap(1);
	}
	
	public Bitmap getPreviousBitmap(int step) {
		// The same on-demand load, for the previous slot.
		if (this.bitmaps[PREVIOUS_IMAGE]==null) {
			h.removeCallbacks(preloader);
			preloader = new PreloadImage(this.bitmapNames[CURRENT_IMAGE], PREVIOUS_IMAGE, -1);
			preloader.run();
		}
		return this.bitmaps[PREVIOUS_IMAGE];
	}
	
	public Bitmap getCurrentImageBitmap() {
		return getCurrentImageBitmap(false);
	}

	public Bitmap getCurrentImageBitmap(boolean forceReload) {
		if (this.bitmaps == null) {
			loadNames();
		}
		// forceReload decodes again even when a bitmap is held; the slot is replaced only if the
		// new decode succeeds.
		if (this.bitmaps[CURRENT_IMAGE]==null || forceReload) {
			h.removeCallbacks(preloader);
			preloader = new PreloadImage(this.bitmapNames[CURRENT_IMAGE], CURRENT_IMAGE, 0);
			preloader.run();
		}
		return this.bitmaps[CURRENT_IMAGE];
	}
	
	public String getCurrentImageDescription() {
		// The description PreloadImage read for the current slot, trimmed; null becomes an empty
		// string.
		String ret = this.bitmapDescriptions[CURRENT_IMAGE];
		if (ret!=null) {
			ret=ret.trim();
		} else {
			ret="";
		}
		return ret;
	}
	
	/**
	 * path is a full file path matched against DATA. A null description writes nothing.
	 */
	public void setImageDescription(String path, String description) {
		if (description!=null) {
			Log.w("writing ", description + " to " + path);
			String query = MediaStore.Images.Media.DATA+" = ?";
			String[] args = {path};
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
			this.app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v, query, args);
		}
	}
	
	public String getImageDescription(String path) {
		// Empty string when no row matches DATA; a row with a null description yields null, since
		// Cursor.getString returns null for a null column.
		String ret = "";
		Cursor cursor = this.app.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.ImageColumns.DESCRIPTION}, MediaStore.Images.Media.DATA+" = ?", new String[] {path}, null);
		if (cursor.moveToFirst()) {	
			try {
				ret = cursor.getString(0);
			} catch (Exception e) {}
		}
		cursor.close();
		return ret;
	}
	
	public void preloadPreviousNext() {
		// Both neighbour bitmaps are recycled and dropped. A neighbour whose name is still null
		// gets a posted preload; one whose name is set is not queued, and is rebuilt on the
		// calling thread by getNextBitmap or getPreviousBitmap when its slot is found empty.
		try {
			if (this.bitmaps[PREVIOUS_IMAGE]!=null) {
				this.bitmaps[PREVIOUS_IMAGE].recycle();
				this.bitmaps[PREVIOUS_IMAGE] = null;
			}
			if (this.bitmaps[NEXT_IMAGE]!=null) {
				this.bitmaps[NEXT_IMAGE].recycle();
				this.bitmaps[NEXT_IMAGE] = null;
			}
		} catch (Exception e) { }
		if (this.bitmapNames[PREVIOUS_IMAGE]==null) {
			h.postDelayed(new PreloadImage(this.bitmapNames[CURRENT_IMAGE], PREVIOUS_IMAGE, -1), PRELOAD_DELAY);
		}
		if (this.bitmapNames[NEXT_IMAGE]==null) {
			h.postDelayed(new PreloadImage(this.bitmapNames[CURRENT_IMAGE], NEXT_IMAGE, 1), PRELOAD_DELAY);
		}
	}

	public void setAlbumPath(String albumPath) {
		// Reloading names leaves the slots alone, so an image from the old folder stays selected
		// until setCurrentImage is called.
		this.albumPath = albumPath;
		this.loadNames();
	}
	
	public boolean isImageSelected() {
		return (this.bitmapNames[CURRENT_IMAGE]!=null && this.bitmapNames[CURRENT_IMAGE]!="");
	}

	public String getCurrentImageName() {
		// Null when nothing is selected or the last setCurrentImage named a missing file.
		return this.bitmapNames[CURRENT_IMAGE];
	}

	public String getCurrentImageCanonicalName() {
		// With no selection the name part is the text null, from string concatenation.
		return this.albumPath + "/" + this.bitmapNames[CURRENT_IMAGE];
	}
	
	/**
	 * Finds the image at a zero-based position by appending LIMIT position+1 to the sort clause
	 * and taking the last row: position 3 gives LIMIT 4 and the fourth image. Its mini thumbnail
	 * is decoded at half size in RGB_565 and turned by the row's ORIENTATION column; any failure
	 * returns null.
	 */
	public Bitmap getThumbnailByPosition(Context ctx, int position) {
		long imgId;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = 2;
		Bitmap b = null;

		String[] proj = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.ORIENTATION };
				// The LIKE pair keeps only direct children of albumPath: the first pattern matches
				// albumPath followed by a slash and anything, the second drops paths with a
				// further slash, so files in subfolders are excluded.
				Cursor cursor = this.app.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA+" LIKE ? AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?", new String[] {this.albumPath+"/%", this.albumPath+"/%/%"}, this.app.QUERY_SORT_ORDER+" LIMIT "+Integer.toString(position+1));
				if (cursor.moveToLast()) {
				imgId = cursor.getLong(0);
				int orientation = cursor.getInt(1);
				cursor.close();
				try {
				b = MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(), imgId, MediaStore.Images.Thumbnails.MINI_KIND, options);
				// Got a bitmap, rotate it
				if(orientation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(orientation);
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
				}
				} catch (Exception e) {
				b = null;
				}
				} else {
				cursor.close();
				}
				options.inSampleSize = 1;
				return b;
	}
	
	/**
	 * The DISPLAY_NAME of the media row with that id, or an empty string when none matches.
	 */
	public String getImageNameById(String imageId) {
		String name = "";
		final String[] proj = {MediaStore.Images.ImageColumns.DISPLAY_NAME};
		Cursor cursor = this.app.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media._ID+" = ?", new String[] {imageId}, null);
		if (cursor.moveToFirst()) {
			name=cursor.getString(0);
		}
		cursor.close();
		return name;
	}
	
	public Bitmap getThumbnailBitmap(Context ctx, String imageId) {
		// imageId must parse as a long, otherwise NumberFormatException escapes before any query.
		// The listviewLargeCells preference below picks full-size (1) or half-size (2) decoding.
		long imgId = Long.parseLong(imageId);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		boolean largeSize = app.prefs.getBoolean("listviewLargeCells", false);
		options.inSampleSize = largeSize ? 1 : 2;

		Bitmap b = null;
		Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(ctx.getContentResolver(), imgId, MediaStore.Images.Thumbnails.MINI_KIND, new String[] {MediaStore.Images.Thumbnails.DATA});
		// A stored mini thumbnail is decoded from its file and rotated by that file's EXIF tag.
		// Otherwise the media store generates one, returned as stored like a stored one, since the
		// caller turns it by the ORIENTATION column.
		if (cursor.moveToFirst()) {
			try {
				b = BitmapFactory.decodeFile(cursor.getString(0), options);
			ExifInterface exif = new ExifInterface(cursor.getString(0));
			int rotationInDegrees = exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
			if(rotationInDegrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotationInDegrees);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			}
			} catch (Exception e) {
				b = null;
			}
			cursor.close();
		} else {
			cursor.close();
			try {
				b = MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(), imgId, MediaStore.Images.Thumbnails.MINI_KIND, options);
			} catch (Exception e) {
				b=null;
			}
		}
		options.inSampleSize = 1;
		return b;
	}
	
	/**
	 * Returns the mini thumbnail's file path (column 1), or null when none exists or cannot be
	 * made.
	 */
	public String getThumbnailPath(Context ctx, String imageId) {
		String ret = null;
		try {
			// A non-numeric imageId is caught by the outer catch and yields null.
			long imgId = Long.parseLong(imageId);
			Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(ctx.getContentResolver(), imgId, MediaStore.Images.Thumbnails.MINI_KIND, new String[] {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA});
			if (cursor.moveToFirst()) {
				ret=cursor.getString(1);
				cursor.close();
			} else {
				cursor.close();
				try {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize=8;
					opt.inJustDecodeBounds=true;
					// Makes the media store generate the thumbnail
					MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(), imgId, MediaStore.Images.Thumbnails.MINI_KIND, opt);
					// A second query reads the path of the thumbnail made by the call above; still
					// no row gives null.
					cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(ctx.getContentResolver(), imgId, MediaStore.Images.Thumbnails.MINI_KIND, new String[] {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA});
					if (cursor.moveToFirst()) {
						ret=cursor.getString(1);
					} else {
						ret=null;
					}
					cursor.close();
				} catch (Exception e) {ret=null;}
			}
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Loads one slot: picks the neighbour of currentName in imageNames by preloadType (0 same
	 * image, 1 next, -1 previous), reads its name, path and description from the media store, then
	 * decodes it into preloadPosition. It writes shared fields: the slot arrays, the wrap flags
	 * and the options object.
	 */
	private class PreloadImage implements Runnable {
		private String currentName = "";
		private int preloadPosition = 0;
		private int preloadType = 0;
		/**
		 * Selects SAMPLE_CORRECTION_LOW_QUALITY instead of SAMPLE_CORRECTION for the decode
		 * target.
		 */
		boolean lowQ = false;
		
		PreloadImage(String imageName, int preloadToPosition, int typeOfPreload, boolean lowQuality) {
			this.currentName = imageName;
			this.preloadPosition = preloadToPosition;
			this.preloadType = typeOfPreload;
			this.lowQ = lowQuality;
		}
		PreloadImage(String imageName, int preloadToPosition, int typeOfPreload) {
			this(imageName, preloadToPosition, typeOfPreload, false);
		}
		@Override
		public void run() {
			String newImageDescription = "";
			final String[] largeFileProjection = { MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.DESCRIPTION };
			final String query = MediaStore.Images.Media.DISPLAY_NAME+" = ? AND "+MediaStore.Images.Media.DATA+" LIKE ? AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?";
			String newImageName = this.currentName;
			// Fallback path, used only when the media store has no row; it is built from
			// app.albums.getAlbumPath() rather than albumPath.
			String newImagePath = app.albums.getAlbumPath()+"/"+newImageName;
			int pos = 0;
			// Previous neighbour with wrap: with five names, currentName at index 2 gives 1, at
			// index 0 or not found gives 4, and landing on the last index sets previousIsLast. A
			// one-image album gives index 0, which is also the last, so the flag is set too.
			if (this.preloadType==-1 && imageNames!=null) {
				pos = imageNames.indexOf(this.currentName);
				if (pos==0 || pos==-1) {
					pos=imageNames.size()-1;
				} else {
					pos--;
				}
				if (pos==imageNames.size()-1) {
					previousIsLast=true;
				}
			} else if (this.preloadType==1) {
				pos = imageNames.indexOf(this.currentName);
				if (pos==imageNames.size()-1 || pos==-1) {
					pos=0;
				} else {
					pos++;
				}
				if (pos==0) {
					nextIsFirst=true;
				}
			}
			// Type 0 keeps currentName; an empty list keeps it too, because pos then fails the
			// range check.
			if (pos>=0 && pos<imageNames.size()) {
				if (this.preloadType!=0) {
					newImageName=imageNames.get(pos);
				}
			}
			// The row must have the exact display name and sit directly in albumPath, using the
			// same pattern pair as loadNames; its DATA replaces the fallback path.
			Cursor cursor = app.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection, query, new String[] {newImageName, albumPath+"/%", albumPath+"/%/%"}, null);
			if (cursor.moveToFirst()) {
				newImageName = cursor.getString(0);
				newImagePath = cursor.getString(1);
				newImageDescription = cursor.getString(2);
			} else {
				// Image is not in the media store yet, register it
				try {
					MediaStore.Images.Media.insertImage(app.getContentResolver(), albumPath+"/"+newImageName, newImageName, "");
				} catch (Exception e) {}
			}
			cursor.close();
			if (newImageName.equals("") || newImagePath.equals("")) {
				return;
			}
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// Name and description are stored before decoding, so they change even when no bitmap
			// is produced below.
			bitmapNames[this.preloadPosition]=newImageName;
			bitmapDescriptions[this.preloadPosition]=newImageDescription;
			// Here calculate proper factor
			options.inSampleSize = 1;
			// The bounds-only decode returns no bitmap, so b is null here and the retry loop below
			// runs at least once for a file that decodes.
			options.inJustDecodeBounds = true;

			// With inJustDecodeBounds set, this only fills outWidth and outHeight.
			Bitmap b = BitmapFactory.decodeFile(newImagePath, options);

			double correction = SAMPLE_CORRECTION;
			if (lowQ) {
				correction = SAMPLE_CORRECTION_LOW_QUALITY;
			}
			// floor truncates the scaled box: a 1865-pixel height times 1.5 is 2797.5, passed as
			// 2797.
			options.inSampleSize = Tools.calculateInSampleSize(options, (int)Math.floor(screenW*correction), (int)Math.floor(screenH*correction));
			options.inJustDecodeBounds=false;
			// Each exception or out-of-memory error during decode or rotation raises inSampleSize by
			// one and tries again, so every retry decodes a smaller bitmap. A file that decodes to
			// nothing, or a sample larger than the photo, ends the tries.
			final int largestSide = Math.max(options.outWidth, options.outHeight);
			// A 4000 by 3000 photo allows samples up to 4000 before the tries stop.
			while (b==null && options.inSampleSize<=largestSide) {
				try {
				// EXIF is read inside the loop, so an unreadable EXIF counts as a failure and also
				// raises the sample.
				ExifInterface exif = new ExifInterface(newImagePath);
				int rotationInDegrees = exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
				b = BitmapFactory.decodeFile(newImagePath, options);
				if (b==null) {
					break;
				}
				// Got a bitmap, rotate it
				if(rotationInDegrees != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotationInDegrees);
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
				}
				} catch (Exception | OutOfMemoryError e) {
					options.inSampleSize++;
					b = null;
				}
			}
			// Only a decoded bitmap replaces the slot's bitmap; the slot's earlier bitmap is not
			// recycled here.
			if (b!=null) {
				bitmaps[this.preloadPosition]=b;
			}
		}
	}
	
	/**
	 * Only the three pure rotation tags map to degrees; normal, mirrored and transposed values, or
	 * any other number, give 0.
	 */
	private static int exifToDegrees(int exifOrientation) {        
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
		return 0;    
	}

	/**
	 * Rebuilds imageNames with the same direct-child patterns and app.QUERY_SORT_ORDER, so files
	 * the media store does not know are not listed.
	 */
	private void loadNames() {

		imageNames.clear();
		final String[] largeFileProjection = { MediaStore.Images.ImageColumns.DISPLAY_NAME };
		String query = MediaStore.Images.Media.DATA+" LIKE ? AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?";
		
		Cursor cursor = this.app.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection, query, new String[] {this.albumPath+"/%", this.albumPath+"/%/%"}, this.app.QUERY_SORT_ORDER);
		for (boolean rows = cursor.moveToFirst(); rows; rows = cursor.moveToNext()) {
			imageNames.add(cursor.getString(0));
				 }
		cursor.close();
	}
	
	public Intent getShareIntent() {
		return getShareIntent(this.bitmapNames[CURRENT_IMAGE]);
	}
	/**
	 * The MIME type is always image/jpeg and the stream URI uses app.albums.getAlbumPath(), not
	 * albumPath; a null name gives an intent with no stream.
	 */
	public Intent getShareIntent(String name) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");
		if (name!=null){
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(this.app.albums.getAlbumPath(), name)));
		}
		return sharingIntent;
	}
	
	public void sendTo(Context ctx) {
		sendTo(ctx, this.bitmapNames[CURRENT_IMAGE]);
	}
	
	/**
	 * Unlike getShareIntent this opens a chooser itself, and does nothing for a null name.
	 */
	public void sendTo(Context ctx, String name) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");
		if (name!=null){
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(this.app.albums.getAlbumPath(), name)));
			
			ctx.startActivity(Intent.createChooser(sharingIntent, app.res.getString(R.string.lv8)));
		}
	}
	public TableLayout getFileInfo(Context ctx) {
		return getFileInfo(ctx, this.bitmapNames[CURRENT_IMAGE]);
	}
	/**
	 * Size comes from File.length, and width and height from a bounds-only decode, so no pixels
	 * are loaded. If the ExifInterface cannot be created, every EXIF row is left out while the
	 * Photo Information header row stays.
	 */
	public TableLayout getFileInfo(Context ctx, String file) {
		String filename = this.albumPath+"/"+file;
		File photo = new File(filename);
		long size = photo.length();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		TableLayout tbl = new TableLayout(ctx);
		tbl.setPadding(10, 10, 10, 10);
		// The value column may shrink, so long file names wrap instead of widening the table.
		tbl.setColumnShrinkable(1, true);
		TableRow r1 = new TableRow(ctx);
		TextView r1l = new TextView(ctx);
		r1l.setTextSize(18);
		r1l.setText("File name:");
		TextView r1r = new TextView(ctx);
		r1r.setTextSize(18);
		r1r.setText(file);
		r1r.setSingleLine(false);
		r1.addView(r1l);
		r1.addView(r1r);
		tbl.addView(r1);
		
		TableRow r2 = new TableRow(ctx);
		TextView r2l = new TextView(ctx);
		r2l.setTextSize(18);
		r2l.setText("File size:");
		TextView r2r = new TextView(ctx);
		r2r.setTextSize(18);
		r2r.setText(Tools.bytesToHuman(size));
		r2.addView(r2l);
		r2.addView(r2r);
		tbl.addView(r2);
		
		TableRow r3 = new TableRow(ctx);
		TextView r3l = new TextView(ctx);
		r3l.setTextSize(18);
		r3l.setText("Photo width:");
		TextView r3r = new TextView(ctx);
		r3r.setTextSize(18);
		r3r.setText(Integer.toString(options.outWidth)+"px");
		r3.addView(r3l);
		r3.addView(r3r);
		tbl.addView(r3);
		
		TableRow r4 = new TableRow(ctx);
		TextView r4l = new TextView(ctx);
		r4l.setTextSize(18);
		r4l.setText("Photo height:");
		TextView r4r = new TextView(ctx);
		r4r.setTextSize(18);
		r4r.setText(Integer.toString(options.outHeight)+"px");
		r4.addView(r4l);
		r4.addView(r4r);
		tbl.addView(r4);
		
		// EXIF:
		TableRow r5 = new TableRow(ctx);
		TextView r5l = new TextView(ctx);
		r5l.setTextSize(18);
		r5l.setText("Photo Information   ");
		TextView r5r = new TextView(ctx);
		r5r.setTextSize(18);
		r5r.setText("");
		r5.addView(r5l);
		r5.addView(r5r);
		tbl.addView(r5);
		try {
			ExifInterface exif = new ExifInterface(filename);
			TableRow r6 = new TableRow(ctx);
			TextView r6l = new TextView(ctx);
			r6l.setTextSize(18);
			r6l.setText("   Date and time:");
			TextView r6r = new TextView(ctx);
			r6r.setTextSize(18);
			r6r.setText(exif.getAttribute(ExifInterface.TAG_DATETIME));
			r6.addView(r6l);
			r6.addView(r6r);
			tbl.addView(r6);
			TableRow r7 = new TableRow(ctx);
			TextView r7l = new TextView(ctx);
			r7l.setTextSize(18);
			r7l.setText("   Camera:");
			TextView r7r = new TextView(ctx);
			r7r.setTextSize(18);
			r7r.setText(exif.getAttribute(ExifInterface.TAG_MODEL));
			r7.addView(r7l);
			r7.addView(r7r);
			tbl.addView(r7);
			TableRow r8 = new TableRow(ctx);
			TextView r8l = new TextView(ctx);
			r8l.setTextSize(18);
			r8l.setText("   ISO Speed:");
			TextView r8r = new TextView(ctx);
			r8r.setTextSize(18);
			r8r.setText(exif.getAttribute(ExifInterface.TAG_ISO));
			r8.addView(r8l);
			r8.addView(r8r);
			tbl.addView(r8);
			TableRow r9 = new TableRow(ctx);
			TextView r9l = new TextView(ctx);
			r9l.setTextSize(18);
			r9l.setText("   Exposure:");
			TextView r9r = new TextView(ctx);
			r9r.setTextSize(18);
			r9r.setText(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
			r9.addView(r9l);
			r9.addView(r9r);
			tbl.addView(r9);
			TableRow r10 = new TableRow(ctx);
			TextView r10l = new TextView(ctx);
			r10l.setTextSize(18);
			r10l.setText("   Aperture:");
			TextView r10r = new TextView(ctx);
			r10r.setTextSize(18);
			r10r.setText(exif.getAttribute(ExifInterface.TAG_APERTURE));
			r10.addView(r10l);
			r10.addView(r10r);
			tbl.addView(r10);
			TableRow r11 = new TableRow(ctx);
			TextView r11l = new TextView(ctx);
			r11l.setTextSize(18);
			r11l.setText("   Focal Length:");
			TextView r11r = new TextView(ctx);
			r11r.setTextSize(18);
			r11r.setText(exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
			r11.addView(r11l);
			r11.addView(r11r);
			tbl.addView(r11);
		} catch (Exception e) {
			// no exif data
		}
		return tbl;
	}
	
	public ProgressDialog rotateBitmap(Context context, int degrees) {
		return rotateBitmap(context, degrees, this.bitmapNames[CURRENT_IMAGE]);
	}
	
	/**
	 * Returns the task's dialog, which onPreExecute has already set because AsyncTask.execute runs
	 * it on the calling thread before returning; it is null if the dialog could not be shown.
	 */
	public ProgressDialog rotateBitmap(Context context, int degrees, String file) {
		BitmapRotator rotate = new BitmapRotator(context, degrees, file);
		rotate.execute();
		return rotate.dlg;
	}
	
	/**
	 * Turns the photo file itself by degrees in the background and rewrites it as JPEG, then
	 * resets the media row's orientation and rebuilds its mini thumbnail, with a progress dialog
	 * shown meanwhile.
	 */
	private class BitmapRotator extends AsyncTask<Void, Void, Void> {
		private int degrees=90;
		private String file="";
		private Context ctx;
		private boolean errors = false;
		public ProgressDialog dlg = null;
		public BitmapRotator(Context context, int degs, String filename) {
			ctx = context;
			degrees = degs;
			file = filename;
		}
		
		@Override
	    protected void onPreExecute() {
			try {
	            dlg = ProgressDialog.show(ctx, "", app.res.getString(R.string.iv9), true);
	        } catch (Exception e) {
	        	// No need to display dialog if not created
	        }
	    }
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Decodes at full resolution in ARGB_8888. Each OutOfMemoryError frees both bitmaps
			// and raises inSampleSize, so the saved file can end up smaller than the original.
			// The pixels turn by the file's EXIF angle too, since the photo is shown turned by it.
			String filename = albumPath+"/"+file;
			int exifDegrees = 0;
			try {
				exifDegrees = exifToDegrees(new ExifInterface(filename).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
			} catch (Exception e) {}
			Bitmap main=null;
			Bitmap rotatedBMP=null;
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize=1;
			options.inScaled=false;
			options.inDither=false;
			// Ends when both bitmaps exist, or through the break when decoding returns null.
			while (main==null || rotatedBMP==null) {
				try {
					// 1 - Load bitmap
					main = BitmapFactory.decodeFile(filename, options);
					// A file that does not decode has nothing to turn.
					if (main==null) {
						errors = true;
						break;
					}
					// 2 - Rotate it
					int w=main.getWidth();
					int h=main.getHeight();
					Matrix mtx = new Matrix();
					// The requested angle and the EXIF angle add up: degrees 90 on a photo tagged
					// 90 turns it 180.
					mtx.setRotate(degrees + exifDegrees);
					rotatedBMP = Bitmap.createBitmap(main, 0, 0, w, h, mtx, false);
				} catch (OutOfMemoryError e) {
					if (main!=null) {
						try {
							main.recycle();
							main=null;
						} catch (Exception ex) {}
					}
					if (rotatedBMP!=null) {
						try {
							rotatedBMP.recycle();
							rotatedBMP=null;
						} catch (Exception ex) {}
					}
					// Each retry decodes smaller; sample 2 halves both sides, so a 4000 by 3000
					// photo becomes about 2000 by 1500.
					options.inSampleSize++;
				}
			}
			
			if (rotatedBMP!=null) {
				try {
					// The original file is overwritten in place at JPEG quality 100; a failure
					// here or in the media-store steps below sets errors.
					FileOutputStream out = new FileOutputStream(filename);
					rotatedBMP.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					// Delete the old thumbnail
					Cursor cursor = app.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA+" = ?", new String[] {filename}, null);
					if (cursor.moveToFirst()) {
						String imageId = cursor.getString(0);
						cursor.close();
						// The file now has no EXIF tag, so the row's orientation is cleared too.
						ContentValues v = new ContentValues();
						v.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
						app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v, MediaStore.Images.Media._ID+" = ?", new String[] {imageId});
						
						// The stale mini thumbnail file and row are removed, and getThumbnailPath
						// then has the media store build a new one.
						cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(app.getContentResolver(), Long.parseLong(imageId), MediaStore.Images.Thumbnails.MINI_KIND, new String[] {MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails._ID});
						if (cursor.moveToFirst()) {
							String data = cursor.getString(0);
							String thumbId = cursor.getString(1);
							File fth = new File(data);
							fth.delete();
							try {
								app.getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails._ID+" = ?", new String[] {thumbId});
							} catch (Exception e) {}
						}
						cursor.close();
						
						// Called for its side effect of generating the new mini thumbnail; the
						// returned path is ignored.
						getThumbnailPath(ctx, imageId);
					} else {
						cursor.close();
					}
				} catch (Exception e) {
					errors = true;
				}
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void arg0) {
			// errors comes from a failed decode or write; a null dlg makes cancel throw, which the
			// catch absorbs.
			if (errors) {
				Toast.makeText(ctx, "Could not rotate photo!", Toast.LENGTH_SHORT).show();
			}
			try {
	            dlg.cancel();
	            dlg=null;
	        } catch (Exception e) {
	        	// Not a big fatal error here
	        }
		}
	}
	
	public boolean delete(Context context) {
		return this.delete(context, this.bitmapNames[CURRENT_IMAGE]);
	}
	
	/**
	 * Looks up the media row by full path, then deletes the file at its DATA path, the media row,
	 * and the mini thumbnail file and row. If no row matches, nothing is deleted, but names are
	 * still reloaded and the result still says whether any image is left.
	 */
	public boolean delete(Context context, String imageName) {
		String filename = this.albumPath+"/"+imageName;
		final String[] imageInfoProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor cursor = this.app.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageInfoProjection, MediaStore.Images.Media.DATA+" = ?", new String[] {filename}, null);
		if (cursor.moveToFirst()) {
			String imageId = cursor.getString(0);
			File imageFile = new File(cursor.getString(1));
			cursor.close();
			
			imageFile.delete();
			try {
				this.app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID+" = ?", new String[] {imageId});
			} catch (Exception e) {}
			
			cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(this.app.getContentResolver(), Long.parseLong(imageId), MediaStore.Images.Thumbnails.MINI_KIND, new String[] {MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails._ID});
			if (cursor.moveToFirst()) {
				String data = cursor.getString(0);
				String thumbId = cursor.getString(1);
				File fth = new File(data);
				fth.delete();
				try {
					this.app.getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails._ID+" = ?", new String[] {thumbId});
				} catch (Exception e) {}
			}
			cursor.close();
		} else {
			cursor.close();
		}
		// Reloading imageNames lets the result and later neighbour lookups see the removal; the
		// slots still hold the deleted image.
		this.setAlbumPath(this.albumPath);
		
		return imageNames.size()>0;
	}
	
	/**
	 * imageNames must not be empty, since ArrayList.get(0) throws on an empty list; neighbour
	 * preloading is requested.
	 */
	public void setFirstImage() {
		this.setCurrentImage(imageNames.get(0), true);
	}
	
	public long copyImage(Context context, String path, String imageName) {
		return copyImage(context, path, imageName, this.albumPath);
	}
	
	/**
	 * path is joined to imageName with no separator, so it must end with one. On a name clash an
	 * underscore is prefixed until the name is free: photo.jpg becomes _photo.jpg, then
	 * __photo.jpg. Returns the new media row id, or 0 when the copy fails, no row is found or
	 * anything throws.
	 */
	public long copyImage(Context context, String path, String imageName, String toAlbumPath) {
		long ret = 0;
		try {
			File exists = new File(toAlbumPath+"/"+imageName);
			while(exists.exists()) {
				exists = new File(toAlbumPath+"/_"+exists.getName());
			}
			String toFileFull = exists.toString();
			String toFileName = exists.getName();
			boolean copied = Tools.copyFile(path+imageName, toFileFull);
			if (copied) {
				ContentValues v = new ContentValues();
				v.put(MediaStore.Images.ImageColumns.TITLE, toFileName);
				v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, toFileName);
				v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
				v.put(MediaStore.Images.Media.DATA, toFileFull);
				// BUCKET_ID is the hash of the parent folder's path string, so every copy into one
				// folder shares a bucket.
				v.put(MediaStore.Images.ImageColumns.BUCKET_ID, exists.getParent().hashCode());
				v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, exists.getParentFile().getName());
				v.put(MediaStore.Images.ImageColumns.SIZE, new File(toFileFull).length());
				this.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v); 
				final String[] proj = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
				Cursor cursor = this.app.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA+" = ?", new String[] {exists.toString()}, null);
				if (cursor.moveToFirst()) {
					// Generates the mini thumbnail for the new row before its id is returned.
					this.getThumbnailPath(context, cursor.getString(0));
					ret = Long.parseLong(cursor.getString(0));
				}
				cursor.close();
			}
		} catch (Exception e) {
			ret = 0;
		}
		return ret;
	}
}
