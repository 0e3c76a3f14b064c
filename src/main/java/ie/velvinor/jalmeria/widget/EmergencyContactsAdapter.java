/*
 * Adapter that builds a new EmergencyContactRow for each position and passes it the full contact
 * list, so any row's switch can post every contact.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ie.velvinor.delphinus.domain.Ice;

import java.util.List;

public class EmergencyContactsAdapter extends ArrayAdapter<Ice> {

    /**
     * The same list given to the superclass, kept so that each row receives the whole list
     * alongside its own item.
     */
    private List<Ice> emergencyContacts;

    public EmergencyContactsAdapter(Context context, int resource, List<Ice> emergencyContacts) {
        super(context, resource, emergencyContacts);
        this.emergencyContacts = emergencyContacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmergencyContactRow emergencyContactRow = new EmergencyContactRow(getContext(), 
                this.getItem(position), 
                emergencyContacts);
        // Only position 0 keeps its top divider.
        if(position > 0) {
            emergencyContactRow.hideTopDivider();
        }
        return emergencyContactRow;
    }
}
