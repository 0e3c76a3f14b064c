/*
 * String array adapter whose rows report taps by sending a local broadcast that carries the tapped
 * row's position. Rows are inflated from jalmeria_list_row and recycled through a ViewHolder
 * stored as the view's tag. Subclasses must assign broadcastAction and broadcastExtra, which the
 * touch listener reads when the finger lifts.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

import jalmeria.R;

public class BasicJalmeriaBroadcastListAdapter extends ArrayAdapter<String> {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Left unset here; a subclass assigns the intent action used for the tap broadcast.
     */
    protected String broadcastAction;
    /**
     * Key under which the row position is put in the broadcast intent.
     */
    protected String broadcastExtra;
    private ViewHolder viewHolder;
    
    
    public BasicJalmeriaBroadcastListAdapter(Context context, int resource, List<String> objects, LocalBroadcastManager localBroadcastManager) {
        super(context, resource, objects);
        this.localBroadcastManager = localBroadcastManager;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // check to see if we need to recycle a view 
        if (convertView == null) {
            
            // we need to create a new view
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.jalmeria_list_row, parent, false);
            
            // cache the views for next time
            viewHolder = new ViewHolder();
            viewHolder.valueTextView = (TextView) convertView.findViewById(R.id.rowName);
            viewHolder.topDivider = convertView.findViewById(R.id.topDivider);
            viewHolder.chevron = convertView.findViewWithTag("chevron");

            convertView.setTag(viewHolder);
        } 
        else {
            // recycle existing view
            viewHolder = (ViewHolder) convertView.getTag();
            
        }
        
        // update the view with text
        String item = getItem(position);
        // Items containing "--" show only the text between the first "--" and any next one; for
        // example "about--Licences" shows "Licences" and "a--b--c" shows "b".
        if(aboutMenuOption(item)) {
            String aboutMenuOptionFullValue = item;
            String aboutMenuOption;
            aboutMenuOption = aboutMenuOptionFullValue.split("--")[1];
            viewHolder.valueTextView.setText(aboutMenuOption);
        }
        else {
            viewHolder.valueTextView.setText(item);
        }
        
        // hide the top devider on all but the first row
        if(position > 0) {
            viewHolder.topDivider.setVisibility(View.GONE);
        }
        else {
            // A recycled view may come from a later row with its divider gone, so position 0 must
            // make it visible again.
            viewHolder.topDivider.setVisibility(View.VISIBLE);
        }
                
        // A new listener replaces the old one on every bind, so the captured position matches the
        // row now shown.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean processed = false;
                switch (event.getAction()) {
                // Only ACTION_DOWN returns true; claiming the gesture there lets the view receive
                // the UP or CANCEL that follows.
                case MotionEvent.ACTION_DOWN: {
                    ((IconTextView) v.findViewWithTag("chevron")).setText("{icm-chevron-on}");
                    processed = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    ((IconTextView) v.findViewWithTag("chevron")).setText("{icm-chevron}");
                    Intent broadcastIntent = new Intent(broadcastAction);
                    // The extra is the adapter position as an int, for example 2 for the third
                    // row.
                    broadcastIntent.putExtra(broadcastExtra, position);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    ((IconTextView) v.findViewWithTag("chevron")).setText("{icm-chevron}");
                    break;
                }
                }
                return processed;
            }
        });
        
        return convertView;
    }

    /**
     * True when the item contains the "--" separator anywhere in it.
     */
    private boolean aboutMenuOption(String item) {
        boolean aboutMenuItem;
        if(item.contains("--")) {
            aboutMenuItem = true;
        }
        else {
            aboutMenuItem=false;
        }
            
        return aboutMenuItem;
    }
    
    /**
     * Holds the row's child views so that recycled rows skip findViewById; the chevron is cached,
     * but the touch listener looks it up by tag.
     */
    private class ViewHolder {
        private TextView valueTextView;
        public View chevron;
        public View topDivider;
    }
}
