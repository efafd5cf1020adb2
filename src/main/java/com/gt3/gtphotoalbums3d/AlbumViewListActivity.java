/*
 * Shows the photos of the selected album as a grid and lets the user view, rotate, annotate, send,
 * delete, copy, move and import them, or crop one into the wallpaper. Photos are read from
 * MediaStore rows whose path lies directly in the album folder. Those rows feed two parallel
 * structures: the names list and the grid adapter, whose positions must stay paired because every
 * click, context action and slideshow maps a grid position to a file name through names.
 * Long-running work runs in AsyncTasks that touch names and the adapter only on the UI thread, and
 * most of them reload the grid when done. Context menu actions use a position saved in
 * onCreateContextMenu, which onContextItemSelected resets after one use.
 */
package com.gt3.gtphotoalbums3d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gt3.gtphotoalbums3dpro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OnTouchListener only to record where the grid was last touched, so that an opened
 * photo can animate out from that point.
 */
public class AlbumViewListActivity extends SherlockActivity implements View.OnTouchListener {

	private GridView grdImages;
	private GTPhotoAlbums3DApplication app;

	private Context ctx;

	/**
	 * Request code for the crop activity; onActivityResult matches it to read the cropped file
	 * back and set it as the wallpaper.
	 */
	private static final int CROP_FROM_CAMERA = 100;

	/**
	 * Raw screen coordinates of the latest touch on the grid, updated by onTouch and passed to
	 * ImageViewActivity when a cell is clicked.
	 */
	private float touchX = 0.0f;
	private float touchY = 0.0f;

	/**
	 * Pivot for the opening scale animation, taken from the launching intent; both stay 0 when the
	 * intent has no extras, so the grid then grows from its top-left corner.
	 */
	private float receivedTouchX = 0.0f;
	private float receivedTouchY = 0.0f;

	/**
	 * File names in grid order, index-aligned with the adapter; replaced with an empty list in
	 * LoadAlbumsTask.onPreExecute and appended to by ImportImagesTask.
	 */
	private ArrayList<String> names;

	/**
	 * The running or last album load, kept so loadImages and onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, Void> task = null;

	/**
	 * Wanted cell widths in dip; the listviewLargeCells preference picks between the two.
	 */
	private final int CELL_DIP = 120;
	private final int CELL_DIP_LARGE = 200;

	/**
	 * Cell width in pixels computed by init and handed to each new adapter; it is 0 until init
	 * runs, so init must come before loadImages.
	 */
	private int CELL_PIXELS = 0;

	/**
	 * File URI of the photo to crop for the wallpaper; set just before doCrop, which sends it as
	 * the crop intent's data.
	 */
	private Uri mImageCaptureUri;

	/**
	 * Grid position of the long-pressed cell, or -1 when no context menu is pending.
	 */
	private int ctxMenuPosition = -1;

	/**
	 * Handler bound to the main thread (it is created with the activity), used to queue rotations.
	 */
	private Handler h = new Handler();

	/**
	 * Progress dialog shared by the copy, move and delete tasks; each task's onPreExecute replaces
	 * it and its onPostExecute dismisses it and sets it to null.
	 */
	public ProgressDialog loading;

	/**
	 * Builds the screen: window and action bar options, layout, launch pivot, grid sizing, then
	 * the load and the opening animation, unless no album is selected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The platform requires window features to be requested before setContentView; the task
		// spinners later shown with setSupportProgressBarIndeterminateVisibility depend on this
		// feature.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		Tools.keepScreenOn(this, getWindow(), "listviewKeepScreenOn");
		Tools.showFullScreen(this, getWindow(), "listviewShowFullscreen");
		Tools.showActionBar(this, getSupportActionBar(), "listviewShowActionbar");

		super.setContentView(R.layout.album_view_list);

		final Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			this.receivedTouchX = extras.getFloat("touchX");
			this.receivedTouchY = extras.getFloat("touchY");
		}

		// init runs before the album check because app is only assigned inside init.
		this.init();

		if (!this.app.albums.isAlbumSelected()) {
			// Without a selected album the activity finishes at once, so no menu, load, touch
			// listener or context menu is set up.
			this.finish();
		} else {
			this.setOptions();
			this.setActions();

			// AsyncTask.execute calls onPreExecute on the calling thread, so the new adapter is
			// already attached when the animation starts.
			this.loadImages();

			this.animateIn();
		}
	}

	private void animateIn() {
		// Scales from 0 to full size in both axes about the received point; with an overshoot
		// tension of 3 the grid briefly grows past full size before settling, over 300 ms.
		final ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.ABSOLUTE, receivedTouchX, Animation.ABSOLUTE, receivedTouchY);

		scaleAnim.setDuration(300);
		scaleAnim.setInterpolator(new OvershootInterpolator( 3.0f ));

		this.grdImages.startAnimation(scaleAnim);
		// The touch listener and context menu are only registered here, which happens only when an
		// album is selected.
		this.grdImages.setOnTouchListener(this);
		this.registerForContextMenu(grdImages);
	}

	/**
	 * Wires app and the grid, shows each first-run tooltip once, and sizes the grid columns from
	 * the screen width.
	 */
	private void init() {
		this.ctx = this;

		this.app = (GTPhotoAlbums3DApplication) this.getApplication();

		this.grdImages = (GridView) this.findViewById(R.id.grdImages);

		if (this.app.TOOLTIPS_LISTVIEW_INFO) {
			Tools.showTooltip(this.ctx, R.layout.view_list_tooltip);
			// Each tooltip flag is cleared in memory and persisted, so the tooltip is not shown
			// again on this or later launches.
			this.app.TOOLTIPS_LISTVIEW_INFO = false;
			this.app.prefs.edit().putBoolean("tooltipListViewInfo", false).commit();
		}

		if (this.app.TOOLTIPS_LISTVIEW_LOADTIME) {
			Tools.showTooltip(this.ctx, R.layout.view_list_tooltip2);
			this.app.TOOLTIPS_LISTVIEW_LOADTIME = false;
			this.app.prefs.edit().putBoolean("tooltipListViewLoadtime", false).commit();
		}

		// Worked example: 720 px wide with a 240 px wanted cell gives 3 columns and no remainder,
		// so each cell is (720 - 3*4)/3 = 236; at 1080 px the remainder of 120 adds a column,
		// giving (1080 - 5*4)/5 = 212. In both cases 4 px per column is reserved.
		int grdPixels = this.app.res.getDisplayMetrics().widthPixels;
		final boolean largeSize = this.app.prefs.getBoolean("listviewLargeCells", false);
		final int cellDesiredPixels = Tools.dipToPixels(largeSize ? this.CELL_DIP_LARGE : this.CELL_DIP, this.ctx);
		// A width narrower than one wanted cell gives 0 columns; the remainder branch then yields
		// one column spanning the width minus 4.
		final int columns = grdPixels / cellDesiredPixels;

		if (grdPixels % cellDesiredPixels > 0) {
			CELL_PIXELS = (grdPixels - (columns + 1) * 4) / (columns + 1);
		} else {
			CELL_PIXELS = (grdPixels - columns * 4) / columns;
		}

		this.grdImages.setColumnWidth(this.CELL_PIXELS);

		// setSystemUiVisibility exists only from API 11, and low-profile mode is applied only when
		// the fullscreen preference is on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && this.app.prefs.getBoolean("listviewShowFullscreen", false)) {
			this.grdImages.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	private void setOptions() {
		this.getSupportActionBar().setTitle(this.app.albums.getAlbumName());
	}

	private void setActions() {
	}

	/**
	 * Starts a fresh load and cancels any earlier one first; a cancelled AsyncTask skips
	 * onPostExecute, so its rows never reach the new names list or adapter.
	 */
	private void loadImages() {
		if (this.task != null) {
			this.task.cancel(true);
			this.task = null;
			System.gc();
		}

		this.task = new LoadAlbumsTask();
		this.task.execute();
	}

	/**
	 * Cancels a pending load so its onPostExecute does not fill views of a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (this.task != null) {
			this.task.cancel(true);
			this.task = null;
			System.gc();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.album_view_list, menu);

		return true;
	}

	/**
	 * Swaps the menu between selection mode (copy, move and delete shown) and normal mode
	 * (slideshow, import, reload and settings shown), and relabels the multiselect item to match.
	 * It casts the grid adapter, which loadImages has set by the time a menu exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final MenuItem mnuMultiselect = menu.findItem(R.id.mnuMultiselect);
		final ImageViewListAdapter adapter = (ImageViewListAdapter) this.grdImages.getAdapter();

		if (adapter.getSelectionMode()) {
			mnuMultiselect.setTitle(this.app.res.getString(R.string.menu_viewlist_cancel_multiselect));
			menu.findItem(R.id.mnuMultiCopy).setVisible(true);
			menu.findItem(R.id.mnuMultiMove).setVisible(true);
			menu.findItem(R.id.mnuMultiDelete).setVisible(true);
			menu.findItem(R.id.mnuSlideshow).setVisible(false);
			menu.findItem(R.id.mnuImport).setVisible(false);
			menu.findItem(R.id.mnuReload).setVisible(false);
			menu.findItem(R.id.mnuSettings).setVisible(false);
		} else {
			mnuMultiselect.setTitle(this.app.res.getString(R.string.menu_viewlist_multiselect));
			menu.findItem(R.id.mnuMultiCopy).setVisible(false);
			menu.findItem(R.id.mnuMultiMove).setVisible(false);
			menu.findItem(R.id.mnuMultiDelete).setVisible(false);
			menu.findItem(R.id.mnuSlideshow).setVisible(true);
			menu.findItem(R.id.mnuImport).setVisible(true);
			menu.findItem(R.id.mnuReload).setVisible(true);
			menu.findItem(R.id.mnuSettings).setVisible(true);
		}

		return true;
	}

	/**
	 * Home and id 0 return false so the framework handles them; every other id, including ids that
	 * match no case, is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home || item.getItemId() == 0) {
			return false;
		} else {
			final int id = item.getItemId(); 
			final ImageViewListAdapter adapter = (ImageViewListAdapter) this.grdImages.getAdapter();

			switch (id) {
				case R.id.mnuInfo:
					// The album info dialog has three buttons: rename (positive), delete the album
					// (neutral) and close (negative).
					final AlertDialog infoBuilder = new AlertDialog.Builder(ctx).create();

					infoBuilder.setTitle(R.string.lv5);
					infoBuilder.setIcon(R.drawable.ic_button_info);

					final TableLayout view = this.app.albums.getInfo(this.ctx);

					infoBuilder.setView(view);
					infoBuilder.setButton(Dialog.BUTTON_POSITIVE, this.app.res.getString(R.string.lv4), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							final AlertDialog.Builder editBuilder = new AlertDialog.Builder(ctx);

							editBuilder.setIcon(android.R.drawable.ic_dialog_alert);
							editBuilder.setTitle(R.string.lv4);
							editBuilder.setMessage(R.string.lv6);

							final EditText txtInput = new EditText(ctx);
							txtInput.setText(app.albums.getAlbumName());

							editBuilder.setView(txtInput);
							editBuilder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int whichButton) {
									// Only a successful rename sets result 140 and puts the typed
									// text into the action bar title; on failure the dialog simply
									// closes.
									boolean renamed = app.albums.rename(txtInput.getText().toString());

									if (renamed) {
										setResult(140);
			 							getSupportActionBar().setTitle(txtInput.getText().toString());
									}

									dialog.dismiss();
								}
							});

							editBuilder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int whichButton) {
								  dialog.cancel();
								}
							});

							editBuilder.show();
						}
					});

					infoBuilder.setButton(Dialog.BUTTON_NEUTRAL, this.app.res.getString(R.string.lv3), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							final AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ctx);

							deleteBuilder.setIcon(android.R.drawable.ic_dialog_alert);
							deleteBuilder.setTitle(app.res.getString(R.string.av9));
							deleteBuilder.setMessage(app.res.getString(R.string.av10) + app.albums.getAlbumName() + app.res.getString(R.string.av11));
							deleteBuilder.setPositiveButton(app.res.getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									// On success the activity returns result 130 and finishes; on
									// failure an alert is shown and the activity stays open.
									boolean deleteResult = app.albums.delete();

									if (!deleteResult) {
										Tools.alert(ctx, R.string.av9, app.res.getString(R.string.av12), android.R.drawable.ic_dialog_alert);
									} else {
										setResult(130);
										finish();
									}
								}
							});
							deleteBuilder.setNegativeButton(app.res.getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
								}
							});
							deleteBuilder.show();
						}
					});

					infoBuilder.setButton(Dialog.BUTTON_NEGATIVE, this.app.res.getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					infoBuilder.show();

					return true;

				case R.id.mnuSwitch:
					// Returns 110 to the caller and closes; what the caller does with that code is
					// up to the caller.
					this.setResult(110);
					this.finish();

					return true;

				case R.id.mnuSettings:
					Intent op = new Intent(this, MainOptions.class);
					// Request code 40 makes onActivityResult re-apply the sort order and finish,
					// whatever the settings screen returns.
					startActivityForResult(op, 40);

					return true;

				case R.id.mnuSlideshow:
					// The slideshow starts at names.get(0), which matches adapter position 0, and
					// passes zero touch coordinates; an empty grid does nothing.
					if (this.grdImages.getAdapter().getCount() > 0) {
						final Intent imageView = new Intent(ctx, ImageViewActivity.class);

						imageView.putExtra("touchX", 0);
						imageView.putExtra("touchY", 0);
						imageView.putExtra("imageName", names.get(0));
						imageView.putExtra("slideShow", true);
						imageView.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

						this.startActivityForResult(imageView, 30);
					}

					return true;

				case R.id.mnuMultiselect:
					if (adapter.getSelectionMode()) {
						adapter.disableSelectionMode();
					} else {
						adapter.enableSelectionMode();
					}

					// Each cell redraws for the new mode.
					adapter.notifyDataSetChanged();

					return true;

				case R.id.mnuMultiCopy:
					// The selection is captured as an array now, because selection mode is turned
					// off right after the dialog is shown, before the user picks an album.
					final String[] selectedItems = adapter.getSelectedItems();

					if (selectedItems.length == 0) {
						Tools.alert(ctx, R.string.lv17, this.app.res.getString(R.string.lv16), android.R.drawable.ic_dialog_alert);
					} else {

						try {
							final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

							builder.setTitle("Copy selected photo(s) to...");

							// Both arrays come from the same call with the same base path, so
							// index which in the label array selects the matching path in paths;
							// the first call returns labels, the second returns paths.
							final String[] choiceList = app.albums.getAlbumListNames(ctx, true, app.albums.getAlbumPath() + "/");
							final String[] paths = app.albums.getAlbumListNames(ctx, false, app.albums.getAlbumPath() + "/");

							// -1 shows the list with no album pre-checked.
							int selected = -1;

							builder.setSingleChoiceItems(choiceList, selected, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();

									new CopyImagesTask().execute(selectedItems, paths[which]);
								}
							});

							final AlertDialog alert = builder.create();
							alert.show();
						} catch (final Exception e) {
							Tools.alert(ctx, R.string.lv17, "Could not copy photo(s)!", android.R.drawable.ic_dialog_alert);
						}
					}

					// Runs as soon as the chooser is shown, not after the user picks; the captured
					// array keeps the chosen files.
					adapter.disableSelectionMode();
					adapter.notifyDataSetChanged();

					return true;

				case R.id.mnuMultiMove:
					// Same flow as copy, but MoveImagesTask deletes each copied source and then
					// reloads the grid.
					final String[] selectedItemsMove = adapter.getSelectedItems();

					if (selectedItemsMove.length == 0) {
						Tools.alert(ctx, R.string.lv17, this.app.res.getString(R.string.lv16), android.R.drawable.ic_dialog_alert);
					} else {

						try {
							final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

							builder.setTitle("Move selected photo(s) to...");

							final String[] choiceList = app.albums.getAlbumListNames(ctx, true, app.albums.getAlbumPath() + "/");
							final String[] paths = app.albums.getAlbumListNames(ctx, false, app.albums.getAlbumPath() + "/");

							int selected = -1;

							builder.setSingleChoiceItems(choiceList, selected, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();

									new MoveImagesTask().execute(selectedItemsMove, paths[which]);
								}
							});

							final AlertDialog alert = builder.create();
							alert.show();
						} catch (final Exception e) {
							Tools.alert(ctx, R.string.lv17, "Could not move photo(s)!", android.R.drawable.ic_dialog_alert);
						}
					}

					adapter.disableSelectionMode();
					adapter.notifyDataSetChanged();

					return true;

				case R.id.mnuMultiDelete:
					// The count shown in the confirmation is the number of selected cells, e.g. 3
					// checked cells ask about 3 photos.
					final String[] selectedItemsDelete = adapter.getSelectedItems();

					if (selectedItemsDelete.length == 0) {
						Tools.alert(ctx, R.string.lv17, this.app.res.getString(R.string.lv16), android.R.drawable.ic_dialog_alert);
					} else {

						try {
							final AlertDialog.Builder builder = new AlertDialog.Builder(this);

							builder.setTitle(R.string.lv17);
							builder.setMessage("Are you sure you want to delete " + Integer.toString(selectedItemsDelete.length) + " photo(s)?");

							builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									// DeleteImagesTask reads only the first parameter, the file
									// array.
									new DeleteImagesTask().execute(selectedItemsDelete, "delete");
									dialog.dismiss();
								}
							});

							builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
								}
							});

							final AlertDialog alert = builder.create();
							alert.show();
						} catch (final Exception e) {
							Tools.alert(ctx, R.string.lv17, "Could not copy photo(s)!", android.R.drawable.ic_dialog_alert);
						}
					}

					adapter.disableSelectionMode();
					adapter.notifyDataSetChanged();

					return true;

				case R.id.mnuImport:
					// The counter is reset before the browser opens, so the final import alert
					// counts only this import.
					importedFiles = 0;

					this.importFiles();

					return true;

				case R.id.mnuReload:
					// Reloads the grid from MediaStore; falls through to the shared return true.
					this.loadImages();

					break;
			}

			return true;
		}
	}

	/**
	 * Handles three request codes: settings (40), the image viewer (30) and the wallpaper crop.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 40) { 
			// Any return from settings re-applies the sort order and closes this screen with
			// result 120.
			this.app.setSortOrder();

			this.setResult(120);
			this.finish();
		}

		// When the viewer returns 130, the same code is passed on to this activity's caller and
		// the screen closes.
		if (requestCode == 30 && resultCode == 130) { 
			this.setResult(130);
			this.finish();
		}

		// The crop app writes its output to the file named in doCrop. If it was cancelled, opening
		// the file fails and the failure toast is shown. The temporary file is deleted in both cases.
		if (requestCode == CROP_FROM_CAMERA) {
			try {
				final WallpaperManager wm = WallpaperManager.getInstance(ctx);
				final InputStream img = new FileInputStream(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg");

				try {
					// The stream is closed in finally, so it is released even when setStream
					// throws; that exception still reaches the outer catch.
					wm.setStream(img);
				} finally {
					img.close();
				}

				Toast.makeText(this.ctx, "Wallpaper set!", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(this.ctx, "Could not set wallpaper!", Toast.LENGTH_SHORT).show();
			}

			final File tmp = new File(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg");
			tmp.delete();
		}
	}

	/**
	 * Returns false so the grid still receives the touch and handles scrolling, clicks and long
	 * presses; because the touch arrives before the click callback, the click handler reads the
	 * coordinates of the touch that produced it.
	 */
	public boolean onTouch(final View v, final MotionEvent event) {
		this.touchX = event.getRawX();
		this.touchY = event.getRawY();

		return false;
	}

	/**
	 * The cast is valid because the context menu is registered only on the grid, an AdapterView.
	 * The platform inflater is used since context menus are platform menus, which is also why
	 * onContextItemSelected takes android.view.MenuItem.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		ctxMenuPosition = info.position;

		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.album_view_list_context, menu);
	}

	/**
	 * Acts on the cell saved in ctxMenuPosition and then resets it to -1, so a second call with no
	 * new long press does nothing. Dialog callbacks that run later capture the file name in final
	 * locals, because the position is already -1 by then.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		if (ctxMenuPosition >= 0) {
			switch (item.getItemId()) {
				case R.id.mnuInfo:
					final AlertDialog.Builder imageInfoBuilder = new AlertDialog.Builder(ctx);

					imageInfoBuilder.setIcon(android.R.drawable.ic_dialog_info);
					// The dialog body is the view that getFileInfo builds for the long-pressed
					// file.
					imageInfoBuilder.setView(this.app.albums.images.getFileInfo(ctx, names.get(ctxMenuPosition)));
					imageInfoBuilder.setTitle(this.app.res.getString(R.string.menu_imageview_info));
					imageInfoBuilder.setPositiveButton(this.app.res.getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					imageInfoBuilder.show();

					break;

				case R.id.mnuRotate:
					// Builds the rotate dialog in code: a prompt, a rotate-left button (270
					// degrees) with a 20 px top and 10 px bottom margin, and a rotate-right button
					// (90 degrees).
					final AlertDialog rotateBuilder = new AlertDialog.Builder(ctx).create();

					rotateBuilder.setIcon(android.R.drawable.ic_dialog_info);

					LinearLayout llContent = new LinearLayout(ctx);
					llContent.setPadding(10, 10, 10, 10);
					llContent.setOrientation(LinearLayout.VERTICAL);

					TextView txt = new TextView(ctx);
					txt.setText(this.app.res.getString(R.string.iv6));
					txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

					llContent.addView(txt);

					Button btnLeft = new Button(ctx);
					btnLeft.setText(this.app.res.getString(R.string.buttonRotateLeft));
					LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 20, 0, 10);
					btnLeft.setLayoutParams(params);
					llContent.addView(btnLeft);         

					Button btnRight = new Button(ctx);
					btnRight.setText(this.app.res.getString(R.string.buttonRotateRight));
					llContent.addView(btnRight);         

					final String name = names.get(ctxMenuPosition);

					btnLeft.setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) { 
			        		setSupportProgressBarIndeterminateVisibility(true);
			        		// The rotation runs later on the main thread through h, so the spinner
			        		// and the dismissal are queued ahead of it and the 50 ms delay passes
			        		// before rotateBitmap starts.
			        		h.postDelayed(new rotateImage(270, name), 50);
			        		rotateBuilder.dismiss();
			        	} 
					});

					btnRight.setOnClickListener(new View.OnClickListener() {
			        	public void onClick(View v) { 
			        		setSupportProgressBarIndeterminateVisibility(true);
			        		h.postDelayed(new rotateImage(90, name), 50);
			        		rotateBuilder.dismiss();
			        	} 
					});

					rotateBuilder.setView(llContent);
					rotateBuilder.setTitle(this.app.res.getString(R.string.menu_imageview_rotate));
					rotateBuilder.setButton(Dialog.BUTTON_NEGATIVE, this.app.res.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					rotateBuilder.show();

					break;

				case R.id.mnuSend:
					// Hands the file name of the pressed cell to sendTo.
					this.app.albums.images.sendTo(ctx, names.get(ctxMenuPosition));

					break;

				case R.id.mnuDelete:
					final AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ctx);

					deleteBuilder.setTitle(this.app.res.getString(R.string.iv7));

					final String deleteName = names.get(ctxMenuPosition);

					deleteBuilder.setMessage(this.app.res.getString(R.string.iv8) + " " + deleteName + "?");

					deleteBuilder.setPositiveButton(this.app.res.getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							// True reloads the grid; false returns 130 to the caller and closes
							// the screen.
							boolean imagesLeft = app.albums.images.delete(ctx, deleteName);

							if (imagesLeft) {
								loadImages();
							} else {
								setResult(130);
								finish();
							}
						}
					});


					deleteBuilder.setNegativeButton(this.app.res.getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});

					deleteBuilder.show();

					break;

				// The note is stored against the full path, album path + "/" + file name; cancel
				// leaves the stored note unchanged.
				case R.id.mnuNote:
					final String imgname = names.get(ctxMenuPosition);
					final EditText input = new EditText(this);

					// The editor opens pre-filled with the current description of that path.
					input.setText(this.app.albums.images.getImageDescription(this.app.albums.getAlbumPath() + "/" + imgname));

					new AlertDialog.Builder(this)
					.setTitle(this.app.res.getString(R.string.lv14))
					.setMessage(this.app.res.getString(R.string.lv15))
					.setView(input)
					.setPositiveButton(this.app.res.getString(R.string.buttonOk), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Editable value = input.getText();

							app.albums.images.setImageDescription(app.albums.getAlbumPath() + "/" + imgname, value.toString());
						}
					}).setNegativeButton(this.app.res.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { }
					}).show();

					break;

				case R.id.mnuSetWallpaper:
					final String packageName = this.app.getApplicationContext().getPackageName();

					// Only when the running package name equals the one checked here does the crop
					// start; otherwise the request goes to Tools.onlyInPro.
					if (packageName.equals("com.gt3.gtphotoalbums3dpro")) {
						// The URI points at the photo file itself; the crop output goes to a
						// separate file (see doCrop).
						mImageCaptureUri = Uri.fromFile(new File(this.app.albums.getAlbumPath() + "/" + names.get(ctxMenuPosition)));
						this.doCrop();
					} else {
						Tools.onlyInPro(ctx, app); 
					}

					break;

			}
		}

		ctxMenuPosition = -1;

		return true;
	}

	/* Import code start */

	private String importPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * importPath is the folder currently shown in the import browser; the list clicks and
	 * ImportImagesTask share it. importedFiles is incremented on the worker thread and read in
	 * onPostExecute.
	 */
	private int importedFiles = 0;

	/**
	 * Opens a folder browser rooted at the external storage directory and, when confirmed, imports
	 * the .jpg and .png files of the folder being shown; the returned string stays empty.
	 */
	public String importFiles() {
		String ret = "";

		AlertDialog.Builder msg = new AlertDialog.Builder(this.ctx);
		msg.setTitle(this.app.res.getString(R.string.lv10));

		ListView lv = new ListView(this.ctx);

		try {
			// The browser restarts at the canonical storage root on every call, and falls back to
			// the fixed path only if canonicalisation throws.
			this.importPath = Environment.getExternalStorageDirectory().getCanonicalPath();
		} catch (Exception e) {
			this.importPath = "/mnt/sdcard";
		}

		this.fmList(lv);

		msg.setView(lv);
		msg.setIcon(android.R.drawable.ic_menu_more);
		msg.setPositiveButton(this.app.res.getString(R.string.lv9), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				// A trailing slash is added so that importPath + file name in copyImage points
				// into the folder.
				if (!importPath.endsWith("/")) { importPath += "/"; }

				final File selectedDir = new File(importPath);

				// The import only starts for an existing directory; in either case the dialog is
				// closed.
				if (selectedDir.exists() && selectedDir.isDirectory()) {
					// Three nulls fill the Void varargs.
					new ImportImagesTask().execute(null, null, null);
				}

				dialog.dismiss();
			}
		});

		msg.setNegativeButton(this.app.res.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		msg.show();

		return ret;
	}

	/**
	 * Lists importPath into the given ListView and re-lists the same ListView on each navigation,
	 * so the dialog stays open while the user moves between folders.
	 */
	public void fmList(final ListView lv) {
		final String items[] = this.fileList(this.importPath);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.ctx, R.drawable.import_list_row, items);

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final String clickedFile = ((TextView) view).getText().toString();

				// The parent entry carries a leading space; file rows carry three leading spaces,
				// so a File built from their text normally names nothing and a click on a file is
				// ignored.
				if (clickedFile.equals(" ..")) {
					// Going up cuts at the last slash: "/mnt/sdcard/DCIM" becomes "/mnt/sdcard",
					// and "/mnt" becomes "", which fileList turns into "/", so the root is listed
					// without a parent entry.
					int pos = importPath.lastIndexOf("/");
					String up = importPath.substring(0, pos);

					importPath = up;

					fmList(lv);
				} else {
					final File test = new File(importPath + "/" + clickedFile);

					if (test.exists() && test.isDirectory()) {
						// importPath has no trailing slash while browsing, so the new path has one
						// separator, e.g. "/mnt/sdcard" + "/DCIM".
						importPath = importPath + "/" + clickedFile;

						fmList(lv);
					}
				}
			}
		});
	}

	/**
	 * Returns directories first, then files, each group sorted on its own; names starting with "."
	 * are skipped and a parent entry " .." is included except at "/". A folder that cannot be
	 * listed yields just the parent entry.
	 */
	public String[] fileList(String startPath) {
		if (!startPath.endsWith("/")) { startPath = startPath + "/"; }

		final File path = new File(startPath);
		final File[] files = path.listFiles();

		final ArrayList<String> alFiles = new ArrayList<String>();
		final ArrayList<String> alDirs = new ArrayList<String>();

		if (!startPath.equals("/")) {
			// A space sorts before letters and digits, so " .." normally stays first after
			// sorting.
			alDirs.add(" ..");
		}

		// listFiles() returns null for unreadable directories
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].getName().startsWith(".")) {
				File tmp = new File(startPath + files[i].getName());

				// Anything that is not a plain file, directories included, goes into the directory
				// group; file names get a three-space prefix that also marks them for fmList.
				if (tmp.isFile()) {
					alFiles.add("   " + files[i].getName());
				} else {
					alDirs.add(files[i].getName());
				}
			}
		}

		Collections.sort(alDirs);
		Collections.sort(alFiles);

		// Directories fill indexes 0 to dirs-1 and files follow from there, e.g. 2 directories and
		// 3 files give a 5-element array with files at 2 to 4.
		final int num = alFiles.size() + alDirs.size();
		final String[] fileList = new String[num];

		for (int i = 0; i < alDirs.size(); i++) {
			fileList[i] = alDirs.get(i);
		}

		int startFrom = alDirs.size();

		for (int i = 0; i < alFiles.size(); i++) {
			fileList[i + startFrom] = alFiles.get(i);
		}

		return fileList;
	}

	/**
	 * Copies the .jpg and .png files of importPath into the album on a worker thread, showing the
	 * spinner meanwhile and a count alert at the end.
	 */
	private class ImportImagesTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... v1) {
			final File selectedDir = new File(importPath);
			final String[] files = selectedDir.list();
			final ImageViewListAdapter adapter = (ImageViewListAdapter) grdImages.getAdapter();

			for (int i = 0; i < files.length; i++) {
				// The extension test is case-insensitive, so IMG.JPG and a.png both pass; other
				// files are skipped without counting.
				if ((files[i].toLowerCase().endsWith(".jpg")) || (files[i].toLowerCase().endsWith(".png"))) {
					long copied = app.albums.images.copyImage(ctx, importPath, files[i]);

					// A positive return counts as a copy, and the value becomes the new cell's
					// adapter id; zero or less skips the file.
					if (copied > 0) {
						final String name = files[i];
						final String id = Long.toString(copied);

						importedFiles++;
						// The adapter backs the GridView, so the row is added and announced on the
						// UI thread. names is added before the adapter so positions stay paired.
						runOnUiThread(new Runnable() {
							public void run() {
								names.add(name);
								adapter.add(id);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			setSupportProgressBarIndeterminateVisibility(false);

			Tools.alert(ctx, R.string.lv9, app.res.getString(R.string.lv11) + " " + Integer.toString(importedFiles) + " " + app.res.getString(R.string.lv12), android.R.drawable.ic_dialog_info);
		}
	}

	/* Import code end */

	/* Load photos in background code start */

	private class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Loads the album from MediaStore. onPreExecute installs a fresh names list and adapter,
		 * doInBackground reads the rows, and onPostExecute, which a cancelled load never reaches,
		 * fills both on the UI thread.
		 */
		private ImageViewListAdapter adapter;
		/**
		 * Rows are buffered here on the worker thread so that names and the adapter are only
		 * changed in onPostExecute on the UI thread.
		 */
		private final ArrayList<String> rowNames = new ArrayList<String>();
		private final ArrayList<String> rowIds = new ArrayList<String>();
		private final ArrayList<Integer> rowOrientations = new ArrayList<Integer>();

		@Override
		protected void onPreExecute() {
			// A new empty names list and a new adapter start together, keeping positions paired
			// after every reload.
			names = new ArrayList<String>();

			this.adapter = new ImageViewListAdapter(ctx, CELL_PIXELS);

			grdImages.setAdapter(this.adapter);

			grdImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
					try {
						final ImageViewListAdapter adapter = (ImageViewListAdapter) parent.getAdapter();

						// In selection mode a click flips that cell's check flag; otherwise it
						// opens the viewer with the last touch point and the file at the same
						// position in names.
						if (adapter.getSelectionMode()) {
							adapter.checkList.set(position, !adapter.checkList.get(position));
							adapter.notifyDataSetChanged();
						} else {
							final Intent imageView = new Intent(ctx, ImageViewActivity.class);

							imageView.putExtra("touchX", touchX);
							imageView.putExtra("touchY", touchY);
							imageView.putExtra("imageName", names.get(position));
							imageView.putExtra("slideShow", false);
							imageView.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(imageView, 30);
						}
					} catch (final Exception e) {
						// Ignored
					}
				}
			});
			
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... value) {
			// Column order fixes the cursor indexes read below: 0 is the id, 1 the display name
			// and 2 the orientation.
			final String[] proj = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION };

			// The two patterns keep only files directly inside the album folder: for album
			// /sdcard/Pics, /sdcard/Pics/a.jpg matches the first pattern and not the second, while
			// /sdcard/Pics/sub/b.jpg matches both and is excluded. Rows come sorted by
			// app.QUERY_SORT_ORDER.
			final Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + " LIKE ? AND " + MediaStore.Images.Media.DATA + " NOT LIKE ?", new String[] { app.albums.getAlbumPath() + "/%", app.albums.getAlbumPath() + "/%/%"  }, app.QUERY_SORT_ORDER);

			// moveToFirst is false for an empty result, so no rows are added and the grid stays
			// empty.
			boolean records = cursor.moveToFirst();

			while (records) {
				rowNames.add(cursor.getString(1));
				rowIds.add(cursor.getString(0));
				rowOrientations.add(cursor.getInt(2));

				records = cursor.moveToNext();
			}

			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Names and ids are added in cursor order, so position i of names and of the adapter
			// refer to the same photo.
			names.addAll(rowNames);

			for (int i = 0; i < rowIds.size(); i++) {
				adapter.add(rowIds.get(i), rowOrientations.get(i));
			}

			adapter.notifyDataSetChanged();
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	/* Load photos in background code end */


	/* Copy photos to album code start */

	private class CopyImagesTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Takes the selected file names and the destination path as parameters 0 and 1; a file
		 * whose copy throws sets errors and the loop goes on with the next one.
		 */
		private boolean errors = false;
		private int copied = 0;

		@Override
		protected void onPreExecute() {
			// A non-cancelable indeterminate dialog blocks the screen until onPostExecute
			// dismisses it.
			loading = new ProgressDialog(ctx); 
			loading.setTitle("Copying photos...");
			loading.setMessage("Please wait.");
			loading.setCancelable(false);
			loading.setIndeterminate(true);
			loading.show();
		}

		@Override
		protected Void doInBackground(Object... params) {
			String[] selectedFiles = (String[])params[0];
			String toDestination = (String)params[1];

			for (int i = 0; i < selectedFiles.length; i++) {
				try {
					app.albums.images.copyImage(ctx, app.albums.getAlbumPath() + "/", selectedFiles[i], toDestination);
					copied++;
				} catch (final Exception e) {
					errors = true;
				}
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			if (loading != null) {
				loading.dismiss();
				loading = null;
			}

			// Reports how many copies finished and adds a warning line if any failed; no reload
			// follows, so the grid is left unchanged.
			Tools.alert(ctx, R.string.lv17, Integer.toString(copied) + " photo(s) copied to new album!" + (errors ? "\nSome photos could not be copied!" : ""), android.R.drawable.ic_dialog_info);
		}
	}
	
	/* Copy photos to album code end */


	/* Move photos to album code start */

	private class MoveImagesTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Moves each file by copying it and then deleting the source; if the copy throws, the
		 * delete for that file is skipped and it stays in this album.
		 */
		private boolean errors = false;
		private int moved = 0;

		@Override
		protected void onPreExecute() {
			loading = new ProgressDialog(ctx); 
			loading.setTitle("Moving photos...");
			loading.setMessage("Please wait.");
			loading.setCancelable(false);
			loading.setIndeterminate(true);
			loading.show();
		}

		@Override
		protected Void doInBackground(Object... params) {
			String[] selectedFiles = (String[])params[0];
			String toDestination = (String)params[1];

			for (int i = 0; i < selectedFiles.length; i++) {
				try {
					app.albums.images.copyImage(ctx, app.albums.getAlbumPath() + "/", selectedFiles[i], toDestination);
					// The result of delete is not checked, so a file counts as moved as soon as
					// neither call throws.
					app.albums.images.delete(ctx, selectedFiles[i]);
					moved++;
				} catch (final Exception e) {
					errors = true;
				}
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			if (loading != null) {
				loading.dismiss();
				loading = null;
			}

			Tools.alert(ctx, R.string.lv17, Integer.toString(moved) + " photo(s) moved to new album!" + (errors ? "\nSome photos could not be moved!" : ""), android.R.drawable.ic_dialog_info);

			// Reloads so moved photos leave the grid.
			loadImages();
		}
	}

	/* Move photos to album code end */


	/* Delete photos code start */

	private class DeleteImagesTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Deletes each selected file; a file whose delete throws sets errors and is not counted,
		 * and the rest are still tried.
		 */
		private boolean errors = false;
		private int deleted = 0;

		@Override
		protected void onPreExecute() {
			loading = new ProgressDialog(ctx); 
			loading.setTitle("Deleting photos...");
			loading.setMessage("Please wait.");
			loading.setCancelable(false);
			loading.setIndeterminate(true);
			loading.show();
		}

		@Override
		protected Void doInBackground(Object... params) {
			String[] selectedFiles = (String[])params[0];

			for (int i = 0; i < selectedFiles.length; i++) {
				try {
					app.albums.images.delete(ctx, selectedFiles[i]);
					deleted++;
				} catch (final Exception e) {
					errors = true;
				}
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			if (loading != null) {
				loading.dismiss();
				loading = null;
			}

			Tools.alert(ctx, R.string.lv17, Integer.toString(deleted) + " photo(s) deleted!" + (errors ? "\nSome photos could not be deleted!" : ""), android.R.drawable.ic_dialog_info);

			// Reloads so deleted photos leave the grid.
			loadImages();
		}
	}

	/* Delete photos code end */


	/* Background rotate photos code start */
	
	DialogInterface.OnCancelListener rotateListener = new DialogInterface.OnCancelListener() {
		// Attached to the dialog that rotateBitmap returns; cancelling that dialog reloads the
		// grid.
		public void onCancel(final DialogInterface dialog) {
			loadImages();
		}
	};

	/**
	 * Runs one rotation on the main thread: rotateBitmap is given the angle and file name, and its
	 * returned dialog gets rotateListener. Any exception, including a null dialog, is swallowed,
	 * and the spinner is turned off in every case.
	 */
	private class rotateImage implements Runnable {
		int rDeg = 90;
		String image = "";

		public rotateImage(int degrees, String file) {
			this.rDeg = degrees;
			this.image = file;
		}

		public void run() {
			try {
				ProgressDialog dlg = app.albums.images.rotateBitmap(ctx, this.rDeg, this.image);
				dlg.setOnCancelListener(rotateListener);
			} catch(Exception e) {
			}

			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	/* Background rotate photos code end */


	/* Set wallpaper code start */

	public class CropOption {
        /**
         * One row of the crop-app chooser: the app's label and icon and an intent aimed at that
         * app's crop activity.
         */
        public CharSequence title;
        public Drawable icon;
        public Intent appIntent;
    }

    /**
     * Adapter for the chooser rows; it inflates crop_selector when no recycled view is given and
     * fills the icon and the name from the option at that position.
     */
    public class CropOptionAdapter extends ArrayAdapter<CropOption> {
        private ArrayList<CropOption> mOptions;
        private LayoutInflater mInflater;

        public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
            super(context, R.layout.crop_selector, options);

            mOptions = options;

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup group) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.crop_selector, null);

            CropOption item = mOptions.get(position);

            if (item != null) {
                ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);

                return convertView;
            }

            return null;
        }
    }

    /**
     * Looks up activities that handle the crop action for images: with none it shows a toast, with
     * one it starts it directly, and with several it lets the user choose. Every started intent
     * uses CROP_FROM_CAMERA, so the result reaches the wallpaper branch of onActivityResult.
     */
    private void doCrop() {
        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(intent, 0);

        int size = list.size();

        if (size == 0) {
            Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();

            return;
        } else {
            // The photo URI is set after the lookup, which matched on the image type alone.
            intent.setData(mImageCaptureUri);

			Display display = getWindowManager().getDefaultDisplay();
			Point psize = new Point(); 
			display.getSize(psize);
 
			// The output is a square with the longer screen side, e.g. a 720 x 1280 display asks
			// for 1280 x 1280, with a 1:1 aspect ratio and scaling on.
			int cellSize = psize.x;

			if (psize.y > psize.x) {
				cellSize = psize.y;
			}

            intent.putExtra("outputX", cellSize);
            intent.putExtra("outputY", cellSize);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            // Instead of returning the image data, the crop app writes to EXTRA_OUTPUT, which
            // onActivityResult reads under CROP_FROM_CAMERA.
            intent.putExtra("return-data", false);
            // The same file path is opened and then deleted in onActivityResult.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/gtphotoalbums.jpg")));

            if (size == 1) {
                // A copy with an explicit component starts the single crop app directly instead of
                // going through a system chooser.
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                startActivityForResult(i, CROP_FROM_CAMERA);
            } else {
                for (ResolveInfo res : list) {
                    final CropOption co = new CropOption();

                    co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    // Each option gets its own copy of the intent, so setting one option's
                    // component does not change the others.
                    co.appIntent= new Intent(intent);

                    co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                    cropOptions.add(co);
                }

                CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose Crop App");
                builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // item is the row index, which matches cropOptions because the adapter
                        // wraps the same list.
                        startActivityForResult(cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // mImageCaptureUri is the photo itself: only the crop's output file is removed.
                        if (mImageCaptureUri != null ) {
                            new File(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg").delete();
                            mImageCaptureUri = null;
                        }
                    }
                });

                AlertDialog alert = builder.create();

                alert.show();
            }
        }
    }

    /* Set wallpaper code end */
}
