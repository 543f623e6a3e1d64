/*
 * List row showing a place title with a check mark, filled from a JSON object by parse, which also
 * keeps the name and coordinates for later reads.
 */
package com.cydanix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydanix.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationListItem extends RelativeLayout {

	private TextView title;
	private ImageView selected;

	/**
	 * Holds latitude at index 0 and longitude at index 1; stays 0,0 until parse reads them.
	 */
	private double[] location = new double[2];
	private String locationName;

	public LocationListItem(Context context) {
		super(context);
		init();
	}

	public LocationListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LocationListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Returns the internal array itself, so changes made by the caller show up here.
	 */
	public double[] getLocation() {
		return location;
	}

	public String getLocationName() {
		return locationName;
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.widget_locationitem, this);
		title = (TextView) findViewById(R.id.locationitem_title);
		selected = (ImageView) findViewById(R.id.locationitem_selected);
	}

	/**
	 * Only toggles the check mark's visibility; super is not called, so the view's own selected
	 * state stays unchanged.
	 */
	@Override
	public void setSelected(boolean select) {
		if (select) {
			selected.setVisibility(VISIBLE);
		} else {
			selected.setVisibility(GONE);
		}
	}

	/**
	 * Reads title, lat and lon in that order, and a missing key stops the rest. An object lacking
	 * lat keeps the new title but the old coordinates, and the exception is only printed.
	 */
	public void parse(JSONObject json) {
		try {
			locationName = json.getString("title");
			title.setText(locationName);

			location[0] = json.getDouble("lat");
			location[1] = json.getDouble("lon");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
