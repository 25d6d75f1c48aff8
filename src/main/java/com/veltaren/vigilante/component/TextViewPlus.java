package com.veltaren.vigilante.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.veltaren.vigilante.util.VigilanteConfig;

/**
 * TextView drawn with the app font VigilanteConfig.FONTE_PADRAO, or with another font from the
 * assets through setCustomFont. The style set in XML (bold, italic) is kept. A font that cannot be
 * loaded leaves the current typeface.
 */
public class TextViewPlus extends TextView {

	private static final String TAG = "TextViewPlus";

	public TextViewPlus(final Context context) {
		super(context);
		init(context);
	}

	public TextViewPlus(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TextViewPlus(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context ctx) {
		if (!isInEditMode()) {
			setCustomFont(ctx, VigilanteConfig.FONTE_PADRAO);
		}
	}

	/**
	 * @return false when the asset could not be loaded
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		return aplicarFonte(this, ctx, asset);
	}

	/**
	 * Puts the font of the asset on the view, keeping its style; shared with ButtonPlus and
	 * EditTextPlus. Returns false, leaving the current typeface, when the asset could not be loaded.
	 */
	static boolean aplicarFonte(TextView view, Context ctx, String asset) {
		Typeface fonte;
		try {
			fonte = Typeface.createFromAsset(ctx.getAssets(), asset);
		} catch (Exception e) {
			Log.e(TAG, "Could not get typeface: " + e.getMessage());
			return false;
		}

		Typeface atual = view.getTypeface();
		view.setTypeface(fonte, atual != null ? atual.getStyle() : Typeface.NORMAL);
		return true;
	}
}
