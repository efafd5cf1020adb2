/*
 * Shows one album's images as a page-curl book. onCreate reads the album path and starting image
 * from the intent extras, then init picks one- or two-page mode from the "3dviewMode" preference
 * and the screen size. It writes that mode and the page size into the shared app.albums.images3D
 * state, selects the album and posts a preload of the starting image. setOptions then connects the
 * PageProvider, the size observer and a double-tap handler to the CurlView. Menu actions and a
 * return from the options screen set result codes (110, 120, 130, 140, 150) for the calling
 * screen.
 */
package com.gt3.gtphotoalbums3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TableLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gt3.gtphotoalbums3dpro.R;

import java.io.File;

public class AlbumView3DActivity extends SherlockActivity {

	private PageProvider curlProvider;
	private GTPhotoAlbums3DApplication app;
	private Context ctx;
	private int imageIndex = 0;
	/**
	 * The empty default means that, with no extras at all, the check in onCreate finishes the
	 * activity.
	 */
	private String albumPath = "";
	private CurlView mCurlView;
	private Handler h = new Handler();
	// View mode
	private int scrw = 0;
	private int scrh = 0;
	// Double click
	private long lastTrueClick = 0;
	/**
	 * The window is measured from the previous touch event of any kind, because lastTrueClick is
	 * reset on every event the listener sees.
	 */
	private static final int MILLIS_DOUBLE_CLICK = 100;

	/**
	 * Activity init
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ActionBar
		this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		// Set keep screen awake if needed
		Tools.keepScreenOn(this, this.getWindow(), "3dviewKeepScreenOn");
		// Fullscreen(optional)
		Tools.showFullScreen(this,this.getWindow(),"3dviewShowFullscreen");
		// Show or hide the action bar
		Tools.showActionBar(this,this.getSupportActionBar(), "3dviewShowActionbar");
		// Set the content view
		this.setContentView(R.layout.album_view_3d);

		// Read the extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.albumPath = extras.getString("albumPath");
			try {
				// The index arrives as text; a value that does not parse falls back to the first
				// image through the catch below.
				String setIndex = extras.getString("selectedImage");
				if (setIndex != null) {
					this.imageIndex = Integer.parseInt(setIndex);
				}
			} catch (Exception e) {
				this.imageIndex = 0;
			}
		}

		if (this.albumPath.equals("")) {
			// Android failed somehow.
			this.finish();
		} else {
			// Any exception during setup closes the activity instead of leaving a half-built view.
			try {
				this.init();
				this.setOptions();
				this.setActions();
			} catch (Exception e) {
				this.finish();
			}
		}
	}

	
	/**
	 * Init method
	 */
	private void init() {
		this.app = (GTPhotoAlbums3DApplication) this.getApplication();
		this.ctx = this;
		
		// Show tooltip info for this screen if needed
		if (this.app.TOOLTIPS_3DVIEW_SWIPE) {
			Tools.showTooltip(this.ctx, R.layout.view_3d_tooltip);
			this.app.TOOLTIPS_3DVIEW_SWIPE = false;
			SharedPreferences.Editor se = this.app.prefs.edit();
			se.putBoolean("tooltip3DViewSwipe", false).commit();
		}
		// Set last true click time
		this.lastTrueClick = System.currentTimeMillis();
		// Set the curl view
		this.mCurlView = (CurlView) findViewById(R.id.curlView);
		// Check the screen orientation and get it to the app
		int viewmode = Integer.parseInt(this.app.prefs.getString("3dviewMode", "0"));
		// Mode 0 picks two pages only when the screen is wider than tall, 1 forces one page and 2
		// forces two; an unknown value keeps one page. Example: 1280x800 in mode 0 gives pgnum 2
		// and scrw 640. The division is integer before Math.round, so a width of 1281 also gives
		// 640.
		int pgnum = 1;
		this.scrw = this.app.res.getDisplayMetrics().widthPixels;
		this.scrh = this.app.res.getDisplayMetrics().heightPixels;
		switch (viewmode) {
			case 0 :
				pgnum = (this.scrw > this.scrh) ? 2 : 1;
				this.scrw = (pgnum == 1) ? this.scrw : Math.round(this.scrw / 2);
				break;
			case 1 :
				pgnum = 1;
				break;
			case 2 :
				pgnum = 2;
				this.scrw = Math.round(this.scrw / 2);
				break;
			default :
				break;
		}
		if (pgnum == 1) {
			this.mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
			this.app.albums.images3D.showMode = ImageItem3D.SHOW_MODE.ONE_PAGE;
		} else if (pgnum == 2) {
			this.mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
			this.app.albums.images3D.showMode = ImageItem3D.SHOW_MODE.TWO_PAGES;
		}
		// Set values
		this.app.albums.images3D.screenW	= this.scrw;
		this.app.albums.images3D.screenH	= this.scrh;
		// Get current album
		this.app.albums.selectAlbum(this.albumPath, true);
		// Posted rather than run directly, so it executes after onCreate returns; the runnable
		// reads imageIndex at that point, after the rotation restore below has had its chance to
		// change it.
		this.h.post(new firstImageLoad());
		
		// Go image preloading
		this.curlProvider = new PageProvider(this.ctx);
		// Global screen options setup
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (this.app.prefs.getBoolean("3dviewShowFullscreen", false)) {
				this.mCurlView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}

		// Rotation fix
		if (getLastNonConfigurationInstance() != null) {
			this.imageIndex = (Integer) getLastNonConfigurationInstance();
		}
	}
	
	
	/**
	 * Set the options
	 */
	private void setOptions() {
		
		setSupportProgressBarIndeterminateVisibility(true);
		
		// The actionbar
		this.getSupportActionBar().setTitle(this.app.albums.getAlbumName());

		// Page curl options
		this.mCurlView.setAllowLastPageCurl(true);
		this.mCurlView.setPageProvider(this.curlProvider);
		this.mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		// Opens the book at the image chosen by the caller or restored after rotation.
		this.mCurlView.setCurrentIndex(imageIndex);
		this.mCurlView.setMargins(0f, 0f, 0f, 0f);

		mCurlView.setOnTouchListener(new View.OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				// The curl view sees each event first; only events it does not consume are checked
				// as a possible double tap.
				boolean ret = ((CurlView)v).onTouch(v, event);
				if (!ret) {
					long timeDif = System.currentTimeMillis() - lastTrueClick;
					if (timeDif<MILLIS_DOUBLE_CLICK) {
						// Double click
						int xpos = Math.round(event.getX());
						int index = mCurlView.getCurrentIndex();
						// In two-page mode the current index is the right-hand page, so a tap left
						// of the page width opens the one before it. Example: index 5, scrw 640,
						// tap at x=200 gives index 4.
						if (app.albums.images3D.showMode==ImageItem3D.SHOW_MODE.TWO_PAGES && scrw>0) {
							if (xpos < scrw) {
								index = index - 1;
							}
						}
						// An index past the last page becomes -1, so nothing opens; a negative
						// index from the left-page step is also skipped.
						index = index > (curlProvider.getPageCount() - 1) ? -1 : index;
						if (index>=0) {
							Intent imageview = new Intent(ctx, ImageViewActivity.class);
							imageview.setAction(android.content.Intent.ACTION_VIEW);
							// The image is handed to ImageViewActivity as a file URI built from
							// the album's file name for that index.
							Uri fileUri = Uri.fromFile(new File(app.albums.images3D.getImageName(index)));
							imageview.setData(fileUri);
							startActivity(imageview);						
						}
					}
				}
				// Updated on every event, consumed or not, so the double-tap interval always
				// counts from the latest touch.
				lastTrueClick = System.currentTimeMillis();
				return ret;
			}
		});
		
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	
	/**
	 * Set the listeners
	 */
	private void setActions() {
		
	}
	

	/**
	 * OnPause method
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Forwarded so the curl view's own pause and resume handling follows the activity
		// lifecycle.
		this.mCurlView.onPause();
	}

	
	/**
	 * OnResume method
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.mCurlView.onResume();
	}

	
	/**
	 * onRetain method
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The boxed page index returned here is read back as an Integer in init after a
		// configuration change.
		return this.mCurlView.getCurrentIndex();
	}

	
	/**
	 * Interface observer for getting the orientation
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		/**
		 * Re-runs the mode choice with the view's real size. In two-page mode each page gets the
		 * ceiling of half the width, so w=1281 gives 641. Texture option "3" uses zero margins and
		 * any other value uses small page margins.
		 */
		public void onSizeChanged(int w, int h) {
			// Update the view mode
			int pgnum = 1;
			int viewmode = Integer.parseInt(app.prefs.getString("3dviewMode", "0"));
			switch (viewmode) {
				case 0 :
					pgnum = (w > h) ? 2 : 1;
					break;
				case 1 :
					pgnum = 1;
					break;
				case 2 :
					pgnum = 2;
					break;
				default:
					break;
			}
			if (pgnum == 2) {
				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
				if (app.prefs.getString("3dviewTexture", "1").equals("3")) {
					mCurlView.setMargins(0f, 0f, 0f, 0f);
				} else {
					mCurlView.setMargins(.02f, .03f, .02f, .03f);
				}
				app.albums.images3D.showMode = ImageItem3D.SHOW_MODE.TWO_PAGES;
				int maxW = (int) Math.ceil(w / 2.0);
				app.albums.images3D.screenW = maxW;
				app.albums.images3D.screenH = h;
			} else if (pgnum == 1) {
				mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
				if (app.prefs.getString("3dviewTexture", "1").equals("3")) {
					mCurlView.setMargins(0f, 0f, 0f, 0f);
				} else {
					mCurlView.setMargins(.0f, .02f, .03f, .02f);
				}
				app.albums.images3D.showMode = ImageItem3D.SHOW_MODE.ONE_PAGE;
				app.albums.images3D.screenW = w;
				app.albums.images3D.screenH = h;
			}
		}
	}

	
	/**
	 * Create the Options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
	    inflater.inflate(R.menu.album_view_3d, menu);
		return true;
	}

	
	/**
	 * Action for any menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// Returning false leaves the home button and id 0 to the default menu handling.
		if (item.getItemId() == android.R.id.home || item.getItemId() == 0) {
			// Not handled here
			ret = false;
		} else if (item.getItemId() == R.id.mnuSettings) {
			// Go to options screen
			Intent op = new Intent(this, MainOptions.class);
			// Request code 40 is the one onActivityResult acts on.
			this.startActivityForResult(op, 40);
			ret = true;
		} else if (item.getItemId() == R.id.mnuSwitch) {
			// Change view mode
			this.setResult(120);
			this.finish();
			ret = true;
		} else if (item.getItemId() == R.id.mnuInfo) {
			// Text information about the content
			final AlertDialog infoBuilder = new AlertDialog.Builder(this.ctx).create();
			infoBuilder.setTitle(R.string.lv5); 
			infoBuilder.setIcon(R.drawable.ic_button_info);
			TableLayout view = this.app.albums.getInfo(this.ctx);
			infoBuilder.setView(view);
			infoBuilder.setButton(AlertDialog.BUTTON_POSITIVE, app.res.getString(R.string.lv4), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Rename dialog
					AlertDialog.Builder editBuilder = new AlertDialog.Builder(ctx);
					editBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					editBuilder.setTitle(R.string.lv4);
					editBuilder.setMessage(R.string.lv6);
					
					final EditText txtInput = new EditText(ctx);
					txtInput.setText(app.albums.getAlbumName());
					editBuilder.setView(txtInput);
					
					editBuilder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) { 
							// Check the new name validity
							if (app.albums.rename(txtInput.getText().toString())) {
								// Break and reload list
								setResult(140);
								getSupportActionBar().setTitle(txtInput.getText().toString());
							}
							dialog.dismiss();
						}
					}); 
					editBuilder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) { 
							dialog.cancel(); 
						}
					});
					editBuilder.show();
				}
			});
			infoBuilder.setButton(AlertDialog.BUTTON_NEUTRAL, app.res.getString(R.string.lv3), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Remove album dialog
					AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ctx);
					deleteBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					deleteBuilder.setTitle(app.res.getString(R.string.av9));
					deleteBuilder.setMessage(app.res.getString(R.string.av10) + app.albums.getAlbumName() + app.res.getString(R.string.av11)); 
					deleteBuilder.setPositiveButton(app.res.getString(R.string.buttonYes), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) {
							// Try to delete the album
							if (!app.albums.delete()) {
								// Album did not delete, have to alert
								Tools.alert(ctx, R.string.av9, app.res.getString(R.string.av12), android.R.drawable.ic_dialog_alert);
							} else {
								// Break and reload list
								setResult(130);
								finish();
							}
						}
					});
					deleteBuilder.setNegativeButton(app.res.getString(R.string.buttonNo), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});							
					deleteBuilder.show();
				}
			});
			infoBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, this.app.res.getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			infoBuilder.show();
			ret = true;
		} else if (item.getItemId() == R.id.mnuGotoLast) {
			// Set result and exit
			this.setResult(150);
			this.finish();
			ret = true;
		}

		return ret;
	}
	
	
	/**
	 * Close with a result after returning from the options screen
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Call result processing
		super.onActivityResult(requestCode, resultCode, data);
		// Process the options request
		if (requestCode == 40) {
			// Runs for any return from the options screen, whatever its result code: sort order is
			// re-applied and the activity closes with 110 so the caller can refresh.
			this.app.setSortOrder();
			this.setResult(110);
			this.finish();
		}
	}
	
	
	/**
	 * First image runnable
	 */
    private class firstImageLoad implements Runnable {
    	public void run() {
    		// Starts preloading from the image index held when the posted runnable finally runs.
    		AlbumView3DActivity.this.app.albums.images3D.triggerPreload(AlbumView3DActivity.this.imageIndex);
    	}
    }
	
}
