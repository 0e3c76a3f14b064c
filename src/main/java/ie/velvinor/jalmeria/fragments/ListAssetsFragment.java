/*
 * Shows the signed-in user's assets in a list that is fetched again from the service each time the
 * fragment resumes. onActivityCreated must run first, because it finds the list view, loads the
 * progress message, and creates the progress dialog and adapter that onResume uses. onResume
 * starts a background task whose doCall asks the service client for the assets. The task's command
 * then either fills the adapter with the result or shows the shared "unable to complete" dialog on
 * failure.
 */
package ie.velvinor.jalmeria.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.jalmeria.widget.AssetAdapter;

import java.util.LinkedList;
import java.util.List;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class ListAssetsFragment extends Fragment {

    /**
     * Set again on each resume and read from the background task's doCall.
     */
    protected ServiceClient serviceClient;
    private ListViewCompat assetListView;
    AssetAdapter assetAdapter;

    /**
     * Created in onActivityCreated and dereferenced in onResume, so it depends on that earlier
     * lifecycle call.
     */
    private ProgressDialog progressDialog;
    private String fetchInProgressMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.asset_list_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The singleton is fetched before the task starts, so doCall never sees this field unset.
        serviceClient = ServiceClient.getInstance();

        progressDialog.setMessage(fetchInProgressMessage);

        // The progress dialog is passed to the task with the fetch-in-progress message already set
        // on it.
        new DelphinusRoboAsyncTask<List<Asset>>(getContext(), new PostActionCommand<List<Asset>>() {
            @Override
            public void onError(String message) {
                DelphinusActivity.showUnableToCompleteOperationDialog(getContext());
            }

            @Override
            public void onError(HttpStatus statusCode, String responseBody) {
                DelphinusActivity.showUnableToCompleteOperationDialog(getContext());
            }

            @Override
            public void executeAction(List<Asset> result) {
                // Clearing before adding makes each refetch replace the rows rather than append
                // duplicates.
                assetAdapter.clear();
                assetAdapter.addAll(result);
            }
        }, progressDialog) {
            @Override
            public List<Asset> doCall() {
                // Depends on a signed-in user being present, since its id selects whose assets are
                // returned.
                return serviceClient.getUserAssets(DelphinusApplication.getSignedInUser().getUserId());
            }
        }.execute();

        ((BaseAdapter)assetListView.getAdapter()).notifyDataSetChanged();
    }

    private void initializeView(Activity parentActivity) {
        // Searches the activity's whole view tree, so it only finds the list after the fragment's
        // view is attached; onActivityCreated is the first point where that holds.
        assetListView = (ListViewCompat) parentActivity.findViewById(R.id.assetListView);
    }

    private void initializeResources()
    {
        fetchInProgressMessage                          = getResources().getString(R.string.fetchAssetsInProgressMessage);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initializeView(getActivity());
        initializeResources();

        // The adapter starts empty and is filled only when a fetch in onResume succeeds.
        progressDialog = new ProgressDialog(getContext());
        assetAdapter = new AssetAdapter(getActivity(), R.layout.asset_row, new LinkedList<Asset>());
        assetListView.setAdapter(assetAdapter);
    }
}
