/*
 * Static helpers shared by the app's screens: they choose a bitmap decode sample size within the
 * canvas limit, convert dp to pixels, apply stored boolean preferences to window flags and the
 * action bar, show info dialogs, format byte counts, copy files and offer a store listing from a
 * dialog. The preference helpers read globalData.prefs from the application object, so they need
 * the application context to be GTPhotoAlbums3DApplication. No state is kept between calls, and
 * each helper stands alone.
 */
package com.gt3.gtphotoalbums3d;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.gt3.gtphotoalbums3dpro.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class Tools {

	/**
	 * Options must already hold the source dimensions (outWidth, outHeight), as left by a
	 * bounds-only decode. For a 4000x3000 image requested at 1000x1000 the ratios are 4.0 and 3.0,
	 * so 4 is returned. Rounding means that 1500x1000 at 1000x1000 gives 2, while a ratio of 1.4
	 * gives 1, so the decoded bitmap can end up somewhat smaller or larger than requested.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Fixed limit used on platforms before Ice Cream Sandwich, where the canvas is not
		// queried.
		int MAX_HEIGHT = 2048; 
		int MAX_WIDTH = 2048;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Ask the canvas for the largest bitmap it can draw
			Canvas c = new Canvas();
			MAX_HEIGHT = c.getMaximumBitmapHeight();
			MAX_WIDTH = c.getMaximumBitmapWidth();
		} 
		Log.w("tools","maxH: "+Integer.toString(MAX_HEIGHT)+" maxW: "+Integer.toString(MAX_WIDTH)+" reqHeight:"+Integer.toString(reqHeight)+" reqW: "+Integer.toString(reqWidth));
		if (MAX_HEIGHT >= reqHeight && MAX_WIDTH >= reqWidth) {
	        // Calculate ratios of height and width to requested height and width
			double widthSample = (double) width / (double) reqWidth;
			double heightSample = (double) height / (double) reqHeight;
			// Use the larger ratio, rounded, as inSampleSize value
			int sample = (int) Math.round(Math.max(widthSample, heightSample));
			if ( sample > 1 ) inSampleSize = sample;
		} else {
			// Requested size exceeds the canvas limit: sample against the maximum bitmap size
			double widthSample = (double) width / (double) MAX_WIDTH;
			double heightSample = (double) height / (double) MAX_HEIGHT;
			// Here the larger ratio is rounded up, so both sides fit. With a 2048 limit, 4000x3000
			// gives 1.95 and 1.46, rounded up to 2.
			int sample = (int) Math.ceil(Math.max(widthSample, heightSample));
			if ( sample > 1 ) inSampleSize = sample;
		}
		//no matter what make sure inSampleSize is at least 1
		if (inSampleSize < 1) inSampleSize = 1;
	    return inSampleSize;
	}
	
	public static int dipToPixels(float size,Context ctx) {
		 // Convert the dps to pixels
		 final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		 // applyDimension multiplies by the display density and the int cast truncates, so 10 dp
		 // at density 1.5 gives 15 px and 1.5 dp gives 2 px (2.25 truncated).
		 final int adjustedPixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, dm);
		 return adjustedPixelSize;
	}
	
	/**
	 * Screen stays allowed to sleep when the preference has never been stored.
	 */
	public static void keepScreenOn(Context ctx,Window myWindow, String prefName) {
		keepScreenOn(ctx,myWindow,prefName,false);
	}
	
	public static void keepScreenOn(Context ctx,Window myWindow, String prefName,boolean defaultValue) {
		// The application context must be GTPhotoAlbums3DApplication or the cast throws. defaultValue
		// is used only when the preference has never been stored.
		GTPhotoAlbums3DApplication globalData = ( GTPhotoAlbums3DApplication) ctx.getApplicationContext();
		boolean keepIt = globalData.prefs.getBoolean(prefName, defaultValue);
		if (keepIt) {
			myWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			myWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	public static void showFullScreen(Context ctx,Window myWindow, String prefName) {
		showFullScreen(ctx,myWindow,prefName,false);
	}
	
	/**
	 * Same preference lookup as keepScreenOn, toggling the window's fullscreen flag instead; the
	 * shorter overload defaults it to off.
	 */
	public static void showFullScreen(Context ctx,Window myWindow, String prefName,boolean defaultValue) {
		GTPhotoAlbums3DApplication globalData = ( GTPhotoAlbums3DApplication) ctx.getApplicationContext();
		boolean keepIt = globalData.prefs.getBoolean(prefName, defaultValue);
		if (keepIt) {
			myWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			myWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Unlike the window helpers, the action bar defaults to shown when the preference has never
	 * been stored.
	 */
	public static void showActionBar(Context ctx,ActionBar actionBar, String prefName) {
		showActionBar(ctx,actionBar,prefName,true);
	}
	
	public static void showActionBar(Context ctx,ActionBar actionBar, String prefName,boolean defaultValue) {
		GTPhotoAlbums3DApplication globalData = ( GTPhotoAlbums3DApplication) ctx.getApplicationContext();
		boolean keepIt = globalData.prefs.getBoolean(prefName, defaultValue);
		if (!keepIt) {
			actionBar.hide();
		} else {
			actionBar.show();
		}
	}
	
	/**
	 * The layout's root must be a LinearLayout or the cast throws; it is inflated without a parent
	 * and set as the dialog's view. The single neutral button only dismisses.
	 */
	public static void showTooltip(Context context,int resource ) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout llContent = (LinearLayout) inflater.inflate(resource, null);
		AlertDialog msg = new AlertDialog.Builder(context).create();
		msg.setTitle( context.getString(R.string.tooltipsTitle));
		msg.setView(llContent);
		msg.setIcon(android.R.drawable.ic_dialog_info);
		msg.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		msg.show();
	}

	/**
	 * title and icon are resource ids, while message is literal text.
	 */
	public static void alert(Context context,int title,String message,int icon) {
		AlertDialog msg = new AlertDialog.Builder(context).create();
		msg.setTitle(title);
		msg.setMessage(message);
		msg.setIcon(icon);
		msg.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		msg.show();
	}

	/**
	 * Values above 1,000,000 bytes are shown in binary megabytes rounded to two places, others as
	 * whole kilobytes truncated: 1,500,000 gives 1.43 MB and 999,999 gives 976 KB. A null argument
	 * throws on unboxing.
	 */
	public static String bytesToHuman(Long bytes) {
		String ret;
		if (bytes > 1000000L) {
			float d = bytes / 1048576f;
			// new BigDecimal(float) keeps the float's exact binary value, so setScale does the
			// rounding to two decimals.
			BigDecimal bd = new BigDecimal(d).setScale(2,RoundingMode.HALF_EVEN );
			ret = bd.toString()+" MB";
		} else {
			ret = Integer.toString((int) (bytes/1024))+" KB";
		}
		return ret;
	}

	/**
	 * Overwrites outFile, copying in 256 KB chunks; try-with-resources closes both streams. Any
	 * exception, including a source or destination that cannot be opened, yields false, and a
	 * failure midway can leave the output partly written.
	 */
	public static boolean copyFile(String inFile,String outFile) {
		try(InputStream in = new FileInputStream(inFile);
		   OutputStream out = new FileOutputStream(outFile)){

		   byte[] buf = new byte[1024*256];
		   int len;
		   while ((len = in.read(buf)) != -1){
		     out.write(buf, 0, len);
		   }
		   return true;
	    }
	    catch(Exception e){
			return false;
	    }
	}

	/**
	 * ctx is final because the Yes handler captures it to start the store activity. The message
	 * comes from globalData's resources as two strings joined by a newline, and No only cancels
	 * the dialog.
	 */
	public static void onlyInPro(final Context ctx,GTPhotoAlbums3DApplication globalData) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setTitle(R.string.gen_onlypro_title);
		String content = globalData.getResources().getString(R.string.gen_onlypro_albumthumb);
		content += "\n";
		content += globalData.getResources().getString(R.string.gen_onlypro_content2);
		alert.setMessage(content);
		alert.setIcon(android.R.drawable.ic_dialog_info);
		alert.setNegativeButton(R.string.buttonNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Open the store page, falling back to the web page when no store app is present
				try {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.gt3.gtphotoalbums3dpro")));
				} catch (ActivityNotFoundException anfe) {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.gt3.gtphotoalbums3dpro")));
				}
				dialog.dismiss();
			}
		});
		alert.show();
	}

}
