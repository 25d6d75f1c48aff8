// Stand-in for the Google Maps Android API (com.google.android.gms.maps): a platform Fragment holding a GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The map exists from construction. The view: FrameLayout -> [map surface, RelativeLayout ->
 * {View id 1, ImageView id 2 (the my-location button)}], the structure of the real map's controls.
 */
public class MapFragment extends Fragment {

	private static final int ID_CONTROLS = 1;
	private static final int ID_MY_LOCATION_BUTTON = 2;

	private final GoogleMap mMap = new GoogleMap();

	public MapFragment() {
	}

	/**
	 * Returns the same map whether or not onCreateView has run. The real MapFragment's getMap
	 * returns null while the fragment's view is not ready.
	 */
	public final GoogleMap getMap() {
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		FrameLayout root = new FrameLayout(context);

		View surface = new View(context);
		root.addView(surface, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout controls = new RelativeLayout(context);
		View controlsAnchor = new View(context);
		controlsAnchor.setId(ID_CONTROLS);
		controls.addView(controlsAnchor, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ImageView myLocationButton = new ImageView(context);
		myLocationButton.setId(ID_MY_LOCATION_BUTTON);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		controls.addView(myLocationButton, buttonParams);
		root.addView(controls, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mMap.setView(surface);
		return root;
	}

	@Override
	public void onDestroyView() {
		mMap.setView(null);
		super.onDestroyView();
	}
}
