package com.veltaren.vigilante.component;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose lines are justified between words on API 26 and later. Older versions keep the
 * TextView's normal alignment.
 */
public class JustifiedTextView extends TextView {

	public JustifiedTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public JustifiedTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
		}
	}
}
