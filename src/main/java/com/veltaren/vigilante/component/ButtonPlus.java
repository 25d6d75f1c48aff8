package com.veltaren.vigilante.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.veltaren.vigilante.util.VigilanteConfig;

/**
 * Button drawn with the app font VigilanteConfig.FONTE_PADRAO. The style set in XML (bold,
 * italic) is kept. A font that cannot be loaded leaves the current typeface.
 */
public class ButtonPlus extends Button {

	public ButtonPlus(final Context context) {
		super(context);
		init(context);
	}

	public ButtonPlus(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ButtonPlus(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context ctx) {
		if (!isInEditMode()) {
			TextViewPlus.aplicarFonte(this, ctx, VigilanteConfig.FONTE_PADRAO);
		}
	}
}
