/*
 * Shows the albums in a grid and routes between the album screens through app.albums, the holder
 * that the screens share. A tap selects the album in that holder and then opens the list screen,
 * passing the raw screen point that onTouch saved for the same touch. Every child screen is
 * started for a result. onActivityResult acts on the returned result code whatever the request
 * code was, so the list and book screens can ask this screen to open the other view, reopen one,
 * or reload after a delete or rename.
 */
package com.gt3.gtphotoalbums3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gt3.gtphotoalbums3dpro.R;

/**
 * The albums screen, the launcher: lists the albums and opens the album screens, reacting to the
 * result codes they return.
 */
public class MainActivity extends SherlockActivity implements View.OnTouchListener {

	private GridView grdAlbums;
	private GTPhotoAlbums3DApplication app;
	private Context ctx;
	private AlbumItemAdapter adapter;

	/**
	 * Raw screen coordinates of the latest touch on the grid, 0 until the first touch;
	 * openAlbumList sends them as the "touchX" and "touchY" extras.
	 */
	private float touchX = 0.0f;
	private float touchY = 0.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		this.ctx = this;
		this.app = (GTPhotoAlbums3DApplication) this.getApplication();
		this.grdAlbums = (GridView) this.findViewById(R.id.grdAlbums);
		// The touch listener sees the press before the grid turns it into an item click, so the
		// coordinates are current when openAlbumList reads them.
		this.grdAlbums.setOnTouchListener(this);
		this.grdAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				// The selection has to be stored before the list screen starts, since the intent
				// carries no album, only the touch point.
				app.albums.selectAlbum(adapter.getPath(position));
				openAlbumList();
			}
		});

		this.loadAlbums();
	}

	private void loadAlbums() {
		// Builds a new adapter from a freshly read album list on each call; this is how additions,
		// deletions, renames and a new sort order become visible.
		this.adapter = new AlbumItemAdapter(this.ctx, this.app.albums.getAlbumList(this.ctx), R.layout.albums_item, null, null);
		this.grdAlbums.setAdapter(this.adapter);
	}

	private void openAlbumList() {
		final Intent albumView = new Intent(this.ctx, AlbumViewListActivity.class);
		albumView.putExtra("touchX", this.touchX);
		albumView.putExtra("touchY", this.touchY);
		this.startActivityForResult(albumView, 10);
	}

	private void openAlbum3D(final String selectedImage) {
		final Intent albumView = new Intent(this.ctx, AlbumView3DActivity.class);
		albumView.putExtra("albumPath", this.app.albums.getAlbumPath());
		if (selectedImage != null) {
			// A page index in text form, as case 150 builds it; with null no extra is set at all.
			albumView.putExtra("selectedImage", selectedImage);
		}
		this.startActivityForResult(albumView, 20);
	}

	public boolean onTouch(final View v, final MotionEvent event) {
		this.touchX = event.getRawX();
		this.touchY = event.getRawY();

		// Returning false leaves the event unconsumed, so the grid still scrolls and fires item
		// clicks.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.mnuNewAlbum) {
			final EditText txtInput = new EditText(this.ctx);

			new AlertDialog.Builder(this.ctx)
			.setTitle(R.string.ma1)
			.setMessage(R.string.ma2)
			.setView(txtInput)
			.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					// add returns false when the album could not be made; an alert then shows and
					// the grid is left as it was.
					if (!app.albums.add(txtInput.getText().toString())) {
						Tools.alert(ctx, R.string.ma1, app.res.getString(R.string.ma3), android.R.drawable.ic_dialog_alert);
					} else {
						loadAlbums();
					}
				}
			}).setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					dialog.cancel();
				}
			}).show();

			return true;
		} else if (item.getItemId() == R.id.mnuSettings) {
			this.startActivityForResult(new Intent(this, MainOptions.class), 40);

			return true;
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the settings request rereads the settings and reloads, since the sort order may
		// have changed; the result-code switch below still runs afterwards.
		if (requestCode == 40) {
			this.app.setSortOrder();
			this.loadAlbums();
		}

		// Codes not listed here, such as the plain cancel of a back press, do nothing.
		switch (resultCode) {
			case 110:
				// Show the selected album as a 3D book
				this.openAlbum3D(null);
				break;
			case 120:
				// Show the selected album as a grid
				this.app.albums.selectAlbum(this.app.albums.getAlbumPath());
				this.openAlbumList();
				break;
			case 130:
			case 140:
				// An album was deleted or renamed
				this.loadAlbums();
				break;
			case 150:
				// Open the 3D book on the album's last photo
				this.openAlbum3D(Integer.toString(this.app.albums.images3D.getCount() - 1));
				break;
		}
	}
}
