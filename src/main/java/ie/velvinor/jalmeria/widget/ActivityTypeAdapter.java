package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.jalmeria.domain.Activity;

import jalmeria.R;

/**
 * Shows trip types (activities) in a spinner by their description in the device language, for
 * both the closed view and the drop-down list.
 */
public class ActivityTypeAdapter extends ArrayAdapter<Activity> {

	public ActivityTypeAdapter(Context context, int resource, Activity[] objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getActivityView(position, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getActivityView(position, parent);
	}

	private View getActivityView(int position, ViewGroup parent) {
		final TypefacedTextView rowView = (TypefacedTextView) LayoutInflater.from(this.getContext()).inflate(R.layout.spinner_item, parent, false);

		final Activity activity = getItem(position);

		if (activity != null) {
			String description = activity.byLanguage(DelphinusApplication.getLocale().getLanguage());
			// An activity without a description in the device language shows its id.
			rowView.setText(description != null ? description : activity.get_id());
		}

		return rowView;
	}
}
