package com.gt3.gtphotoalbums3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the OpenGL page-curl view, which no package registry serves. It draws the current
 * page (in two-page mode the facing pages, the current index being the right one) inside the
 * margins without any curl effect, and a horizontal drag turns the page.
 */
public class CurlView extends View {
	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	public interface PageProvider {
		int getPageCount();

		void updatePage(Page page, int width, int height, int index);
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	/** One page's image, copied as a texture upload would copy it. */
	public static class Page {
		private Bitmap texture;

		public void setTexture(Bitmap b) {
			this.texture = b == null ? null : b.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	private int viewMode = SHOW_ONE_PAGE;
	private boolean allowLastPageCurl = true;
	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private int currentIndex = 0;
	private float[] margins = new float[4];
	private Page leftPage = new Page();
	private Page rightPage = new Page();
	private float downX;
	private boolean dragging = false;

	public CurlView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		updatePages();
	}

	public void setAllowLastPageCurl(boolean allow) {
		this.allowLastPageCurl = allow;
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		updatePages();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		this.sizeChangedObserver = observer;
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(int index) {
		int last = this.pageProvider == null ? index : this.pageProvider.getPageCount() - (this.allowLastPageCurl ? 0 : 1);
		this.currentIndex = Math.max(0, Math.min(index, last));
		updatePages();
	}

	/** Margins as fractions of the view's size. */
	public void setMargins(float left, float top, float right, float bottom) {
		this.margins = new float[] { left, top, right, bottom };
		updatePages();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if (this.sizeChangedObserver != null) {
			this.sizeChangedObserver.onSizeChanged(w, h);
		}
		updatePages();
	}

	/**
	 * Claims the finger-down and every move, so the rest of the gesture arrives; a drag turns the
	 * page. Only a finger-up that ended no drag (a tap) returns false.
	 */
	public boolean onTouch(View v, MotionEvent me) {
		switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.downX = me.getX();
				this.dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				this.dragging |= Math.abs(me.getX() - this.downX) > getWidth() / 10f;
				return true;
			case MotionEvent.ACTION_UP:
				this.dragging |= Math.abs(me.getX() - this.downX) > getWidth() / 10f;
				if (this.dragging) {
					int step = this.viewMode == SHOW_TWO_PAGES ? 2 : 1;
					setCurrentIndex(this.currentIndex + (me.getX() < this.downX ? step : -step));
				}
				return this.dragging;
			default:
				return this.dragging;
		}
	}

	private RectF pageRect(boolean left) {
		float w = getWidth(), h = getHeight();
		RectF r = new RectF(w * this.margins[0], h * this.margins[1], w * (1 - this.margins[2]), h * (1 - this.margins[3]));
		if (this.viewMode == SHOW_TWO_PAGES) {
			if (left) {
				r.right = w / 2;
			} else {
				r.left = w / 2;
			}
		}
		return r;
	}

	private void updatePages() {
		if (this.pageProvider == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int count = this.pageProvider.getPageCount();
		fill(this.rightPage, pageRect(false), this.currentIndex, count);
		fill(this.leftPage, pageRect(true), this.viewMode == SHOW_TWO_PAGES ? this.currentIndex - 1 : -1, count);
		invalidate();
	}

	private void fill(Page page, RectF r, int index, int count) {
		page.texture = null;
		if (index >= 0 && index < count) {
			this.pageProvider.updatePage(page, Math.round(r.width()), Math.round(r.height()), index);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		if (this.leftPage.texture != null) {
			canvas.drawBitmap(this.leftPage.texture, null, pageRect(true), null);
		}
		if (this.rightPage.texture != null) {
			canvas.drawBitmap(this.rightPage.texture, null, pageRect(false), null);
		}
	}
}
