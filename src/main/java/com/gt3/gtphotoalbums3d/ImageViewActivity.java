/*
 * Shows one image from the shared album state in app.albums.images and lets the user swipe, run a
 * slideshow, rotate, annotate, delete, share or crop it as wallpaper. onCreate finds the image
 * name, adds an empty ImageViewTouch and plays the open animation. It then starts
 * FirstImageWorker, which selects the image off the UI thread and shows a quick bitmap. After the
 * animation's length it posts firstImageReLoad, which swaps in the full bitmap and wires up touch
 * and the slideshow timer. Swipes and slideshow ticks both go through switchImage, and the handler
 * h carries every delayed runnable.
 */
package com.gt3.gtphotoalbums3d;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.gt3.gtphotoalbums3dpro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageViewActivity extends SherlockActivity {
   /**
    * One row of the crop-app chooser: the app's label and icon, plus a copy of the crop intent
    * aimed at that app's activity.
    */
   public class CropOption {
      public CharSequence title;
      public Drawable     icon;
      public Intent       appIntent;
   }

   /**
    * Feeds CropOption rows, drawn with the crop_selector layout, to the chooser dialog built in
    * doCrop.
    */
   public class CropOptionAdapter extends ArrayAdapter<CropOption> {
      private ArrayList<CropOption> mOptions;
      private LayoutInflater        mInflater;

      public CropOptionAdapter(Context context,
                               ArrayList<CropOption> options) {
         super(context, R.layout.crop_selector, options);

         mOptions = options;

         mInflater = LayoutInflater.from(context);
      }

      /**
       * Reuses a recycled row view when the list passes one in and inflates a fresh one only when
       * convertView is null.
       */
      @Override
      public View getView(int position,
                          View convertView,
                          ViewGroup group) {
         if (convertView == null) {
            convertView = mInflater.inflate(R.layout.crop_selector, null);
         }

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
    * PREVIOUS comes from a rightward fling; NEXT from a leftward fling or a slideshow tick.
    */
   private enum DIRECTION {
      PREVIOUS,
      NEXT
   }

   // constants
   private static final int    DIP_PER_SECOND     = 400;
   /**
    * Request code for the crop activity; onActivityResult reacts to it by reading the crop's
    * output file into the wallpaper.
    */
   private static final int    CROP_FROM_CAMERA   = 100;

   // references
   private Context             ctx;
   private GTPhotoAlbums3DApplication app;

   // components
   private LinearLayout        llContent;
   /**
    * The view on screen. switchImage builds a new one on each switch and reassigns this field only
    * after both transition animations end, so until then it still points at the outgoing view.
    */
   private ImageViewTouch      imageview          = null;
   /**
    * File URI of the current photo, given to the crop intent as its data; the chooser's cancel
    * listener clears it.
    */
   private Uri                 mImageCaptureUri;

   // state vars
   private GestureDetector     mGest;
   private Handler             h                  = new Handler();
   /**
    * Touch point from the launching screen, used as the pivot of the scale-in animation and passed
    * on when the screen relaunches itself after settings; a VIEW intent sets it to 0,0, the
    * top-left corner.
    */
   private float               receivedTouchX     = 0;
   private float               receivedTouchY     = 0;
   /**
    * Starts at the raw dip constant; init replaces it with the pixel value.
    */
   private int                 PIXELS_PER_SECOND  = DIP_PER_SECOND;
   /**
    * Milliseconds; used both as the open animation's length and as the delay before the
    * full-quality reload.
    */
   private int                 ANIMATION_TIME     = 500;

   /**
    * Slideshow on/off; kept across rotation as the first character of the retained string.
    */
   private boolean             SLIDESHOW          = false;

   // slide shows
   private onSlideTime         slideRunner        = new onSlideTime();
   /**
    * Worker that selects the first image; it is cancelled when a newer one starts, when the user
    * switches images, and in onDestroy.
    */
   private FirstImageWorker    fiWorker           = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The window feature request comes before setContentView, as Android requires feature
      // requests to precede content.
      super.onCreate(savedInstanceState);
      // long overload of ActionBarSherlock
      requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

      Tools.keepScreenOn(this, getWindow(), "imageviewKeepScreenOn");
      Tools.showFullScreen(this, getWindow(), "imageviewShowFullscreen", true);
      Tools.showActionBar(this, getSupportActionBar(), "imageviewShowActionbar", false);
      setContentView(R.layout.image_view);

      // init must run first: it sets app, which the VIEW branch below uses to select the album.
      init();

      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
      String action = intent.getAction();
      String imageName = "";
      // The canonical path is split at its last slash, so "/sdcard/Pics/a.jpg" selects album
      // "/sdcard/Pics" and image "a.jpg". Any exception here, such as null data, leaves imageName
      // empty so the extras are tried next.
      if ((action != null) && action.equals(Intent.ACTION_VIEW)) {
         Uri data = intent.getData();

         try {
            receivedTouchX = 0;
            receivedTouchY = 0;

            File file = new File(data.getPath());
            String fullname = file.getCanonicalPath();
            int slashPos = fullname.lastIndexOf("/");
            imageName = fullname.substring(slashPos + 1);

            app.albums.selectAlbum(fullname.substring(0, slashPos));
         } catch (Exception e) {
            imageName = "";
         }
      }
      // Extras are read only when the VIEW intent produced no name, and they also carry the
      // slideshow flag.
      if ((extras != null) && imageName.equals("")) {
         receivedTouchX = extras.getFloat("touchX");
         receivedTouchY = extras.getFloat("touchY");
         imageName = extras.getString("imageName");
         SLIDESHOW = extras.getBoolean("slideShow");
      }

      // After a rotation the retained string overrides both sources. For "1a.jpg" the slideshow
      // turns on and the image is "a.jpg"; a leading "0" leaves SLIDESHOW as the extras set it.
      if (getLastNonConfigurationInstance() != null) {
         String confInstance = (String) getLastNonConfigurationInstance();
         String inSlideshow = confInstance.substring(0, 1);
         imageName = confInstance.substring(1);

         if (inSlideshow.equals("1")) {
            SLIDESHOW = true;
         }
      }

      // With no usable name the screen closes at once.
      if ((imageName != null) &&!imageName.equals("")) {
         setOptions();
         setActions();

         // loadImage only adds an empty view; the bitmap arrives later from the worker.
         loadImage();
         animateIn();

         try {
            // Any earlier worker is cancelled before a new one starts, and exceptions from
            // starting it are swallowed.
            if (fiWorker != null) {
               fiWorker.cancel(true);
            }

            fiWorker = new FirstImageWorker(imageName);
            fiWorker.execute();
         } catch (Exception e) {}
      } else {
         finish();
      }
   }

   /**
    * Nothing this screen posted, the slideshow included, outlives it: after a rotation the new
    * instance starts its own from the retained state.
    */
   @Override
   protected void onDestroy() {
      h.removeCallbacksAndMessages(null);

      if (fiWorker != null) {
         fiWorker.cancel(true);
      }

      super.onDestroy();
   }

   /*
    * retain current image + slideshow settings across screen rotate
    */
   @Override
   public Object onRetainNonConfigurationInstance() {
      // Packs the state that onCreate decodes, for example "0a.jpg" for image a.jpg with no
      // slideshow.
      return (SLIDESHOW ? "1" : "0") + app.albums.images.getCurrentImageName();
   }

   private void animateIn() {
      // false keeps each child's own interpolator: the scale overshoots around the touch point
      // while the fade stays linear.
      AnimationSet set = new AnimationSet(false);
      ScaleAnimation scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.ABSOLUTE, receivedTouchX, Animation.ABSOLUTE,
            receivedTouchY);
      scaleAnim.setDuration(ANIMATION_TIME);
      scaleAnim.setInterpolator(new OvershootInterpolator(3));
      set.addAnimation(scaleAnim);

      Animation fadeIn = new AlphaAnimation(0f, 1f);
      fadeIn.setDuration(ANIMATION_TIME);
      fadeIn.setInterpolator(new LinearInterpolator());
      set.addAnimation(fadeIn);

      llContent.startAnimation(set);
   }

   private void init() {
      ctx = this;
      app = (GTPhotoAlbums3DApplication) getApplication();

      // The swipe tooltips show only once: the flag is cleared in memory and in prefs, so later
      // openings skip them.
      if (app.TOOLTIPS_IMAGEVIEW_SWIPE) {
         Tools.showTooltip(ctx, R.layout.view_image_tooltip2);
         Tools.showTooltip(ctx, R.layout.view_image_tooltip);

         app.TOOLTIPS_IMAGEVIEW_SWIPE = false;
         app.prefs.edit().putBoolean("tooltipImageViewSwipe", false).commit();
      }

      llContent = (LinearLayout) findViewById(R.id.llContent);

      // swipe gestures
      mGest = new GestureDetector(ctx, new GestureListener());
      // Fling threshold in pixels per second, converted from the DIP_PER_SECOND constant. Compare
      // against this field, not the constant.
      PIXELS_PER_SECOND = Tools.dipToPixels(DIP_PER_SECOND, ctx);

      // On Honeycomb and later, with the full-screen preference on, the system bars are dimmed to
      // low profile.
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && app.prefs.getBoolean("imageviewShowFullscreen", false)) {
         llContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      }

      app.albums.images.clean();
   }

   private void setOptions() {}

   private void setActions() {}

   /**
    * Creates the image view only once; it starts empty and the worker fills it in.
    */
   private void loadImage() {
      setSupportProgressBarIndeterminateVisibility(true);

      if (imageview == null) {
         imageview = new ImageViewTouch(ctx, null);
         imageview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
               LinearLayout.LayoutParams.MATCH_PARENT));
         llContent.addView(imageview);
      }

      setSupportProgressBarIndeterminateVisibility(false);
   }

   /**
    * Fetches the neighbouring bitmap without moving the album cursor, and does nothing when it is
    * null or recycled. Otherwise it cancels the worker, picks the animations, and puts a new view
    * in place of the old one. The cursor and title move only once both animations have ended.
    */
   private void switchImage(final DIRECTION direction) {
      Bitmap newbmp;
      if (direction == DIRECTION.PREVIOUS) {
         newbmp = app.albums.images.getPreviousBitmap();
      } else {
         newbmp = app.albums.images.getNextBitmap();
      }

      if ((newbmp != null) &&!newbmp.isRecycled()) {
         try {
            // Cancelling keeps a late onPostExecute from putting the first image back over the one
            // being switched to.
            if (fiWorker != null) {
               fiWorker.cancel(true);
               fiWorker = null;
            }
         } catch (Exception e) {}

         Animation out, in;

         if (SLIDESHOW) { // animate in slideshow
            // Slideshow transitions come from app.SLIDESHOW_ANIMATION: 1, 2 and 3 mix slide and
            // fade, and any other value fades both ways. Direction is ignored here.
            switch (app.SLIDESHOW_ANIMATION) {
               case 1: // slide out, slide in
                  out = AnimationUtils.loadAnimation(ctx, R.anim.slide_out_left);
                  in = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_right);
                  break;

               case 2: // slide out, fade in
                  out = AnimationUtils.loadAnimation(ctx, R.anim.slide_out_left);
                  in = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
                  break;

               case 3: // fade out, slide in
                  out = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
                  in = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_right);
                  break;

               default: // fade out, fade in
                  out = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
                  in = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
                  break;
            }
         } else {
            // A manual swipe follows the finger: PREVIOUS slides the old image out to the right
            // and the new one in from the left, and NEXT does the opposite.
            out = AnimationUtils.loadAnimation(ctx, (direction == DIRECTION.PREVIOUS ? R.anim.slide_out_right
                  : R.anim.slide_out_left));
            in = AnimationUtils.loadAnimation(ctx, (direction == DIRECTION.PREVIOUS ? R.anim.slide_in_left
                  : R.anim.slide_in_right));
         }

         final ImageViewTouch newImageview = new ImageViewTouch(ctx, null);
         newImageview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
               LinearLayout.LayoutParams.MATCH_PARENT));
         // Views built here get the touch listener at once; the first view gets it in
         // firstImageReLoad.
         newImageview.setOnTouchListener(onImageTouch);

         imageview.startAnimation(out);
         newImageview.setImageBitmapReset(newbmp, true);

         llContent.removeAllViews();
         llContent.addView(newImageview);

         newImageview.startAnimation(in);

         // Each end listener commits only if the other animation has already ended, so the commit
         // runs in whichever listener fires last.
         in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
               if (out.hasEnded()) {
                  // Only now does imageview point at the new view, so the slideshow's zoom check
                  // uses the old view while the transition runs.
                  imageview = newImageview;

                  // The cursor moves only after the animations, so neighbour lookups during a
                  // transition are still relative to the old image.
                  if (direction == DIRECTION.PREVIOUS) {
                     app.albums.images.moveToPrevious();
                  } else {
                     app.albums.images.moveToNext();
                  }

                  getSupportActionBar().setTitle(app.albums.images.getCurrentImageName());
                  // Rebuilding the menu reruns onPrepareOptionsMenu, which points the share intent
                  // at the new image.
                  invalidateOptionsMenu();

                  try {
                     String filename = app.albums.images.getCurrentImageCanonicalName();
                     String description = app.albums.images.getImageDescription(filename);

                     // A note is toasted only when notes are enabled and the description is
                     // non-empty.
                     if (app.IMAGEVIEW_SHOW_NOTES && (description != null) &&!description.equals("")) {
                        Toast.makeText(ctx, description, Toast.LENGTH_LONG).show();
                     }
                  } catch (Exception e) {}
               }
            }
         });

         // Mirrors the in-animation listener, for the case where the out animation ends last.
         out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {
               if (in.hasEnded()) {
                  imageview = newImageview;

                  if (direction == DIRECTION.PREVIOUS) {
                     app.albums.images.moveToPrevious();
                  } else {
                     app.albums.images.moveToNext();
                  }

                  getSupportActionBar().setTitle(app.albums.images.getCurrentImageName());
                  invalidateOptionsMenu();

                  try {
                     String filename = app.albums.images.getCurrentImageCanonicalName();
                     String description = app.albums.images.getImageDescription(filename);

                     if (app.IMAGEVIEW_SHOW_NOTES && (description != null) &&!description.equals("")) {
                        Toast.makeText(ctx, description, Toast.LENGTH_LONG).show();
                     }
                  } catch (Exception e) {}
               }
            }
         });
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getSupportMenuInflater().inflate(R.menu.image_view, menu);

      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem slideShow = menu.findItem(R.id.mnuSlideshow);

      // The slideshow item's title shows the action a tap will take: stop while running, start
      // otherwise.
      if (SLIDESHOW) {
         slideShow.setTitle(app.res.getString(R.string.menu_slideShowStop));
      } else {
         slideShow.setTitle(app.res.getString(R.string.menu_slideShow));
      }

      MenuItem actionItem = menu.findItem(R.id.mnuSend);
      ShareActionProvider mShareProvider = (ShareActionProvider) actionItem.getActionProvider();
      // The share intent is refreshed on every prepare, so it always follows the current image.
      mShareProvider.setShareIntent(app.albums.images.getShareIntent());

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed = true;

      switch (item.getItemId()) {
         // Home and id 0 are left unconsumed so the framework handles them.
         case android.R.id.home:
         case 0:
            consumed = false;

            break;
         case R.id.mnuReload:
            // Runs the reload on the UI thread right away instead of posting it.
            new firstImageReLoad().run();
            break;

         case R.id.mnuSlideshow:
            // Turning it off removes the pending tick. Turning it on schedules the first tick
            // SLIDESHOW_DURATION seconds out, for example 5 gives 5000 ms.
            if (SLIDESHOW) {
               SLIDESHOW = false;

               h.removeCallbacks(slideRunner);
            } else {
               SLIDESHOW = true;

               h.postDelayed(slideRunner, app.SLIDESHOW_DURATION * 1000);
            }
            break;

         case R.id.mnuNotes:
            // The name is captured when the dialog opens, so OK saves the note to that image even
            // if the slideshow moves on meanwhile.
            final String imgname = app.albums.images.getCurrentImageCanonicalName();
            final EditText input = new EditText(this);

            // get current notes
            input.setText(app.albums.images.getImageDescription(imgname));

            AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(app.res.getString(R.string.iv10)).setMessage(
                  app.res.getString(R.string.iv11)).setView(input);

            alert.setPositiveButton(app.res.getString(R.string.buttonOk), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int whichButton) {
                  Editable value = input.getText();

                  app.albums.images.setImageDescription(imgname, value.toString());
               }
            });
            alert.setNegativeButton(app.res.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int whichButton) {}
            });
            alert.show();
            break;

         case R.id.mnuInfo:
            AlertDialog.Builder imageInfoBuilder = new AlertDialog.Builder(ctx);
            imageInfoBuilder.setIcon(android.R.drawable.ic_dialog_info);
            imageInfoBuilder.setView(app.albums.images.getFileInfo(ctx));
            imageInfoBuilder.setTitle(app.res.getString(R.string.menu_imageview_info));
            imageInfoBuilder.setPositiveButton(app.res.getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,
                                   int which) {
                  dialog.dismiss();
               }
            });
            imageInfoBuilder.show();

            break;

         case R.id.mnuDelete:
            AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ctx);

            deleteBuilder.setTitle(app.res.getString(R.string.iv7));
            deleteBuilder.setMessage(app.res.getString(R.string.iv8) + " " + app.albums.images.getCurrentImageName() + "?");
            deleteBuilder.setPositiveButton(app.res.getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,
                                   int which) {
                  // When delete returns true, the cursor resets to the first image, which is
                  // reloaded and titled. When it returns false, the screen closes with result 130.
                  boolean deleted = app.albums.images.delete(ctx);

                  if (deleted) {
                     app.albums.images.setFirstImage();

                     new firstImageReLoad().run();
                     getSupportActionBar().setTitle(app.albums.images.getCurrentImageName());
                     invalidateOptionsMenu();
                  } else {
                     setResult(130);
                     finish();
                  }
               }
            });
            deleteBuilder.setNegativeButton(app.res.getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,
                                   int which) {
                  dialog.dismiss();
               }
            });
            deleteBuilder.show();
            break;

         case R.id.mnuRotate:
            // The rotate dialog is built in code. Left posts a 270-degree turn and right a
            // 90-degree turn, after showing the spinner and dismissing the dialog.
            final AlertDialog rotateBuilder = new AlertDialog.Builder(ctx).create();

            rotateBuilder.setIcon(android.R.drawable.ic_dialog_info);

            // This local shadows the llContent field and holds only the dialog's contents.
            LinearLayout llContent = new LinearLayout(ctx);
            llContent.setPadding(10, 10, 10, 10);
            llContent.setOrientation(LinearLayout.VERTICAL);

            TextView txt = new TextView(ctx);
            txt.setText(app.res.getString(R.string.iv6));
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            llContent.addView(txt);

            Button btnLeft = new Button(ctx);
            btnLeft.setText(app.res.getString(R.string.buttonRotateLeft));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins go on the left button only, spacing it from the text above and the right
            // button below.
            params.setMargins(0, 20, 0, 10);
            btnLeft.setLayoutParams(params);

            llContent.addView(btnLeft);

            Button btnRight = new Button(ctx);
            btnRight.setText(app.res.getString(R.string.buttonRotateRight));

            llContent.addView(btnRight);

            btnLeft.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  ImageViewActivity.this.setSupportProgressBarIndeterminateVisibility(true);
                  // The 50 ms delay hands control back to the UI loop so the spinner can draw
                  // before the rotation runs on the same thread.
                  h.postDelayed(new rotateImage(270), 50);
                  rotateBuilder.dismiss();
               }
            });
            btnRight.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  ImageViewActivity.this.setSupportProgressBarIndeterminateVisibility(true);
                  h.postDelayed(new rotateImage(90), 50);
                  rotateBuilder.dismiss();
               }
            });

            rotateBuilder.setView(llContent);
            rotateBuilder.setTitle(app.res.getString(R.string.menu_imageview_rotate));
            rotateBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, app.res.getString(R.string.buttonCancel),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog,
                                         int which) {
                        dialog.dismiss();
                     }
                  });
            rotateBuilder.show();
            break;

         case R.id.mnuSettings:
            Intent op = new Intent(this, MainOptions.class);
            // Request code 40 makes onActivityResult relaunch this screen once settings close.
            startActivityForResult(op, 40);
            break;

         case R.id.mnuSetWallpaper:
            String packageName = app.getApplicationContext().getPackageName();
            // Wallpaper is offered only in the pro package; other packages get the onlyInPro
            // notice.
            if (!packageName.equals("com.gt3.gtphotoalbums3dpro")) {
               Tools.onlyInPro(ctx, app);
            } else {
               mImageCaptureUri = Uri.fromFile(new File(app.albums.images.getCurrentImageCanonicalName()));
               doCrop();
            }
            break;

         case R.id.mnuExit:
            // Result -10 tells the caller that the user chose Exit.
            setResult(-10);
            finish();
            break;
      }

      return consumed;
   }

   @Override
   protected void onActivityResult(int requestCode,
                                   int resultCode,
                                   Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // After settings, the screen finishes and relaunches itself without animation, keeping the
      // same touch pivot and current image, with the sort order reapplied in between.
      if (requestCode == 40) {
         Intent imageView = new Intent(ctx, ImageViewActivity.class);
         imageView.putExtra("touchX", receivedTouchX);
         imageView.putExtra("touchY", receivedTouchY);
         imageView.putExtra("imageName", app.albums.images.getCurrentImageName());
         imageView.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

         finish();

         app.setSortOrder();
         startActivityForResult(imageView, 30);
      }

      // Runs whatever the crop's result code. If the output file cannot be read or set, a failure
      // toast appears, and the file is deleted in either case.
      if (requestCode == CROP_FROM_CAMERA) {
         try {
            WallpaperManager wm = WallpaperManager.getInstance(ctx);
            // This path must match the EXTRA_OUTPUT file that doCrop gives the crop app.
            InputStream img = new FileInputStream(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg");
            try {
               wm.setStream(img);
            } finally {
               img.close();
            }

            Toast.makeText(ctx, "Wallpaper set!", Toast.LENGTH_SHORT).show();
         } catch (Exception e) {
            Toast.makeText(ctx, "Could not set wallpaper!", Toast.LENGTH_SHORT).show();
         }

         File f = new File(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg");
         f.delete();
      }
   }

   /**
    * Looks up activities for the crop action on image types. With none, a toast appears; with one,
    * it launches directly; with several, a chooser lists them, and each result comes back under
    * CROP_FROM_CAMERA.
    */
   private void doCrop() {
      final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

      Intent intent = new Intent("com.android.camera.action.CROP");
      intent.setType("image/*");

      List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

      int size = list.size();

      if (size == 0) {
         Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();

         return;
      } else {
         intent.setData(mImageCaptureUri);

         Display display = getWindowManager().getDefaultDisplay();

         Point psize = new Point();

         display.getSize(psize);

         // The crop is square at the display's longer side: a 720x1280 display asks for 1280x1280
         // with a 1:1 aspect.
         int cellSize = psize.x > psize.y ? psize.x : psize.y;

         intent.putExtra("outputX", cellSize);
         intent.putExtra("outputY", cellSize);
         intent.putExtra("aspectX", 1);
         intent.putExtra("aspectY", 1);
         intent.putExtra("scale", true);
         // The crop app is asked to write its result to the EXTRA_OUTPUT file rather than return
         // the bitmap in the result intent.
         intent.putExtra("return-data", false);

         intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()
               + "/gtphotoalbums.jpg")));

         if (size == 1) {
            // A copy gets the explicit component, leaving the query intent unchanged.
            Intent i = new Intent(intent);
            ResolveInfo res = list.get(0);

            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            startActivityForResult(i, CROP_FROM_CAMERA);
         } else {
            for (ResolveInfo res : list) {
               final CropOption co = new CropOption();

               co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
               co.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
               // Each option holds its own copy of the intent, so setting one component does not
               // affect the others.
               co.appIntent = new Intent(intent);

               co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

               cropOptions.add(co);
            }

            CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Choose Crop App");
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,
                                   int item) {
                  startActivityForResult(cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
               }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // mImageCaptureUri is the photo itself: only the crop's output file is removed.
                  if (mImageCaptureUri != null) {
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

   /**
    * Swipes reach the gesture detector only when the view is not zoomed in (scale at most 1), so
    * panning a zoomed image never switches it. The view always gets the event for its own pinch
    * and pan, and the event is always consumed.
    */
   private View.OnTouchListener onImageTouch = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
         if (((ImageViewTouch) v).getScale() <= 1) {
            mGest.onTouchEvent(event);
         }

         try {
            ((ImageViewTouch) v).onTouchEvent(event);
         } catch (Exception e) {}

         return true;
      }
   };

   /**
    * Runs on the UI thread via h. rotateBitmap returns a progress dialog whose cancel triggers
    * rotateListener to reload the image. The spinner is hidden afterwards even if rotation throws.
    */
   private class rotateImage implements Runnable {
      /**
       * The 90 default is always replaced by the constructor's argument.
       */
      int rDeg = 90;

      public rotateImage(int degrees) {
         rDeg = degrees;
      }

      @Override
      public void run() {
         try {
            ProgressDialog dlg = app.albums.images.rotateBitmap(ctx, rDeg);
            dlg.setOnCancelListener(rotateListener);
         } catch (Exception e) {}

         ImageViewActivity.this.setSupportProgressBarIndeterminateVisibility(false);
      }
   };

   /**
    * A zoomed-in image skips that tick's switch, but the next tick is always scheduled; only
    * removeCallbacks stops the loop.
    */
   private class onSlideTime implements Runnable {
      @Override
      public void run() {
         if (imageview.getScale() <= 1) {
            switchImage(DIRECTION.NEXT);
         }

         h.postDelayed(slideRunner, app.SLIDESHOW_DURATION * 1000);
      }
   };

   /**
    * Selects the named image in the background without the full-quality load, then updates the
    * view on the UI thread in onPostExecute.
    */
   class FirstImageWorker extends AsyncTask<Void, Void, Void> {
      String imageName = "";

      public FirstImageWorker(String image) {
         imageName = image;
      }
      @Override
      protected Void doInBackground(Void... params) {
         try {
            app.albums.images.setCurrentImage(imageName, false);
         } catch (Exception e) {}

         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         // If no image could be selected, the screen closes.
         if (!app.albums.images.isImageSelected()) {
            finish();

            cancel(true);
         } else {
            Bitmap lowQuality = app.albums.images.getCurrentImageBitmap();

            if (lowQuality != null) {
               Log.w("fi bitmap: ", Integer.toString(lowQuality.getHeight()));
            }

            String description = app.albums.images.getCurrentImageDescription();

            if (app.IMAGEVIEW_SHOW_NOTES && (description != null) &&!description.equals("")) {
               Toast.makeText(ctx, description, Toast.LENGTH_LONG).show();
            }

            if ((lowQuality != null) &&!lowQuality.isRecycled()) {
               // A bitmap smaller than the view in both dimensions gets FIT_CENTER: a 320x240
               // bitmap in a 720x1184 view is fitted, while a larger one keeps the current scale
               // type.
               if ((lowQuality.getWidth() < imageview.getWidth())
                     && (lowQuality.getHeight() < imageview.getHeight())) {
                  imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
               }

               imageview.setImageBitmap(lowQuality);

               getSupportActionBar().setTitle(app.albums.images.getCurrentImageName());
            }

            // The full-quality reload waits the length of the open animation, 500 ms by default.
            h.postDelayed(new firstImageReLoad(), ANIMATION_TIME);
         }
      }
   }

   /**
    * Swaps in the full-quality bitmap. MATRIX is restored first because the worker may have set
    * FIT_CENTER. If the bitmap is null or recycled, nothing changes and no listener or timer is
    * set.
    */
   private class firstImageReLoad implements Runnable {
      @Override
      public void run() {
         imageview.setScaleType(ImageView.ScaleType.MATRIX);

         Bitmap newbmp = app.albums.images.getCurrentImageBitmap(true);

         if ((newbmp != null) &&!newbmp.isRecycled()) {
            imageview.setImageBitmapReset(newbmp, true);
            imageview.setOnTouchListener(onImageTouch);

            // Existing comment covers the timer; the reload restarts it rather than adding a
            // second tick.
            if (SLIDESHOW) {
               // Also starts the timer when SLIDESHOW came from extras or a retained rotation
               // state, not only from the menu. A reload restarts the timer instead of adding one.
               h.removeCallbacks(slideRunner);
               h.postDelayed(slideRunner, app.SLIDESHOW_DURATION * 1000);
            }

            // Runs last, after the current image is shown and wired up.
            app.albums.images.preloadPreviousNext();
         }
      }
   }

   /**
    * Only horizontal speed past PIXELS_PER_SECOND counts. If the threshold were 800 px/s, vx 1000
    * goes to PREVIOUS, -1000 goes to NEXT, and 500 is left unconsumed.
    */
   private class GestureListener extends GestureDetector.SimpleOnGestureListener {
      @Override
      public boolean onFling(MotionEvent e1,
                             MotionEvent e2,
                             float velocityX,
                             float velocityY) {
         boolean consumed = true;

         if (velocityX > PIXELS_PER_SECOND) {
            switchImage(DIRECTION.PREVIOUS);
         } else if (velocityX < -PIXELS_PER_SECOND) {
            switchImage(DIRECTION.NEXT);
         } else {
            consumed = false;
         }

         return consumed;
      }
   };

   /**
    * Cancelling the rotate progress dialog reloads the current image into the view.
    */
   DialogInterface.OnCancelListener rotateListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
         new firstImageReLoad().run();
      }
   };
}
