/*
 * Builds the inner content of a Google Maps marker info window from the marker's title and
 * snippet.
 */
package com.pririza.android.maps;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pririza.android.R;

public class MapInfoAdapter implements GoogleMap.InfoWindowAdapter {
	private LayoutInflater inflater = null;
	
	public MapInfoAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View v = inflater.inflate(R.layout.map_info_popup, null);
		TextView text = (TextView) v.findViewById(R.id.map_info_popup_title);
		text.setText(marker.getTitle());
		text = (TextView) v.findViewById(R.id.map_info_popup_snippet);
		text.setText(marker.getSnippet());
		return v;
	}

}
