/*
 * Cluster renderer for CustomClusterMarker items. A single item is drawn with the icon, title and
 * snippet of its wrapped MarkerOptions. A group is drawn as a cluster only while the configured
 * map zoom is below the maximum clustering zoom.
 */
package com.veltaren.vigilante.marker;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.veltaren.vigilante.util.VigilanteConfig;

public class MarkerRenderer extends DefaultClusterRenderer<CustomClusterMarker> {

	private Context mContext;
	private GoogleMap mGoogleMap;
	private ClusterManager<CustomClusterMarker> mClusterManager;
	
	/**
	 * @param context
	 * @param map
	 * @param clusterManager
	 */
	public MarkerRenderer(Context context, GoogleMap map, ClusterManager<CustomClusterMarker> clusterManager) {
		super(context, map, clusterManager);
		
		mContext = context;
		mGoogleMap = map;
		mClusterManager = clusterManager;
		
	}

	@Override
	protected void onBeforeClusterItemRendered(
			CustomClusterMarker clusterMarker, MarkerOptions markerOptions) {
		

		// Copying the icon, title and snippet makes the rendered marker match the wrapped options.
		markerOptions
			.icon(clusterMarker.getMarker().getIcon())
			.title(clusterMarker.getMarker().getTitle())
			.snippet(clusterMarker.getMarker().getSnippet());
	}

	@Override
	protected boolean shouldRenderAsCluster(
			Cluster<CustomClusterMarker> cluster) {
		// The zoom test reads static config, not the cluster or the map; e.g. with MAP_ZOOM 15 and
		// MAX_CLUSTER_ZOOM 16, a group of 3 stays a cluster, while at MAP_ZOOM 16 it splits into
		// single markers. A group of one is never a cluster.
		return cluster.getSize() > 1
				&& (VigilanteConfig.MAP_ZOOM < VigilanteConfig.MAX_CLUSTER_ZOOM);
	}

	
}
