/*
 * Spinner adapter over strings that shows each item in a TextView using a font loaded from the
 * app's assets, in both the closed spinner and its drop-down list. Both overrides let ArrayAdapter
 * build the view and then set the typeface. If loading the font throws, the error is logged and a
 * null typeface is passed on.
 */
package com.veltaren.vigilante.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SpinnerAdapterPlus extends ArrayAdapter<String> {

	private static final String TAG = "Spinner";

	public SpinnerAdapterPlus(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public SpinnerAdapterPlus(Context context, int textViewResourceId,
			List<String> lista) {
		super(context, textViewResourceId, lista);
	}

	@Override
	public TextView getView(int position, View convertView, ViewGroup parent) {

		// The cast relies on ArrayAdapter building the row from textViewResourceId, which must be
		// a TextView layout.
		TextView v = (TextView) super.getView(position, convertView, parent);
		
		Typeface myFont = null;
		try {
			myFont = Typeface.createFromAsset(getContext().getAssets(),
					"fonts/AauxPro-Light.ttf");
		} catch (Exception e) {
			Log.e(TAG, "Could not get typeface: " + e.getMessage());
		}

		v.setTypeface(myFont);

		return v;
	}

	@Override
	public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
		
		// Calls getView rather than the superclass drop-down method, so drop-down rows use the
		// same layout as the closed spinner, padded by 15 pixels on every side.
		TextView v = (TextView) super.getView(position, convertView, parent);
		
		v.setPadding(15,15,15,15);
		
		Typeface myFont = null;
		
		try {
			myFont = Typeface.createFromAsset(getContext().getAssets(),
					"fonts/AauxPro-Light.ttf");
		} catch (Exception e) {
			Log.e(TAG, "Could not get typeface: " + e.getMessage());
		}

		v.setTypeface(myFont);

		return v;
	}
}
