/*
 * Keeps one shared instance holding the current album's MediaStore image ids and a parallel array
 * of decoded, EXIF-rotated bitmaps sized to the screen. setAlbumPath has to run first: it counts
 * the album's existing files, allocates both arrays to that count, fills the ids, decodes the
 * start image and its next neighbour at once, and posts the other neighbours to a Handler. As the
 * viewer moves, triggerPreload recycles and re-decodes slots around the new position, and
 * getBitmap decodes a missing slot on the caller's thread. Every decode shares one
 * BitmapFactory.Options and reads the public screenW and screenH.
 */
package com.gt3.gtphotoalbums3d;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;

public class ImageItem3D
{

	public static enum SHOW_MODE { ONE_PAGE, TWO_PAGES };

	/**
	 * Chooses which neighbouring slots setAlbumPath and triggerPreload decode: one page keeps
	 * single neighbours, two pages keeps pairs.
	 */
	public SHOW_MODE showMode = SHOW_MODE.ONE_PAGE;
	
	private static final double CORRECTION_FACTOR = 1.5; // decode target size relative to the screen size
	private static final double CORRECTION_FACTOR_LOW_QUALITY = 0.5;	// decode target size relative to the screen size in low quality
	
	public static final int[] DELAYS = { 1, 50, 100 };
	
	private String albumPath = "";
	/**
	 * Parallel to bitmapIds and sized to count; a null slot means not decoded yet, and getBitmap
	 * fills it on demand.
	 */
	private Bitmap[] bitmaps = null;
	/**
	 * MediaStore _ID strings of the album's existing files, in the cursor's sort order; index i
	 * here is index i in bitmaps.
	 */
	private String[] bitmapIds = null;
	
	/**
	 * -1 means "not counted yet": getAlbumImageCount only queries while it holds -1, and getCount
	 * returns -1 until an album is set.
	 */
	private int count = -1;
	/**
	 * Shared by every PreloadImage, so each decode resets inSampleSize, inJustDecodeBounds and the
	 * colour config before using it.
	 */
	private BitmapFactory.Options options = null;
	
	/**
	 * Decode targets are derived from these, so they must hold the screen size before any album is
	 * loaded.
	 */
	public int screenW = 0;
	public int screenH = 0;
	
	private GTPhotoAlbums3DApplication app;
	/**
	 * A Handler created with no arguments posts to the looper of the thread that built the
	 * instance, so posted preloads run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds only the most recently created preloader; removeCallbacks(preloader) cancels pending
	 * posts of that one Runnable and leaves earlier posted ones queued.
	 */
	private PreloadImage preloader;
	
	private static ImageItem3D instance  = null;
	
	public final static String SORT_ORDER = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
	
	/**
	 * Index of the image the album was opened at; set by setAlbumPath and used by
	 * getImageName(-1).
	 */
	private int currentImage = 0;
	
	private ImageItem3D(Context ctx)
	{
		options = new BitmapFactory.Options();
		this.app = (GTPhotoAlbums3DApplication) ctx.getApplicationContext();
	}
	
	/**
	 * -1 stands for currentImage and -2 for the last id; the result is the file path from the DATA
	 * column, or "" when the index is out of range, the query finds nothing or anything throws.
	 */
	public String getImageName(int currentId)
	{
		if (currentId == -1)
			currentId = currentImage;
		
		if (currentId == -2)
			currentId = bitmapIds.length - 1;
		
		String ret = "";
		try {						
 			String imageId = bitmapIds[currentId];
			String[] proj = { MediaStore.Images.Media.DATA };
			String query = MediaStore.Images.Media._ID + " = ?";
			Cursor cursor = this.app.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, query, new String[] { imageId }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {					
					ret = cursor.getString(0);
				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * Created lazily on the first call; the application context of that first ctx is kept, and
	 * later ctx arguments are ignored.
	 */
	public static ImageItem3D getInstance(Context ctx)
	{
		if (instance == null)
			instance = new ImageItem3D(ctx);
		
		return instance;
	}
	

	/**
	 * Decodes one slot either synchronously through run() or later when posted to handler; any
	 * bitmap already in the slot is recycled first.
	 */
	private class PreloadImage implements Runnable
	{
		// loads preloadPosition image into bitmaps array
		private int preloadPosition = 0;
		private boolean lowQ = false;
		
		PreloadImage(int preloadToPosition, boolean lowQuality) { preloadPosition = preloadToPosition; lowQ = lowQuality; }
		PreloadImage(int preloadToPosition) { this(preloadToPosition, false); }
		
		@Override
		public void run() {
			String[] proj = { MediaStore.Images.Media.DATA };
			String query = MediaStore.Images.Media._ID + " = ?";
			Cursor cursor = app.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					proj, 
					query, 
					new String[] { bitmapIds[preloadPosition] }, 
					null);
			if (cursor.moveToFirst()) {					
				String fName = cursor.getString(0);
		
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inSampleSize = 1;
				options.inJustDecodeBounds = true;
				// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
				BitmapFactory.decodeFile(fName, options);
				
				// Example: a 1080x1920 screen gives a 1620x2880 target, or 540x960 in low quality.
				int correctedW = (int)Math.floor(screenW * (lowQ ? CORRECTION_FACTOR_LOW_QUALITY : CORRECTION_FACTOR));
				int correctedH = (int)Math.floor(screenH * (lowQ ? CORRECTION_FACTOR_LOW_QUALITY : CORRECTION_FACTOR));				
				int insample = 1;
				
				// Subsampling is computed only when both sides exceed the target: with the
				// 1620x2880 target, 4000x3000 qualifies, but 3000x2000 decodes at full size
				// because 2000 is under 2880.
				if ((options.outWidth > correctedW) && (options.outHeight > correctedH))
				{	
					insample = Tools.calculateInSampleSize(options, correctedW, correctedH); 
				}
				
				options.inSampleSize = insample;
				options.inJustDecodeBounds = false;
				
				if (bitmaps[preloadPosition] != null)
				{
					bitmaps[preloadPosition].recycle();
					bitmaps[preloadPosition] = null;
				}

				// on failure, running out of memory included, retry with a larger sample size; a
				// file that decodes to nothing, or a sample larger than the photo, ends the tries
				final int largestSide = Math.max(options.outWidth, options.outHeight);
				Bitmap newBitmap = null;
				while (newBitmap == null && options.inSampleSize <= largestSide)
				{
					try
					{
						// EXIF is read inside the try, so an ExifInterface failure also raises the
						// sample size and starts another try.
						ExifInterface exif = new ExifInterface(fName);
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
						int rotation = ImageItem3D.exifToDegrees(orientation);
						newBitmap = BitmapFactory.decodeFile(fName, options);
						if (newBitmap == null)
							break;
						if (rotation != 0)
						{
							Matrix matrix = new Matrix();
							matrix.postRotate(rotation);
							// Bitmap.createBitmap with a rotate matrix swaps width and height for
							// 90 and 270 degrees.
							newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
						}
					}
					catch (Exception | OutOfMemoryError e)
					{
						options.inSampleSize++;
						newBitmap = null;
					}
				}				
				if (newBitmap != null) bitmaps[preloadPosition] = newBitmap;
			}
			// The cursor is dereferenced without a null check, so the query must return a cursor.
			cursor.close();
		}
	}
	
	public void gotoLastImage()
	{
		// Reopens the album starting at the last id, which recycles every slot, re-queries and
		// makes currentImage the last index.
		this.setAlbumPath(this.albumPath, this.bitmapIds[this.bitmapIds.length-1]);
	}
		
	public void setAlbumPath(String albumPathG) 
	{		
		this.setAlbumPath(albumPathG, "");
	}
	
	public void setAlbumPath(String albumPathG, String firstId)
	{
		this.albumPath = albumPathG;
		// Resetting to -1 forces getAlbumImageCount to query again instead of returning the
		// previous album's count.
		this.count = -1;
		this.count = this.getAlbumImageCount();
		this.currentImage = 0;
		
		if (this.bitmaps != null) 
			for (int i=0;i<bitmaps.length;i++) 
			{
				if (bitmaps[i] != null) bitmaps[i].recycle();
				bitmaps[i] = null;
			}
		
		if (this.bitmapIds != null) 
		{
			for (int i=0;i<bitmapIds.length;i++) bitmapIds[i] = null;
		}
		
		bitmapIds = null;
		bitmaps = null;
		// Both arrays are sized from the count query, and loadIds fills bitmapIds with a second
		// query, so both must see the same set of existing files.
		bitmaps = new Bitmap[this.count];
		bitmapIds = new String[this.count];
		
		// loadIds returns the index of firstId, or 0 when it is not found.
		if (!firstId.equals(""))
			this.currentImage = this.loadIds(firstId);
		else
		{
			this.currentImage = 0;
			this.loadIds();					// load ids for the album
		}
		if ((this.count > 0) && (currentImage < this.count))
		{			
		  // The current and next images are decoded on this thread so they are ready when this
		  // returns; only neighbours behind are deferred to the handler.
		  handler.removeCallbacks(preloader);	
		  preloader = new PreloadImage(currentImage, false);
		  preloader.run();
		  
		  if (currentImage < this.count - 1)
		  {
		    preloader = new PreloadImage(currentImage + 1, false);
		    preloader.run();			  
		  }
		  
		  if (showMode == SHOW_MODE.ONE_PAGE)
		  {
		    if (currentImage > 0)
		    {
		    	preloader = new PreloadImage(currentImage - 1);
		    	handler.postDelayed(preloader, ImageItem3D.DELAYS[0]);
		    }  
		  }
		  else if (showMode == SHOW_MODE.TWO_PAGES)
		  {
              // Posts to the handler run in delay order, 1, 2 and 3 ms, so the pair behind is
              // decoded before the next image.
              if (currentImage > 1)
              {
            	  preloader = new PreloadImage(currentImage - 2);
          		handler.postDelayed(preloader, ImageItem3D.DELAYS[0]);          		  
	          	preloader = new PreloadImage(currentImage - 1);
          		handler.postDelayed(preloader, ImageItem3D.DELAYS[0] + 1);
              }
              
              if (currentImage < this.count - 1)
            	  {
	              	preloader = new PreloadImage(currentImage + 1);
	          		handler.postDelayed(preloader, ImageItem3D.DELAYS[0] + 2);            	  
            	  }
		  }
		}
	}

	private int loadIds()
	{
		return this.loadIds("");
	}
	
	/**
	 * Filters by app.albums.getAlbumPath(), not by the albumPath field, which only has to be
	 * non-empty. The LIKE "/%" and NOT LIKE "/%/%" pair keeps files directly in that folder and
	 * drops those in subfolders. Rows whose file is missing or not a regular file are skipped, as
	 * in getAlbumImageCount.
	 */
	private int loadIds(String firstId) {
		int ret = 0;

		if ((this.albumPath != null) && (!this.albumPath.equals(""))) {
			int added = 0;
			String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
			Cursor cursor = app.getContentResolver()
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						proj, MediaStore.Images.Media.DATA + " LIKE ? AND " + MediaStore.Images.Media.DATA + " NOT LIKE ?",
					    			new String[] { app.albums.getAlbumPath() + "/%", app.albums.getAlbumPath() + "/%/%" }, app.QUERY_SORT_ORDER);
			

			boolean res = cursor.moveToFirst();
			while (res) 
			{
				File image = new File(cursor.getString(1));
				if (image.exists() && image.isFile())
				{
					bitmapIds[added] = cursor.getString(0);
					if (cursor.getString(0).equals(firstId))
						ret = added;
					added++;
				}
				res = cursor.moveToNext();
			}
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Recycling happens now, and decoding happens when the post runs; a caller still holding a
	 * Bitmap from these slots has a recycled one, and getBitmap in the gap decodes the slot
	 * synchronously.
	 */
	public void triggerPreload(int newCurrentImage)
	{
		  if (showMode == SHOW_MODE.ONE_PAGE)
		  {
		    handler.removeCallbacks(preloader);
		  
		    // Example for one page, count 10 and newCurrentImage 5: slots 3 and 6 are reloaded;
		    // the guards keep 5-2 at least 0 and 5+1 at most count-1.
		    if (newCurrentImage > 1)
		    {
		    	if (bitmaps[newCurrentImage-2] != null) { bitmaps[newCurrentImage-2].recycle(); bitmaps[newCurrentImage-2] = null; }
		    	preloader = new PreloadImage(newCurrentImage - 2);
			    handler.postDelayed(preloader, DELAYS[0]);  
		    }
		  
		    if (newCurrentImage < this.count-1)
		    {
		    	if (bitmaps[newCurrentImage+1] != null) { bitmaps[newCurrentImage+1].recycle(); bitmaps[newCurrentImage+1] = null; } 	
		    	preloader = new PreloadImage(newCurrentImage + 1);
			    handler.postDelayed(preloader, DELAYS[0]+1);
		    }
		  } 
		  else if (showMode == SHOW_MODE.TWO_PAGES)
		  {
		    handler.removeCallbacks(preloader);

		    // Example for two pages, count 8 and newCurrentImage 4: slots 0 and 1 are reloaded,
		    // and since 4 < 5, slots 6 and 7 too.
		    if (newCurrentImage > 3)
		    {
		    	if (bitmaps[newCurrentImage-4] != null) { bitmaps[newCurrentImage-4].recycle(); bitmaps[newCurrentImage-4] = null; }		    	
		    	if (bitmaps[newCurrentImage-3] != null) { bitmaps[newCurrentImage-3].recycle(); bitmaps[newCurrentImage-3] = null; }
		    	
		    	preloader = new PreloadImage(newCurrentImage - 4);
			    handler.postDelayed(preloader, DELAYS[0]);		    	
		    	preloader = new PreloadImage(newCurrentImage - 3);
			    handler.postDelayed(preloader, DELAYS[0]+1);		    	
		    }
		  
		    if (newCurrentImage < this.count - 3)
		    {
		    	if (bitmaps[newCurrentImage+2] != null) { bitmaps[newCurrentImage+2].recycle(); bitmaps[newCurrentImage+2] = null; } 	
		    	if (bitmaps[newCurrentImage+3] != null) { bitmaps[newCurrentImage+3].recycle(); bitmaps[newCurrentImage+3] = null; } 	
		    	preloader = new PreloadImage(newCurrentImage + 2);
			    handler.postDelayed(preloader, DELAYS[0]+2);
		    	preloader = new PreloadImage(newCurrentImage + 3);
			    handler.postDelayed(preloader, DELAYS[0]+3);
		    }		  	  
		  }
	}
	
	/**
	 * pos must be non-negative; a pos at or past count returns null, and a failed decode also
	 * leaves null.
	 */
	public Bitmap getBitmap(int pos)
	{
		Bitmap ret = null;

		if (pos < this.count)
		{
			// if the image at position is not yet preloaded, load it now
			// this will happen on first display
			if (bitmaps[pos] == null)
			{
				// Cancels the latest pending preload before decoding here on the caller's thread,
				// so this call blocks until the decode ends.
				handler.removeCallbacks(preloader);
				preloader = new PreloadImage(pos);
				preloader.run();
			}
			ret = bitmaps[pos];
		}
		
		return ret;
	}
	
	public int getCount()
	{
		return this.count;
	}
	
	/**
	 * Counts rows of the same query loadIds uses, keeping only paths that exist as regular files.
	 */
	private int getAlbumImageCount()
	{
		if (this.count == -1)
		{
			this.count = 0;
			
			if ((this.albumPath != null) && (!this.albumPath.equals("")))
			{
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = app.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, 
						MediaStore.Images.Media.DATA + " LIKE ? AND " + MediaStore.Images.Media.DATA + " NOT LIKE ?",					
							new String[] { app.albums.getAlbumPath() + "/%", app.albums.getAlbumPath() + "/%/%" }, app.QUERY_SORT_ORDER);
				
				int cnt = 0;
				boolean res = cursor.moveToFirst();
				while (res) {
					  File image = new File(cursor.getString(0));
					  if (image.exists() && image.isFile())
						  cnt++;
					  
				  res = cursor.moveToNext();
				}				
				cursor.close();
				this.count = cnt;
			}
		}
		
		return this.count;
	}
	
	/**
	 * Any orientation other than the three rotations, flipped ones included, gives 0, so no
	 * rotation is applied.
	 */
	private static int exifToDegrees(int exifOrientation) {
	    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; } 
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; } 
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }            
	    return 0;    
	}	
	
}
