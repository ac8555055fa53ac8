/*
 * Shows the user's friends, their pending friend requests and a user search, all in one shared
 * list. The two tab headers show counts. GetFriends and GetDemandes call
 * DOCompteWebServices.getFriends with the kStateAmi or kStateAttente state. Each typing change in
 * the search box cancels the running GetData and starts a new one. All three tasks write into the
 * same searchListView and emptyTextView, so whichever finishes last decides what the list shows. A
 * task flagged forInit only refreshes its tab's count label and leaves the list alone.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DODemandeAmiAdapter;
import fr.quamevik.app.adapters.DOFriendsAdapter;
import fr.quamevik.app.adapters.DOSearchUserAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.models.DOUser;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liste des amis et des demandes d'amis
 */
public class DOMesAmisFragment extends Fragment {
    /**
     * Set in onAttach by casting the host context, so the fragment only works inside a
     * DOMainActivity; any other host throws ClassCastException there.
     */
    public DOMainActivity activity;

    // ongletDemande
    public boolean showOngletDemande;
    private ImageView closeSearchImageView;
    private TextView amisTextView;
    private TextView demandesTextView;
    private View amisLineView;
    private View demandesLineView;
    private TextView emptyTextView;

    // amis
    private ArrayList<DOFriend> arrayOfAmis = new ArrayList<DOFriend>();

    // demandes
    private ArrayList<DOFriend> arrayOfDemandes = new ArrayList<DOFriend>();

    // search
    private EditText searchEditText;
    private ListView searchListView;
    private ArrayList<DOUser> arrayOfUsers = new ArrayList<DOUser>();
    /**
     * Lets code change the search text without starting a search: onTextChanged skips the search
     * while it is true and resets it to false on every call.
     */
    private boolean editing;
    /**
     * The search currently running, kept so the next keystroke can cancel it before starting a
     * newer one.
     */
    private GetData searchThread;

    private ProgressBar progressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from the container are not applied to the
        // root view.
        return layoutInflater.inflate(R.layout.fragment_mes_amis, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews calls getView() throughout, which is non-null here because onCreateView has
        // already returned the inflated layout.
        initViews();
    }

    private void initViews() {
        ImageView closeImageView = (ImageView) getView().findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.goToMap();
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        // ongletDemande
        RelativeLayout amisLayout = (RelativeLayout) getView().findViewById(R.id.amisLayout);
        RelativeLayout demandesLayout = (RelativeLayout) getView().findViewById(R.id.demandesLayout);
        amisTextView = (TextView) getView().findViewById(R.id.amisTextView);
        demandesTextView = (TextView) getView().findViewById(R.id.demandesTextView);
        amisLineView = getView().findViewById(R.id.amisLineView);
        demandesLineView = getView().findViewById(R.id.demandesLineView);
        emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
        closeSearchImageView = (ImageView) getView().findViewById(R.id.closeSearchImageView);
        // Selecting the friends tab highlights it and hides the list until GetFriends, started
        // without forInit, fills it again.
        amisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amisTextView.setTextColor(getResources().getColor(R.color.colorBlueLight));
                amisLineView.setVisibility(View.VISIBLE);
                demandesTextView.setTextColor(getResources().getColor(R.color.colorDarkGrey));
                demandesLineView.setVisibility(View.GONE);
                searchListView.setVisibility(View.GONE);
                GetFriends getFriends = new GetFriends();
                getFriends.startTask();
            }
        });

        demandesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                demandesTextView.setTextColor(getResources().getColor(R.color.colorBlueLight));
                demandesLineView.setVisibility(View.VISIBLE);
                amisTextView.setTextColor(getResources().getColor(R.color.colorDarkGrey));
                amisLineView.setVisibility(View.GONE);
                searchListView.setVisibility(View.GONE);
                GetDemandes getDemandes = new GetDemandes();
                getDemandes.startTask();
            }
        });

        // search
        LinearLayout searchLayout = (LinearLayout) getView().findViewById(R.id.searchLayout);
        searchEditText = (EditText) getView().findViewById(R.id.searchEditText);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE);
        // White rounded background for the search box, with the corner radius taken from
        // DOUtils.getValueInDP(activity, 4).
        gradientDrawable.setCornerRadius(DOUtils.getValueInDP(activity, 4));
        searchLayout.setBackgroundDrawable(gradientDrawable);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        searchListView = (ListView) getView().findViewById(R.id.searchListView);
        searchEditText.addTextChangedListener(new TextWatcher() {

            // The query is read from the field rather than from s; a blank query still starts a
            // task, which then skips the request.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!editing) {
                    editing = true;
                    String query = searchEditText.getText().toString();
                    if (searchThread != null) {
                        searchThread.cancel(true);
                        searchThread = null;
                    }

                    // The spinner stays visible and the close icon hidden until
                    // GetData.onPostExecute reverses both.
                    progressBar.setVisibility(View.VISIBLE);
                    closeSearchImageView.setVisibility(View.GONE);
                    searchThread = new GetData();
                    searchThread.stringData = query;
                    searchThread.startTask();
                }
                editing = false;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Both counts load at start, but only the selected tab's task runs without forInit and
        // fills the list. With showOngletDemande true, GetFriends only updates the friends label
        // and GetDemandes shows the requests.
        if (showOngletDemande) {
            demandesTextView.setTextColor(getResources().getColor(R.color.colorBlueLight));
            demandesLineView.setVisibility(View.VISIBLE);
            amisTextView.setTextColor(getResources().getColor(R.color.colorDarkGrey));
            amisLineView.setVisibility(View.GONE);
            GetFriends getFriends = new GetFriends();
            getFriends.forInit = true;
            getFriends.startTask();
            GetDemandes getDemandes = new GetDemandes();
            getDemandes.startTask();
        } else {
            GetFriends getFriends = new GetFriends();
            getFriends.startTask();
            GetDemandes getDemandes = new GetDemandes();
            getDemandes.forInit = true;
            getDemandes.startTask();
        }
    }

    /**
     * Reloads both counts and lets GetDemandes repopulate the list, while GetFriends (forInit)
     * only updates the friends label.
     */
    public void mesAmisFragmentRefreshDemande() {
        searchListView.setVisibility(View.GONE);
        GetDemandes getDemandes = new GetDemandes();
        getDemandes.startTask();
        GetFriends getFriends = new GetFriends();
        getFriends.forInit = true;
        getFriends.startTask();
    }

    /**
     * Mirror of mesAmisFragmentRefreshDemande: the friends list is repopulated and the requests
     * count is only relabelled.
     */
    public void mesAmisFragmentRefreshAmis() {
        searchListView.setVisibility(View.GONE);
        GetDemandes getDemandes = new GetDemandes();
        getDemandes.forInit = true;
        getDemandes.startTask();
        GetFriends getFriends = new GetFriends();
        getFriends.startTask();
    }

    /**
     * Both tasks use forInit, so only the two count labels change and the visible list and empty
     * text are left as they are.
     */
    public void refresh() {
        GetDemandes getDemandes = new GetDemandes();
        getDemandes.forInit = true;
        getDemandes.startTask();
        GetFriends getFriends = new GetFriends();
        getFriends.forInit = true;
        getFriends.startTask();
    }

    // getAmis
    public class GetFriends extends DOAsyncTask {
        /**
         * When true, onPostExecute updates only amisTextView and leaves the list and empty message
         * untouched.
         */
        public boolean forInit;
        public DOResultFlux resultFlux;

        protected Void doInBackground(Void... arg0) {
            // Runs in doInBackground; the result is stored in a field so onPostExecute can read it
            // afterwards.
            resultFlux = DOCompteWebServices.getFriends(activity, DOMainActivity.kStateAmi);
            return null;
        }

        protected void onPostExecute(Void result) {
            // A null, failed or array-less response skips the rebuild, so arrayOfAmis keeps its
            // previous contents and the label shows the old count.
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultsArray() != null) {
                arrayOfAmis = new ArrayList<DOFriend>();
                for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
                    JSONObject jsonAmi = null;
                    try {
                        // An element that raises JSONException leaves jsonAmi null and is skipped,
                        // so one bad entry does not drop the rest.
                        jsonAmi = (JSONObject) resultFlux.getResultsArray().get(i);
                    } catch (JSONException e) {
                    }
                    if (jsonAmi != null) {
                        DOFriend ami = new DOFriend(jsonAmi, activity);
                        arrayOfAmis.add(ami);
                    }
                }
            }

            // The plural string is set first and replaced by the singular when the size is below
            // 2. So 0 and 1 use R.string.ami, and 3 gives "3 " plus R.string.amis.
            amisTextView.setText(arrayOfAmis.size() + " " + activity.getString(R.string.amis));
            if (arrayOfAmis.size() < 2) {
                amisTextView.setText(arrayOfAmis.size() + " " + activity.getString(R.string.ami));
            }
            // With no friends, the list is hidden and the no-friends message shown. Otherwise a
            // new DOFriendsAdapter gets a reference back to this fragment and replaces whatever
            // the list held.
            if (!forInit) {
                if (arrayOfAmis.size() == 0) {
                    searchListView.setVisibility(View.GONE);
                    emptyTextView.setVisibility(View.VISIBLE);
                    emptyTextView.setText(activity.getString(R.string.Vous_n_avez_pas_encore_d_ami));
                } else {
                    searchListView.setVisibility(View.VISIBLE);
                    emptyTextView.setVisibility(View.GONE);
                    DOFriendsAdapter adapter = new DOFriendsAdapter(activity, R.layout.row_ami, arrayOfAmis);
                    adapter.mesAmisFragment = DOMesAmisFragment.this;
                    searchListView.setAdapter(adapter);
                }
            }
        }
    }

    // getDemandes
    public class GetDemandes extends DOAsyncTask {
        /**
         * Same role as GetFriends.forInit: when true, only demandesTextView is refreshed.
         */
        public boolean forInit;
        public DOResultFlux resultFlux;

        protected Void doInBackground(Void... arg0) {
            // Same web call as GetFriends, but with the waiting state, so it returns pending
            // requests rather than accepted friends.
            resultFlux = DOCompteWebServices.getFriends(activity, DOMainActivity.kStateAttente);
            return null;
        }

        protected void onPostExecute(Void result) {
            // On a failed or empty response, arrayOfDemandes keeps its last successful contents.
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultsArray() != null) {
                arrayOfDemandes = new ArrayList<DOFriend>();
                for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
                    JSONObject jsonDemande = null;
                    try {
                        jsonDemande = (JSONObject) resultFlux.getResultsArray().get(i);
                    } catch (JSONException e) {
                    }
                    if (jsonDemande != null) {
                        DOFriend demande = new DOFriend(jsonDemande, activity);
                        arrayOfDemandes.add(demande);
                    }
                }
            }

            // Same singular and plural rule as the friends label: 0 or 1 requests use
            // R.string.demande, 2 or more use R.string.demandes.
            demandesTextView.setText(arrayOfDemandes.size() + " " + activity.getString(R.string.demandes));
            if (arrayOfDemandes.size() < 2) {
                demandesTextView.setText(arrayOfDemandes.size() + " " + activity.getString(R.string.demande));
            }
            // Fills the shared list with a DODemandeAmiAdapter, or shows the no-pending-requests
            // message when there are none.
            if (!forInit) {
                if (arrayOfDemandes.size() == 0) {
                    searchListView.setVisibility(View.GONE);
                    emptyTextView.setVisibility(View.VISIBLE);
                    emptyTextView.setText(activity.getString(R.string.Aucune_demande_d_ami_en_cours));
                } else {
                    searchListView.setVisibility(View.VISIBLE);
                    emptyTextView.setVisibility(View.GONE);
                    final DODemandeAmiAdapter adapter = new DODemandeAmiAdapter(activity, R.layout.row_ami, arrayOfDemandes);
                    adapter.mesAmisFragment = DOMesAmisFragment.this;
                    searchListView.setAdapter(adapter);
                }
            }
        }
    }

    // search
    public class GetData extends DOAsyncTask {
        public boolean resultFlux;
        /**
         * The search text, assigned by the text watcher before startTask.
         */
        public String stringData;
        /**
         * Stays null unless a successful response is parsed. onPostExecute uses null to mean "keep
         * the previous results".
         */
        private ArrayList<DOUser> users;

        protected Void doInBackground(Void... arg0) {
            // An empty query makes no request and leaves users null. Cancellation is checked
            // before the call and again after it returns.
            if (!isCancelled() && stringData.length() > 0) {
                DOResultFlux resultFlux = DOCompteWebServices.searchUser(activity, stringData);
                if (!isCancelled() && resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
                    // A new list is started only once a successful response arrives, so a failed
                    // search keeps the previous results.
                    users = new ArrayList<DOUser>();
                    JSONArray jsonArray = null;
                    try {
                        // Users are read from the "data" array of the result dictionary. If it is
                        // missing, jsonArray stays null, the loop does not run and users ends up
                        // an empty list.
                        jsonArray = resultFlux.getResultDict().getJSONArray("data");
                    } catch (JSONException e1) {
                    }
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject jsonUser = null;
                        try {
                            jsonUser = (JSONObject) jsonArray.get(i);
                        } catch (JSONException e) {
                        }
                        if (jsonUser != null) {
                            DOUser user = new DOUser(jsonUser, activity);
                            users.add(user);
                        }
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // For an empty, failed or cancelled search, users is null and arrayOfUsers keeps the
            // last successful results, which are shown again below.
            if (users != null) {
                arrayOfUsers = users;
            }
            progressBar.setVisibility(View.INVISIBLE);
            // Only visibility changes here, so the empty view shows whatever text the last
            // GetFriends or GetDemandes run put in it.
            if (arrayOfUsers.size() == 0) {
                emptyTextView.setVisibility(View.VISIBLE);
            } else {
                emptyTextView.setVisibility(View.INVISIBLE);
            }

            // Each finished search replaces the list adapter, overriding any friends or requests
            // list that was showing.
            final DOSearchUserAdapter adapter = new DOSearchUserAdapter(activity, R.layout.row_search_user, arrayOfUsers);
            adapter.mesAmisFragment = DOMesAmisFragment.this;
            searchListView.setAdapter(adapter);
            searchListView.setVisibility(View.VISIBLE);
            closeSearchImageView.setVisibility(View.VISIBLE);
            // The close listener is attached again after every finished search. Until the first
            // search ends, the close icon has no listener set by this fragment.
            closeSearchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Raising editing around setText("") makes the watcher skip starting a search
                    // for the cleared text.
                    editing = true;
                    searchEditText.setText("");
                    editing = false;
                    searchListView.setVisibility(View.GONE);
                    closeSearchImageView.setVisibility(View.GONE);

                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard that the search field opened, using the field's
                    // window token.
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                    // amisLineView is visible only while the friends tab is selected, so it tells
                    // which list to reload once the search is closed.
                    if (amisLineView.getVisibility() == View.VISIBLE) {
                        GetFriends getFriends = new GetFriends();
                        getFriends.startTask();
                    } else {
                        GetDemandes getDemandes = new GetDemandes();
                        getDemandes.startTask();
                    }
                }
            });
        }
    }
}
