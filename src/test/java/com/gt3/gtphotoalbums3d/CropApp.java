/*
 * Plays the part of an outside crop app in Robolectric tests. install registers a fake activity
 * whose filter matches the crop action on image data, so the app can find it. answer takes the
 * next intent the given activity started, checks that it names the photo, copies the photo to the
 * output file the intent asks for, and sends back RESULT_OK. Call install before the app looks for
 * a cropper, and answer after the app has started one.
 */
package com.gt3.gtphotoalbums3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Plays a crop app's part: resolvable for the crop action, it writes its output file and answers. */
final class CropApp {
	private CropApp() {
	}

	static void install(Context ctx, String name) throws Exception {
		// The package is built from name, so installing twice with different names, as the
		// wallpaper test does, gives two separate croppers.
		ComponentName crop = new ComponentName("com.example." + name, "com.example." + name + ".Crop");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(crop);
		IntentFilter f = new IntentFilter("com.android.camera.action.CROP");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("image/*");
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(crop, f);
	}

	static void answer(Activity from, String photo) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		org.junit.Assert.assertEquals(Uri.fromFile(new File(photo)), i.getData());
		// REPLACE_EXISTING lets the copy overwrite an output file that already exists; without it
		// the copy would throw.
		Files.copy(new File(photo).toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(from).receiveResult(i, Activity.RESULT_OK, null);
	}
}
