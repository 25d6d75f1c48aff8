package com.veltaren.vigilante.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image in the view and lets the user zoom it with two fingers (up to
 * MAX_ESCALA times the fitted size) and drag it. The image is kept centred on any axis where it is
 * smaller than the view, and its edges are not dragged inside the view on the other axes.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ESCALA = 4f;

	private final Matrix mMatrix = new Matrix();
	private final PointF mUltimoToque = new PointF();
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Zoom relative to the fitted image; 1 is the fitted size.
	 */
	private float mEscala = 1f;

	public TouchImageView(final Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		reiniciarZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reiniciarZoom();
	}

	/**
	 * Back to scale 1: the image fitted and centred in the view.
	 */
	private void reiniciarZoom() {
		mEscala = 1f;
		mMatrix.reset();
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
				&& getWidth() > 0 && getHeight() > 0) {
			mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mUltimoToque.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mUltimoToque.x, event.getY() - mUltimoToque.y);
				aplicarMatriz();
			}
			mUltimoToque.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on with a finger that stays down, from where that finger is.
			int restante = event.getActionIndex() == 0 ? 1 : 0;
			mUltimoToque.set(event.getX(restante), event.getY(restante));
			break;
		default:
			break;
		}
		return true;
	}

	private void aplicarMatriz() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF imagem = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(imagem);
			mMatrix.postTranslate(ajuste(imagem.left, imagem.right, getWidth()),
					ajuste(imagem.top, imagem.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}

	/**
	 * Shift along one axis that centres an image smaller than the view, or closes a gap left at one
	 * edge by an image larger than the view.
	 */
	private static float ajuste(float inicio, float fim, float tamanhoView) {
		float tamanho = fim - inicio;
		if (tamanho <= tamanhoView) {
			return (tamanhoView - tamanho) / 2f - inicio;
		}
		if (inicio > 0) {
			return -inicio;
		}
		if (fim < tamanhoView) {
			return tamanhoView - fim;
		}
		return 0;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float novaEscala = Math.max(1f, Math.min(MAX_ESCALA, mEscala * detector.getScaleFactor()));
			float fator = novaEscala / mEscala;
			mEscala = novaEscala;
			mMatrix.postScale(fator, fator, detector.getFocusX(), detector.getFocusY());
			aplicarMatriz();
			return true;
		}
	}
}
