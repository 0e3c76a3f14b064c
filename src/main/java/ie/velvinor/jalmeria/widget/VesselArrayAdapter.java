/*
 * Shows each Vessel's name in a spinner_item row for both the closed spinner and its drop-down
 * list, since getView and getDropDownView share one builder. A vessel whose name equals the
 * addVesselPrompt string is drawn as dark gray text on a gray background.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.view.TypefacedTextView;

import jalmeria.R;

public class VesselArrayAdapter extends ArrayAdapter<Vessel> {

	public VesselArrayAdapter(Context context, int resource, Vessel[] objects) {
		super(context, resource, objects);
	}

	/*---------------------------------------------------------------------------------*/

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getVesselView(position, convertView, parent);
	}

	/*---------------------------------------------------------------------------------*/

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getVesselView(position, convertView, parent);
	}

	/*---------------------------------------------------------------------------------*/

	private View getVesselView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is ignored.
		final TypefacedTextView rowView = (TypefacedTextView) LayoutInflater.from(this.getContext()).inflate(R.layout.spinner_item, parent, false);

		final Vessel vessel = getItem(position);

		if(vessel != null) {
			rowView.setText(vessel.getName());

			// The placeholder entry is found by comparing its text with the localized resource
			// string; getName must be non-null here or equals throws.
			if(vessel.getName().equals(getContext().getResources().getString(R.string.addVesselPrompt))) {
				rowView.setTextColor(Color.DKGRAY);
				rowView.setBackgroundColor(Color.GRAY);
			}
		}

		return rowView;
	}
}
