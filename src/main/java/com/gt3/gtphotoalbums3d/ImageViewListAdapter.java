/*
 * Turns a list of MediaStore image ids into grid cells of CELL_SIZE with a thumbnail and, in
 * selection mode, a checkbox. Callers fill it with add(). getView shows a thumbnail from a
 * memory-bounded LruCache keyed by position, or starts a BitmapWorkerTask that fetches and rotates
 * it off the UI thread, caches it and sets it only if the view still shows that position. Checkbox
 * state lives in checkList, so it survives view recycling, and getSelectedItems turns checked
 * positions into image names.
 */
package com.gt3.gtphotoalbums3d;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.gt3.gtphotoalbums3dpro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageViewListAdapter extends BaseAdapter 
{
	/**
	 * imageIds, checkList and orientations are parallel lists indexed by position; add() appends
	 * to all three so they stay equal in length.
	 */
	private ArrayList<String> imageIds = new ArrayList<String>();
	public ArrayList<Boolean> checkList = new ArrayList<Boolean>();
	public ArrayList<Integer> orientations = new ArrayList<Integer>();
	/**
	 * Keyed by list position, not by image id, so entries stay tied to positions.
	 */
	private LruCache<Integer, Bitmap> thumbs;
	
	private int CELL_SIZE = 0;
	private boolean selectionMode = false;
	private Context ctx = null;
	
	private GTPhotoAlbums3DApplication app;

	public ImageViewListAdapter(Context context, int cellSize)
	{
		super();
		this.app = (GTPhotoAlbums3DApplication) context.getApplicationContext();
		CELL_SIZE = cellSize;
		this.ctx  = context;

		final int memClass = ((ActivityManager)context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // One eighth of the memory class in bytes: a 64 MB class gives 1024*1024*64/8 = 8,388,608
        // bytes.
        final int cacheSize = 1024 * 1024 * memClass / 8;	
        thumbs = new LruCache<Integer, Bitmap>(cacheSize)
        {
			  @Override
	          protected int sizeOf(Integer key, Bitmap bitmap) {
	              // The cache size will be measured in bytes rather than number
	              // of items.
	              return bitmap.getRowBytes() * bitmap.getHeight();
	          }        	
        };
	}

	public Boolean getCheck(int position)
	{
		return this.checkList.get(position); 
	}
	
	public String getImageId(int position)
	{
		return this.imageIds.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void add(String imageId)
	{
		this.add(imageId, 0);
	}
	
	public void add(String imageId, int orientation)
	{
		this.imageIds.add(imageId);
		this.checkList.add(false);
		this.orientations.add(orientation);
	}
	
	public void enableSelectionMode()
	{
		this.selectionMode = true;
	}
	
	public void disableSelectionMode()
	{
		this.selectionMode = false;
	}
	
	public boolean getSelectionMode() { return this.selectionMode; }
	
	@Override
	public int getCount() {
		return this.imageIds.size();
	}

	/**
	 * Returns names in position order, resolved through app.albums.images; with nothing checked it
	 * returns an empty array.
	 */
	public String[] getSelectedItems()
	{
		ArrayList<Integer> selected = new ArrayList<Integer>();
		for (int i=0;i<this.checkList.size();i++)
			if (this.checkList.get(i))
				selected.add(i);
		
		String[] ret = new String[selected.size()];
		for (int i=0;i<selected.size();i++)
			ret[i] = this.app.albums.images.getImageNameById(this.getImageId(selected.get(i)));
		
		return ret;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AbsListView.LayoutParams cellParams = new AbsListView.LayoutParams(CELL_SIZE, CELL_SIZE);
		
		if (convertView == null) { 
		    LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.album_view_list_item, parent, false); 
			if (CELL_SIZE > 0)
				convertView.setLayoutParams(cellParams);			
		 }
		
		Bitmap bitmap = thumbs.get(position);
		
		ImageView imgView = (ImageView) convertView.findViewById(R.id.imgView); 
		// The tag carries the position this view now shows; BitmapWorkerTask reads it when built
		// and compares it when done.
		imgView.setTag(position);

		// thumbnail not cached yet, load it in the background
		if (bitmap == null)
		{
			try
			{
				BitmapWorkerTask task = new BitmapWorkerTask(imgView);
				// A new task starts on each getView for an uncached position, so fast scrolling
				// can start several for the same position.
				task.execute(imageIds.get(position), Integer.toString(position));
			}
			catch (Exception e)
			{
			}
		}				

		
		// A null bitmap clears the thumbnail a recycled view still showed until the task finishes.
		imgView.setImageBitmap(bitmap);
		
		CheckBox cbBox = (CheckBox) convertView.findViewById(R.id.cbBox);		
		if (this.selectionMode)
		{
			// Selection mode adds 34 dip, converted to pixels, below the cell for the checkbox.
			cellParams.height = CELL_SIZE + Tools.dipToPixels(34, ctx);			
			cbBox.setVisibility(View.VISIBLE);
		}
		else
		{
			cellParams.height = CELL_SIZE;
			cbBox.setVisibility(View.GONE);			
		}
		
		// The box is driven from checkList, not from its own state, because recycled views carry
		// the check of another position.
		cbBox.setChecked(getCheck(position));
		cbBox.setOnClickListener(null);

		final int pos = position;
		
		cbBox.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) 
			{ 
				CheckBox cb = (CheckBox) v ; 
				// Toggles from checkList rather than the box, since clicking has already flipped
				// the box; setChecked then forces it to match the stored value.
				Boolean checked = !checkList.get(pos);
				cb.setChecked(checked);
				checkList.set(pos, checked);
			}	      
		});
		
		// Applied on every call so the cell height follows the current selection mode.
		convertView.setLayoutParams(cellParams);
		
		return convertView;
	}
	
	
	class BitmapWorkerTask extends AsyncTask<String, Void, Integer> {        	
	    private final WeakReference<ImageView> imageViewReference;
	    private final int tag;

	    public BitmapWorkerTask(ImageView imageView) {             
	        imageViewReference = new WeakReference<ImageView>(imageView);             
	        // Reads the position set on the view just before this task was created.
	        tag = (Integer) imageView.getTag();
	    }

	    @Override
	    protected Integer doInBackground(String... params) {
	    	
	        Bitmap b = app.albums.images.getThumbnailBitmap(app.getBaseContext(), params[0]);
	        
	        int position = Integer.parseInt(params[1]);
	        
	        // When b is null and a rotation is set, getWidth throws inside this try and is
	        // swallowed, so null is never cached.
	        try
	        {
	        	int rotation = orientations.get(position);
	        	if (rotation != 0)
	        	{
	        		Matrix matrix = new Matrix();
	        	    matrix.postRotate(rotation);
	        	    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
	        	}
	    	}
	    	catch(Exception e)
	    	{
	    	}
	        
	        if (b != null) thumbs.put(position, b);
	        
	        // The position is passed to onPostExecute, which looks the thumbnail up in the cache
	        // instead of receiving the bitmap.
	        return position;
	    }

	    @Override
	    protected void onPostExecute(Integer position) {
	        if (imageViewReference != null) {
	            ImageView imageView = imageViewReference.get();
	            if (imageView != null) {
	                // only set the image if the view was not recycled for another position
	                if (thumbs.get(position) != null) {
	                    // A recycled view now carries another position's tag, so a late result is
	                    // dropped instead of showing the wrong image.
	                    if (tag == (Integer) imageView.getTag())
	                    	imageView.setImageBitmap(thumbs.get(position));
	                }
	            }
	        }
	    }
	}
}
