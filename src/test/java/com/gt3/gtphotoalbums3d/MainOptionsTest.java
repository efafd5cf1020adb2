/*
 * Changes settings on the options screen and checks that the app has applied them once
 * MainActivity gets the result. The settings are sort order, slideshow duration and note display,
 * and the sort order is then checked in the grid.
 */
package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.gt3.gtphotoalbums3dpro.R;

import org.junit.Test;

public class MainOptionsTest extends AppTest {

	@Test
	public void aChangedSettingIsInForceWhenTheScreenCloses() throws Exception {
		photo("Trip", "a.jpg");
		photo("Trip", "b.jpg");
		startStore();
		MainActivity main = main();
		shadowOf(main).clickMenuItem(R.id.mnuSettings);
		MainOptions options = next(main, MainOptions.class);
		ListPreference sort = (ListPreference) options.findPreference("sortOrder");
		assertEquals("_display_name ASC", sort.getValue());
		sort.setValue("_display_name DESC");
		((ListPreference) options.findPreference("slideshowDuration")).setValue("10");
		((CheckBoxPreference) options.findPreference("imageviewShowNotes")).setChecked(false);
		// setValue writes to the shared preferences at once; the app's fields are only checked
		// after the result reaches the main screen.
		assertEquals("_display_name DESC", app.prefs.getString("sortOrder", ""));
		options.finish();
		// lastStarted holds the settings intent that next() started.
		shadowOf(main).receiveResult(lastStarted, 0, null);
		assertEquals("_display_name DESC", app.QUERY_SORT_ORDER);
		assertEquals(10, app.SLIDESHOW_DURATION);
		assertEquals(false, app.IMAGEVIEW_SHOW_NOTES);
		AlbumViewListActivity grid = openGrid(main, 0);
		ImageViewListAdapter cells = (ImageViewListAdapter) ((android.widget.GridView) grid.findViewById(R.id.grdImages)).getAdapter();
		// Descending name order puts b.jpg in the grid's first cell.
		assertEquals("b.jpg", app.albums.images.getImageNameById(cells.getImageId(0)));
	}
}
