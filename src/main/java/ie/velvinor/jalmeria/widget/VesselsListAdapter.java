/*
 * Builds a fresh VesselListRow for every position and ignores convertView. It hides the top
 * divider on every row after the first, so only the first row has a line above it.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ie.velvinor.delphinus.domain.Vessel;

import java.util.List;

public class VesselsListAdapter extends ArrayAdapter<Vessel> {

	public VesselsListAdapter(Context context, int resource, List<Vessel> vessels) {
		super(context, resource, vessels);
	}
	
	/*---------------------------------------------------------------------------------*/
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VesselListRow vesselListRow = new VesselListRow(getContext(), getItem(position));
		
		if(position > 0) {
			vesselListRow.hideTopDivider();
		}
		
		return vesselListRow;
	}
}
