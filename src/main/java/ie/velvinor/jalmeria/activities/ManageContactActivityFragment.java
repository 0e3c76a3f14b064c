/*
 * Fragment whose view is simply the inflated fragment_manage_contact layout.
 */
package ie.velvinor.jalmeria.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jalmeria.R;

public class ManageContactActivityFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(
				R.layout.fragment_manage_contact,
				container,
				false);
	}
}
