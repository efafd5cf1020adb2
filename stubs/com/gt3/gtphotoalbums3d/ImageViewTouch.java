package com.gt3.gtphotoalbums3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stand-in for the outside zoomable image view: shows a bitmap fitted and centred, zooms on a
 * pinch and pans a zoomed image on a drag.
 */
public class ImageViewTouch extends ImageView {
	private float scale = 1f;
	private float panX = 0f;
	private float panY = 0f;
	private float startDistance = 0f;
	private float startScale = 1f;
	private float lastX;
	private float lastY;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/** Shows the bitmap fitted and centred; reset also goes back to the fitted zoom. */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		setScaleType(ScaleType.MATRIX);
		setImageBitmap(bitmap);
		if (reset) {
			this.scale = 1f;
			this.panX = 0f;
			this.panY = 0f;
		}
		applyMatrix();
	}

	/** The zoom relative to the fitted image: 1 is fitted. */
	public float getScale() {
		return this.scale;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		applyMatrix();
	}

	private void applyMatrix() {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0 || getScaleType() != ScaleType.MATRIX) {
			return;
		}
		float bw = getDrawable().getIntrinsicWidth(), bh = getDrawable().getIntrinsicHeight();
		float fit = Math.min(getWidth() / bw, getHeight() / bh) * this.scale;
		Matrix m = new Matrix();
		m.postScale(fit, fit);
		m.postTranslate((getWidth() - bw * fit) / 2 + this.panX, (getHeight() - bh * fit) / 2 + this.panY);
		setImageMatrix(m);
	}

	private static float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				this.startDistance = distance(e);
				this.startScale = this.scale;
				break;
			case MotionEvent.ACTION_DOWN:
				this.lastX = e.getX();
				this.lastY = e.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (e.getPointerCount() > 1 && this.startDistance > 0) {
					this.scale = Math.max(1f, this.startScale * distance(e) / this.startDistance);
					if (this.scale == 1f) {
						this.panX = 0f;
						this.panY = 0f;
					}
				} else if (this.scale > 1f) {
					this.panX += e.getX() - this.lastX;
					this.panY += e.getY() - this.lastY;
				}
				this.lastX = e.getX();
				this.lastY = e.getY();
				applyMatrix();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				this.startDistance = 0f;
				// The finger that stays down goes on panning from where it is.
				int stay = e.getActionIndex() == 0 ? 1 : 0;
				this.lastX = e.getX(stay);
				this.lastY = e.getY(stay);
				break;
		}
		return true;
	}
}
