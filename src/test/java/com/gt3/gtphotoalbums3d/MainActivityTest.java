package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gt3.gtphotoalbums3dpro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class MainActivityTest extends AppTest {

	/**
	 * The adapter builds a fresh cell, and the label is the second child of its RelativeLayout.
	 */
	private String label(GridView g, int pos) {
		return ((TextView) ((RelativeLayout) g.getAdapter().getView(pos, null, g)).getChildAt(1)).getText().toString();
	}

	@Test
	public void listsTheAlbumsWithTheirCounts() throws Exception {
		photo("Holiday", "a.jpg");
		photo("Holiday", "b.jpg");
		photo("Holiday/sub", "c.jpg");
		photo("Family", "d.png");
		startStore();
		GridView g = (GridView) main().findViewById(R.id.grdAlbums);
		// Holiday/sub becomes its own album named sub, and Holiday counts only its own two photos.
		assertEquals(3, g.getAdapter().getCount());
		assertEquals("Family (1)", label(g, 0));
		assertEquals("Holiday (2)", label(g, 1));
		assertEquals("sub (1)", label(g, 2));
	}

	@Test
	public void createsANewAlbumOnceByName() throws Exception {
		photo("Holiday", "a.jpg");
		startStore();
		MainActivity a = main();
		// The same name entered twice: the first time creates Trip with a placeholder.png counted
		// as one photo; the second is refused with message ma3.
		for (int i = 0; i < 2; i++) {
			shadowOf(a).clickMenuItem(R.id.mnuNewAlbum);
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(d).getView()).setText("Trip");
			click(d, YES);
		}
		GridView g = (GridView) a.findViewById(R.id.grdAlbums);
		assertEquals(2, g.getAdapter().getCount());
		assertEquals("Trip (1)", label(g, 1));
		assertTrue(new File(app.DEFAULT_ALBUMS_PATH, "Trip/placeholder.png").isFile());
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.ma3), shadowOf(refused).getMessage().toString());
		assertFalse(app.albums.add("Trip"));
	}
}
