/*
 * Backs a list or grid of albums from the maps that AlbumItem.getAlbumList builds. The constructor
 * decodes every thumbnail up front into an array, rotating it by the stored orientation, and keeps
 * the name, path and label for each position. getView then only binds the stored label and bitmap
 * to a recycled or freshly inflated item view.
 */
package com.gt3.gtphotoalbums3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gt3.gtphotoalbums3dpro.R;

import java.util.HashMap;
import java.util.List;

public class AlbumItemAdapter extends BaseAdapter {
	/**
	 * A sample size of 2 halves width and height, a quarter of the pixels, stored in RGB_565 at
	 * two bytes per pixel.
	 */
	private static final int SAMPLE_SIZE = 2;

	private Bitmap thumbs[];
	private String names[];
	private String paths[];
	private String fullNames[];
	private GTPhotoAlbums3DApplication app;
	private int count;

	public AlbumItemAdapter(Context context,
			List<HashMap<String, String>> items, int resource, String[] from,
			int[] to) {
		super();
		this.app = (GTPhotoAlbums3DApplication) context.getApplicationContext();
		this.count = items.size();

		thumbs = new Bitmap[items.size()];
		names = new String[items.size()];
		paths = new String[items.size()];
		fullNames = new String[items.size()];

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = SAMPLE_SIZE;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		for (int i = 0; i < items.size(); i++) {
			String thumbPath = items.get(i).get("randomImageThumbPath");

			// A null thumbnail path leaves this position's bitmap and texts null, but count still
			// includes it.
			if (thumbPath != null) {
				thumbs[i] = BitmapFactory.decodeFile(thumbPath, options);

				// A missing or non-numeric rotation makes parseInt throw, which is caught and
				// keeps the unrotated bitmap. A non-zero value decodes the file again and rotates
				// it, so 90 turns a 160 by 120 bitmap into 120 by 160.
				try {
					int rotationInDegrees = Integer.parseInt(items.get(i).get(
							"rotation"));

					if (rotationInDegrees != 0) {
						Bitmap newBitmap = BitmapFactory.decodeFile(thumbPath,
								options);

						Matrix matrix = new Matrix();

						matrix.postRotate(rotationInDegrees);
						Bitmap rotatedBitmap = Bitmap.createBitmap(newBitmap,
								0, 0, newBitmap.getWidth(),
								newBitmap.getHeight(), matrix, true);

						thumbs[i] = rotatedBitmap;
					}
				} catch (Exception ex) {

				}

				names[i] = items.get(i).get("name");
				paths[i] = items.get(i).get("albumPath");
				fullNames[i] = items.get(i).get("fullName");
			}
		}
	}

	/**
	 * Give the album name and folder path stored for a position; getItem returns null and
	 * getItemId 0, so these carry the per-position album data.
	 */
	public String getName(int position) {
		return names[position];
	}

	public String getPath(int position) {
		return paths[position];
	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates albums_item only when no view is recycled; the casts expect a RelativeLayout root
	 * whose first child is the ImageView and second the TextView, so reordering that layout breaks
	 * them.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater li;
			li = (LayoutInflater) app
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.albums_item, parent, false);
		}

		ImageView img = (ImageView) ((RelativeLayout) convertView)
				.getChildAt(0);

		TextView text = (TextView) ((RelativeLayout) convertView).getChildAt(1);

		text.setText(fullNames[position]);
		img.setImageBitmap(thumbs[position]);
		return convertView;
	}

	/**
	 * Maps the EXIF codes for 90, 180 and 270 degree rotation to degrees; any other code, flips
	 * included, gives 0.
	 */
	private static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}
}
