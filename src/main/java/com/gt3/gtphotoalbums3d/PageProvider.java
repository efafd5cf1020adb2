package com.gt3.gtphotoalbums3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Gives the curl view the album's photos as pages, each fitted into the page's size.
 */
public class PageProvider implements CurlView.PageProvider {
	private GTPhotoAlbums3DApplication app;
	private int lastPreload = -1;

	public PageProvider(Context ctx) {
		this.app = (GTPhotoAlbums3DApplication) ctx.getApplicationContext();
	}

	@Override
	public int getPageCount() {
		return this.app.albums.images3D.getCount();
	}

	@Override
	public void updatePage(CurlView.Page page, int width, int height, int index) {
		Bitmap b = this.app.albums.images3D.getBitmap(index);
		if (b == null || b.isRecycled() || width <= 0 || height <= 0) {
			return;
		}
		// Scale to fit inside the page and centre it; a 400x300 photo on a 200x200 page is 200x150.
		float scale = Math.min((float) width / b.getWidth(), (float) height / b.getHeight());
		int w = Math.round(b.getWidth() * scale);
		int h = Math.round(b.getHeight() * scale);
		Bitmap fitted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(fitted);
		c.drawColor(Color.WHITE);
		int left = (width - w) / 2;
		int top = (height - h) / 2;
		c.drawBitmap(b, null, new Rect(left, top, left + w, top + h), null);
		page.setTexture(fitted);
		// The preload window follows the page being turned to.
		if (index != this.lastPreload) {
			this.lastPreload = index;
			this.app.albums.images3D.triggerPreload(index);
		}
	}
}
