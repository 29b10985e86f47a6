/*
 * A map cluster item holding a fixed position, title and snippet. showMapInfo opens a dialog for
 * it with buttons to open the facility's detail screen, dial its phone number, or start navigation
 * to the snippet text.
 */
package com.pririza.android.maps;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.pririza.android.R;
import com.pririza.android.main.LocationDetailActivity;
import com.pririza.android.model.Facility;

public class MyClusterItem implements ClusterItem {
    private final LatLng mPosition;
    private final String mSnippet;
    private final String mTitle;
    
    public MyClusterItem(double lat, double lng, String snippet, String title) {
        mPosition = new LatLng(lat, lng);
        mSnippet = snippet;
        mTitle = title;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
    
    @Override
    public String getSnippet() {
    	return mSnippet;
    }
    
    @Override
    public String getTitle() {
    	return mTitle;
    }
    
    public void showMapInfo(final Context context, final Facility clickedFacility) {
		LayoutInflater factory = LayoutInflater.from(context);
		View view = factory.inflate(R.layout.map_info_dialog, null);
		final AlertDialog alertD = new AlertDialog.Builder(context).create();
		TextView text = (TextView) view.findViewById(R.id.map_info_window_title);
		text.setText(getTitle());
		text = (TextView) view.findViewById(R.id.map_info_window_snippet);
		text.setText(getSnippet());
		text = (TextView) view.findViewById(R.id.map_info_wait_time);
		
		// An empty wait time hides both the text and its icon rather than showing the "(hr:min)"
		// suffix alone.
		if(clickedFacility.getWaitTime().length() > 0) {
			text.setText(clickedFacility.getWaitTime() + "(hr:min)");
		} else {
			text.setVisibility(View.GONE);
			ImageView iconView = (ImageView) view.findViewById(R.id.map_info_wait_time_icon);
			iconView.setVisibility(View.GONE);
		}
		
		Button button = (Button) view.findViewById(R.id.map_info_ok_button);
		button.setOnClickListener(new View.OnClickListener() {
			// Opens the details with the context the dialog was shown in, then dismisses the
			// dialog.
			public void onClick(View v) {
				openDetails(context, clickedFacility);
				alertD.dismiss();
			}
		});
		button = (Button) view.findViewById(R.id.map_info_call_button);
		
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String phoneNumber = clickedFacility.getPhone();
				// Dashes and brackets are stripped before building the tel: URI, so "(555)
				// 123-4567" becomes "tel:555 1234567"; spaces stay.
				if(phoneNumber != null) {
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						String uri = "tel:" + phoneNumber.replace("-", "").replace("(", "").replace(")", "");
						intent.setData(Uri.parse(uri));
						
						context.startActivity(intent);
					} catch (ActivityNotFoundException t) {
						Log.e("", "Could not call given phone number", t);
					}
				} else {
					Toast toast = Toast.makeText(context, "The selected location currently does not have a phone number.", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
		
		button = (Button) view.findViewById(R.id.map_info_get_directions_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The snippet is the navigation query, URI-encoded so spaces and commas in an
				// address survive.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(getSnippet())));
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException t) {
					Log.e("", "Could not open directions", t);
				}
			}
		});
		alertD.setView(view);
		alertD.show();
    }
    
    /**
     * Launches the detail activity with an intent built from the clicked facility.
     */
    private void openDetails(Context context, Facility clickedFacility) {
    	new LocationDetailActivity();
		context.startActivity(LocationDetailActivity.newIntent(context, clickedFacility));
    }

}
