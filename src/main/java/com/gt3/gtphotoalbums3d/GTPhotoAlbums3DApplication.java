package com.gt3.gtphotoalbums3d;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Application-wide state shared by the screens: preferences, resources, the album holder and the
 * settings the screens read as fields.
 */
public class GTPhotoAlbums3DApplication extends Application {
	public SharedPreferences prefs;
	public Resources res;
	public AlbumItem albums;

	public String QUERY_SORT_ORDER = ImageItem.SORT_ORDER;
	public String DEFAULT_ALBUMS_PATH = "";

	// Each tooltip is shown until its screen writes false under its key.
	public boolean TOOLTIPS_LISTVIEW_INFO = true;
	public boolean TOOLTIPS_LISTVIEW_LOADTIME = true;
	public boolean TOOLTIPS_3DVIEW_SWIPE = true;
	public boolean TOOLTIPS_IMAGEVIEW_SWIPE = true;

	// Seconds between slides; the animation is 0 fade/fade, 1 slide/slide, 2 slide/fade, 3 fade/slide.
	public int SLIDESHOW_DURATION = 5;
	public int SLIDESHOW_ANIMATION = 0;
	public boolean IMAGEVIEW_SHOW_NOTES = true;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		res = getResources();
		DEFAULT_ALBUMS_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		TOOLTIPS_LISTVIEW_INFO = prefs.getBoolean("tooltipListViewInfo", true);
		TOOLTIPS_LISTVIEW_LOADTIME = prefs.getBoolean("tooltipListViewLoadtime", true);
		TOOLTIPS_3DVIEW_SWIPE = prefs.getBoolean("tooltip3DViewSwipe", true);
		TOOLTIPS_IMAGEVIEW_SWIPE = prefs.getBoolean("tooltipImageViewSwipe", true);
		setSortOrder();
		albums = AlbumItem.getInstance(this);
	}

	/**
	 * Reads the settings that the settings screen may have changed.
	 */
	public void setSortOrder() {
		QUERY_SORT_ORDER = prefs.getString("sortOrder", ImageItem.SORT_ORDER);
		SLIDESHOW_DURATION = Integer.parseInt(prefs.getString("slideshowDuration", "5"));
		SLIDESHOW_ANIMATION = Integer.parseInt(prefs.getString("slideshowAnimation", "0"));
		IMAGEVIEW_SHOW_NOTES = prefs.getBoolean("imageviewShowNotes", true);
	}
}
