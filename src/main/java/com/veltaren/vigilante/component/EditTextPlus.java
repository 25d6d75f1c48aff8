package com.veltaren.vigilante.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.veltaren.vigilante.util.VigilanteConfig;

/**
 * EditText drawn with the app font VigilanteConfig.FONTE_PADRAO. The style set in XML (bold,
 * italic) is kept. A font that cannot be loaded leaves the current typeface.
 */
public class EditTextPlus extends EditText {

	public EditTextPlus(final Context context) {
		super(context);
		init(context);
	}

	public EditTextPlus(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EditTextPlus(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context ctx) {
		if (!isInEditMode()) {
			TextViewPlus.aplicarFonte(this, ctx, VigilanteConfig.FONTE_PADRAO);
		}
	}
}
