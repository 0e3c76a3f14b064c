/*
 * Lists the signed-in user's emergency contacts, backed directly by the contact list stored on the
 * user. onActivityCreated finds the list view and attaches the adapter, and onResume asks the
 * adapter to redraw its rows, which relies on that setup having run first.
 */
package ie.velvinor.jalmeria.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.jalmeria.widget.EmergencyContactsAdapter;

import java.util.ArrayList;

import jalmeria.R;

public class ListEmergencyContactsFragment extends Fragment {


    private ListViewCompat contactsListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_list_layout, container, false);
    }

    @Override
    public void onResume() {
        // The redraw that follows lets the list show changes made to the user's contacts while
        // this fragment was not in front.
        super.onResume();
        ((BaseAdapter)contactsListView.getAdapter()).notifyDataSetChanged();
    }

    private void initializeView(Activity parentActivity) {
        contactsListView = (ListViewCompat) parentActivity.findViewById(R.id.contactsListView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initializeView(getActivity());

        User user = DelphinusApplication.getSignedInUser();
        // A user with no contacts gets an empty list stored on the user, so the adapter is always
        // given a non-null list.
        if (user.getIces() == null)
        {
            user.setIces(new ArrayList<>());
        }

        // The adapter receives the list held by the user, not a new one built here.
        EmergencyContactsAdapter emergencyContactsAdapter = new EmergencyContactsAdapter(getActivity(), R.layout.emergency_contact_row, user.getIces());
        contactsListView.setAdapter(emergencyContactsAdapter);
    }
}
