/*
 * Builds the rows of the message centre list from JalmeRiaBroadcast items, showing each
 * broadcast's formatted creation time and its title. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag, and getBroadcastByMessageId finds an item by id through the
 * adapter's equality-based getPosition.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.jalmeria.model.JalmeRiaBroadcast;

import java.util.List;

import jalmeria.R;

/**
 * Custom adapter for the MessageCentre listView
 *
 */
public class MessageCentreAdapter extends ArrayAdapter<JalmeRiaBroadcast> {

    /**
     * View model holder to improve listView speed
     */
    private static class ViewHolder {
        private TextView dateTime;
        private TextView title;
        private View topDivider;

        public TextView getDateTime() {
            return dateTime;
        }

        public void setDateTime(TextView dateTime) {
            this.dateTime = dateTime;
        }

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }
    }

    /**
     * Holder of the row bound by the latest getView call; it is replaced on every call and carries
     * no state between rows.
     */
    private ViewHolder viewHolder;

    public MessageCentreAdapter(Context context, int resource) {
        super(context, resource);
    }

    public MessageCentreAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public MessageCentreAdapter(Context context, int resource, JalmeRiaBroadcast[] objects) {
        super(context, resource, objects);
    }

    public MessageCentreAdapter(Context context, int resource, int textViewResourceId, JalmeRiaBroadcast[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public MessageCentreAdapter(Context context, int resource, List<JalmeRiaBroadcast> objects) {
        super(context, resource, objects);
    }

    public MessageCentreAdapter(Context context, int resource, int textViewResourceId, List<JalmeRiaBroadcast> objects) {
        super(context, resource, textViewResourceId, objects);
    }


    /**
     * Finds a broadcast by id through getPosition, which compares items with equals against a
     * probe that carries only the id. An id that is not in the list gives position -1, and then
     * null.
     */
    public JalmeRiaBroadcast getBroadcastByMessageId(String messageId) {
        JalmeRiaBroadcast targetMessage = new JalmeRiaBroadcast();
        targetMessage.set_id(messageId);
        int position = getPosition(targetMessage);
        return position < 0 ? null : getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New rows are inflated and their child views looked up once; recycled rows get back the
        // holder saved in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.message_centre_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.topDivider = convertView.findViewById(R.id.topDivider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Get data
        JalmeRiaBroadcast jalmeRiaBroadcast = getItem(position);
        if (jalmeRiaBroadcast != null) {

            // The creation time goes through DateTimeFormatter.formatForMessageCentre before
            // display; the raw value is never shown.
            viewHolder.dateTime.setText(DateTimeFormatter.formatForMessageCentre(jalmeRiaBroadcast.getCreatedDateTime()));

            viewHolder.title.setText(jalmeRiaBroadcast.getTitle());

            // The first row's divider is INVISIBLE, not GONE, so it keeps its space and matches
            // the height of the rows below; those rows show theirs.
            if (position == 0) {
                viewHolder.topDivider.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.topDivider.setVisibility(View.VISIBLE);
            }
        }


        return convertView;
    }

}
