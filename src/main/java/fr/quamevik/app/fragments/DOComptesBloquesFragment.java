/*
 * Loads the user's blocked accounts from the server in the background, then lists them or shows an
 * empty message. refresh shows the host's loading layer and starts GetComptesBloques. Its
 * onPostExecute hides that layer, rebuilds the list from the JSON results and gives a fresh
 * adapter a reference to this fragment. The host must be DOMainActivity, which supplies the
 * loading layer and back navigation.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DOComptesBloquesAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts the user has blocked (friendship state kStateBloque). Each row can unblock; the
 * adapter then calls refresh().
 */
public class DOComptesBloquesFragment extends Fragment {

    private DOMainActivity activity;
    private ListView comptesBloquesListView;
    private TextView emptyTextView;
    /**
     * Replaced rather than cleared on each successful load, so a failed load keeps and redisplays
     * the previous list.
     */
    private ArrayList<DOFriend> arrayOfComptesBloques = new ArrayList<DOFriend>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comptes_bloques, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        TextView titleTextView = getView().findViewById(R.id.titleTextView);
        titleTextView.setTypeface(DOFonts.getBarlowBold(activity));

        comptesBloquesListView = getView().findViewById(R.id.comptesBloquesListView);
        emptyTextView = getView().findViewById(R.id.emptyTextView);
        emptyTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // Hidden until a finished load decides between showing the list and showing the message.
        emptyTextView.setVisibility(View.GONE);

        refresh();
    }

    /**
     * Reloads the blocked accounts from the server.
     */
    public void refresh() {
        // Shown before the task starts and hidden in onPostExecute whatever the result.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new GetComptesBloques().startTask();
    }

    public class GetComptesBloques extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the main thread and only stores the result, because views may be touched
            // only in onPostExecute on the main thread.
            resultFlux = DOCompteWebServices.getFriends(activity, DOMainActivity.kStateBloque);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hidden before the getView check, so the loading layer clears even if this screen was
            // left during the load.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // A null view means this screen's views are gone, so the list and message below must
            // not be touched.
            if (getView() == null)
                return;

            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultsArray() != null) {
                arrayOfComptesBloques = new ArrayList<>();
                for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
                    JSONObject dictUserJSON = null;
                    try {
                        // If the read throws, the entry stays null and is skipped below, so one
                        // bad item does not stop the others.
                        dictUserJSON = (JSONObject) resultFlux.getResultsArray().get(i);
                    } catch (JSONException e) {
                    }
                    if (dictUserJSON == null)
                        continue;
                    arrayOfComptesBloques.add(new DOFriend(dictUserJSON, activity));
                }
            }

            // For example, three results give three rows, while zero results, or a failed first
            // load, show the empty message.
            if (arrayOfComptesBloques.size() == 0) {
                comptesBloquesListView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText(getString(R.string.Aucun_compte_bloque));
            } else {
                comptesBloquesListView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);

                DOComptesBloquesAdapter adapter = new DOComptesBloquesAdapter(activity, R.layout.row_compte_bloque, arrayOfComptesBloques);
                adapter.comptesBloquesFragment = DOComptesBloquesFragment.this;
                comptesBloquesListView.setAdapter(adapter);
            }
        }
    }
}
