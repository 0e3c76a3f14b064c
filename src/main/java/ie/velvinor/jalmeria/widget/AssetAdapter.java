/*
 * Array adapter that shows Asset items as AssetRow views, where only the first row keeps its top
 * divider.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ie.velvinor.delphinus.domain.Asset;

import java.util.List;

public class AssetAdapter extends ArrayAdapter<Asset> {

    public AssetAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public AssetAdapter(Context context, int resource, List<Asset> emergencyContacts) {
        super(context, resource, emergencyContacts);
    }

    public AssetAdapter(Context context, int resource, Asset[] emergencyContacts) {
        super(context, resource, emergencyContacts);
    }

    public AssetAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public AssetAdapter(Context context, int resource, int textViewResourceId,
            List<Asset> emergencyContacts) {
        super(context, resource, textViewResourceId, emergencyContacts);
    }

    public AssetAdapter(Context context, int resource, int textViewResourceId, Asset[] emergencyContacts) {
        super(context, resource, textViewResourceId, emergencyContacts);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh AssetRow is built on every call and convertView is never reused, so no state
        // from an earlier row can carry over.
        AssetRow assetRow = new AssetRow(getContext(), this.getItem(position));
        // Each new row starts with its divider shown, so hiding it for positions 1 and up is
        // enough, and position 0 keeps its divider.
        if(position > 0) {
            assetRow.hideTopDivider();
        }
        return assetRow;
    }
}
