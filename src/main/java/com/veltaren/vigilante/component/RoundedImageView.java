/*
 * Gives an image rounded corners by painting a light-grey fill over everything outside a rounded
 * rectangle, after the normal image draw. onDraw builds the clip path and paint in init on the
 * first draw where both stored dimensions are still zero, using the view's size at that moment.
 * Later draws reuse them, so resizing the view does not rebuild the path.
 */
package com.veltaren.vigilante.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView 
{
	/**
	 * Static, so it is shared by every instance; init is the only place that reads it, so changing
	 * it after a view's first draw does not affect that view.
	 */
	public static float radius = 5.0f;
    
	private Path mClipPath;
	private Paint mPaint; 
	private RectF mRect;
    private int mWidth = 0;
    private int mHeight = 0;
    
    public RoundedImageView(final Context context) {
           super(context);
    }
	public RoundedImageView(final Context context, final AttributeSet attrs) {
	   super(context, attrs);
	}
	
	public RoundedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
	   super(context, attrs, defStyle);
	}
	
	//===== Method called on the first draw ========
	private void init() 
	{
        this.mClipPath = new Path();
        mWidth = getWidth();
        mHeight = getHeight();
        mRect = new RectF(0, 0, mWidth, mHeight);
        this.mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        // Inverse winding makes the filled region everything outside the rounded rectangle, so
        // drawing the path paints only the corners.
        this.mClipPath.setFillType(Path.FillType.INVERSE_WINDING);

        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
        this.mPaint.setColor( 0xfff3f3f3 );
        this.mPaint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {	
	   if ( mWidth == 0 && mHeight == 0 ){
		   init();
	   }
	   super.onDraw(canvas);
	   
	   // This draw must come after super.onDraw so the corner fill covers the image rather than
	   // being hidden under it.
	   canvas.drawPath(this.mClipPath, mPaint);
	}
}
