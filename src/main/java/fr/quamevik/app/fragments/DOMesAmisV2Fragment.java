/*
 * A screen with two top-level tabs. The contacts tab has friends, pending requests and a user
 * search, and the conversations tab is split into user and company sub-tabs. initViews binds the
 * views, installs the click listeners and starts the first loads. Each load is a DOAsyncTask
 * subclass: it calls DOCompteWebServices in doInBackground, then rebuilds a list field and its
 * views in onPostExecute. searchListView is shared by search results, friends and requests, so
 * whichever task finishes last decides what it shows. A forInit flag makes GetFriends or
 * GetDemandes update only their count label. onglet tells GetConversations which conversation type
 * to keep.
 */
package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import fr.quamevik.app.adapters.DOConversationsAdapter;
import fr.quamevik.app.adapters.DODemandeAmiAdapter;
import fr.quamevik.app.adapters.DOFriendsAdapter;
import fr.quamevik.app.adapters.DOSearchUserAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOConversation;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.models.DOUser;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DOMesAmisV2Fragment extends Fragment {

    /**
     * Host activity, set by the cast in onAttach, which throws ClassCastException under any other
     * activity. Every task uses it for web calls, and several touch its shared views
     * (mainLoadingLayout, tabbarLayout, notification badges).
     */
    private DOMainActivity activity;
    private EditText searchEditText;
    private ListView searchListView;
    private ProgressBar progressBar;
    private TextView emptyContactsTextView;
    private ImageView closeSearchImageView;
    /**
     * Search task started by the latest keystroke. It is kept so the next keystroke can cancel it
     * before starting another.
     */
    private GetData searchThread;
    /**
     * True while the friends sub-tab is selected, false on the requests sub-tab. The close-search
     * button reads it to decide which list to reload into searchListView.
     */
    private boolean isAmiOnglet;
    private TextView amisTextView;
    private TextView demandesTextView;
    /**
     * Replaced only by a successful GetFriends response, so a failed request keeps the previous
     * friends and count.
     */
    private ArrayList<DOFriend> arrayOfAmis = new ArrayList<DOFriend>(); //Amis
    /**
     * Replaced only by a successful GetDemandes response. A failed request keeps the previous
     * requests and count.
     */
    private ArrayList<DOFriend> arrayOfDemandes = new ArrayList<DOFriend>(); //Demandes
    /**
     * Set in GetData's onPostExecute from the list its background step built, and read there.
     */
    private ArrayList<DOUser> arrayOfUsers = new ArrayList<DOUser>(); //Utilisateurs
    /**
     * Conversation sub-tab: 1 keeps "user_to_user" conversations, 2 keeps "company_to_user" ones.
     * GetConversations reads it when its result arrives, not when it starts, so it must be set
     * before the task is launched.
     */
    private int onglet;
    private TextView utilisateursTextView;
    private TextView gestionnairesTextView;
    private View leftConversationsLineView;
    private View rightConversationsLineView;
    private ListView conversationsListView;
    /**
     * Null until initViews creates it. Each sub-tab switch resets it to an empty list before
     * reloading, and the item click handler and DeleteConversations read it.
     */
    private ArrayList<DOConversation> arrayOfConversations;
    private TextView emptyConversationTextView;
    /**
     * Adapter installed by GetConversations. The item click handler calls notifyDataSetChanged on
     * it after clearing a row's unread count.
     */
    private DOConversationsAdapter adapter;
    /**
     * Click lock: set when a conversation is opened and cleared 200 ms later, so a quick double
     * tap pushes only one chat fragment.
     */
    private boolean verrouList;
    private View leftContactLineView;
    private View rightContactLineView;
    private TextView notifConversationTextView;
    private TextView notifContactsTextView;
    /**
     * Re-entrancy guard for the search TextWatcher. The close-search button sets it around
     * setText(""), so clearing the field does not start a search.
     */
    private boolean editing;
    /**
     * Set on the instance before its view is built, and read once in initViews. It chooses whether
     * GetDemandes or GetFriends fills searchListView at start; the other load only updates its
     * count label.
     */
    public boolean showOngletDemande;


    /**
     * A fragment needs a public no-argument constructor so the framework can re-create it.
     * Configuration therefore goes through public fields set after construction.
     */
    public DOMesAmisV2Fragment() {
        // Required empty public constructor
    }

    /**
     * Runs before the view exists. Capturing the activity here lets initViews and every task use
     * it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity)context;
    }

    /**
     * Inflating with a null parent means the root's layout_* attributes from the XML are not
     * applied against the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mes_amis_v2, null);
    }

    /**
     * getView() is already set by onCreateView at this point, which initViews depends on for all
     * its findViewById calls.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Binds every view, wires the tab, sub-tab, search and list listeners, then starts the
     * friends, requests, conversations and unread-count loads. The conversations tab is shown
     * first. It must run after onCreateView because it dereferences getView() without a null
     * check.
     */
    private void initViews() {
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });
        // These locals are final because the anonymous click listeners below capture them.
        final TextView contactsTextView = getView().findViewById(R.id.contactsTextView);
        final TextView conversationsTextView = getView().findViewById(R.id.conversationsTextView);
        final LinearLayout contactsLayout = getView().findViewById(R.id.contactsLayout);
        final RelativeLayout conversationsLayout = getView().findViewById(R.id.conversationsLayout);
        notifConversationTextView = getView().findViewById(R.id.notifConversationTextView);
        notifContactsTextView = getView().findViewById(R.id.notifContactsTextView);
        // The contacts tab starts on the friends sub-tab.
        isAmiOnglet = true;

        contactsTextView.setTypeface(DOFonts.getBarlowBold(activity));
        conversationsTextView.setTypeface(DOFonts.getBarlowBold(activity));

        amisTextView = getView().findViewById(R.id.amisTextView);
        // Placeholder label. GetFriends replaces it with the count once the request returns.
        amisTextView.setText(getString(R.string.amis) + "\n");
        amisTextView.setTypeface(DOFonts.getBarlowBold(activity));
        demandesTextView = getView().findViewById(R.id.demandesTextView);
        demandesTextView.setText(getString(R.string.demandes) + "\n");
        demandesTextView.setTypeface(DOFonts.getBarlowBold(activity));

        final RelativeLayout amisLayout = getView().findViewById(R.id.amisLayout);
        final RelativeLayout demandesLayout = getView().findViewById(R.id.demandesLayout);

        final RelativeLayout utilisateursLayout = getView().findViewById(R.id.utilisateursLayout);
        final RelativeLayout gestionnairesLayout = getView().findViewById(R.id.gestionnairesLayout);

        // Shows the contacts tab and selects the friends sub-tab. The GetFriends started here has
        // forInit false, so it also puts the friends list into searchListView.
        contactsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                conversationsTextView.setBackgroundResource(R.drawable.border_deselect_a_propos);
                contactsTextView.setBackgroundResource(R.drawable.border_j_ai_un_code);
                contactsLayout.setVisibility(View.VISIBLE);
                conversationsLayout.setVisibility(View.GONE);

                isAmiOnglet = true;
                amisLayout.setBackgroundResource(R.drawable.border_select_ami);
                demandesLayout.setBackgroundResource(0);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity ,11), DOUtils.getValueInDP(activity ,1));
                params2.setMargins(0,DOUtils.getValueInDP(activity,40),0, 0);
                leftContactLineView.setLayoutParams(params2);
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 1));
                params3.setMargins(DOUtils.getValueInDP(activity, 129),DOUtils.getValueInDP(activity,40),0,0);
                rightContactLineView.setLayoutParams(params3);

                new GetFriends().startTask();
            }
        });
        // Shows the conversations tab, selects the users sub-tab and reloads. The same steps run
        // at the end of initViews for the initial state.
        conversationsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                conversationsTextView.setBackgroundResource(R.drawable.border_j_ai_un_code);
                contactsTextView.setBackgroundResource(R.drawable.border_deselect_a_propos);
                contactsLayout.setVisibility(View.GONE);
                conversationsLayout.setVisibility(View.VISIBLE);
                // The conversations tab badge is hidden when the tab is opened. GetConversations
                // shows it again if any conversation still has unread messages.
                notifConversationTextView.setVisibility(View.GONE);
                utilisateursLayout.setBackgroundResource(R.drawable.border_select_ami);
                gestionnairesLayout.setBackgroundResource(0);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity ,11), DOUtils.getValueInDP(activity ,1));
                params2.setMargins(0,DOUtils.getValueInDP(activity,40),0, 0);
                leftConversationsLineView.setLayoutParams(params2);
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 1));
                params3.setMargins(DOUtils.getValueInDP(activity, 129),DOUtils.getValueInDP(activity,40),0,0);
                rightConversationsLineView.setLayoutParams(params3);
                onglet = 1;
                // The list is emptied before the reload, so a tap during loading hits the position
                // guard in the item click handler instead of opening a conversation from the other
                // sub-tab.
                arrayOfConversations = new ArrayList<>();
                new GetConversations().startTask();
            }
        });
        closeSearchImageView = getView().findViewById(R.id.closeSearchImageView);
        LinearLayout searchLayout = getView().findViewById(R.id.searchLayout);
        searchEditText = getView().findViewById(R.id.searchEditText);
        searchEditText.setTypeface(DOFonts.getBarlowRegular(activity));
        emptyContactsTextView = getView().findViewById(R.id.emptyContactsTextView);
        emptyContactsTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        progressBar = getView().findViewById(R.id.progressBar);
        // The spinner stays hidden until a keystroke starts a search.
        progressBar.setVisibility(View.INVISIBLE);
        searchListView = getView().findViewById(R.id.searchListView);

        leftContactLineView = (View) getView().findViewById(R.id.leftContactLineView);
        rightContactLineView = (View) getView().findViewById(R.id.rightContactLineView);

        amisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isAmiOnglet = true;
                amisLayout.setBackgroundResource(R.drawable.border_select_ami);
                demandesLayout.setBackgroundResource(0);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity ,11), DOUtils.getValueInDP(activity ,1));
                params2.setMargins(0,DOUtils.getValueInDP(activity,40),0, 0);
                leftContactLineView.setLayoutParams(params2);
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 1));
                params3.setMargins(DOUtils.getValueInDP(activity, 129),DOUtils.getValueInDP(activity,40),0,0);
                rightContactLineView.setLayoutParams(params3);

                new GetFriends().startTask();
            }
        });

        // Selects the requests sub-tab. The GetDemandes started here has forInit false, so it
        // replaces searchListView with the requests list.
        demandesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAmiOnglet = false;
                demandesLayout.setBackgroundResource(R.drawable.border_select_ami);
                amisLayout.setBackgroundResource(0);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity ,131), DOUtils.getValueInDP(activity ,1));
                params2.setMargins(0,DOUtils.getValueInDP(activity,40),0, 0);
                leftContactLineView.setLayoutParams(params2);
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 1));
                params3.setMargins(DOUtils.getValueInDP(activity, 249),DOUtils.getValueInDP(activity,40),0,0);
                rightContactLineView.setLayoutParams(params3);

                new GetDemandes().startTask();
            }
        });

        // Every text change starts a new search, including deletions. Typing "abc" launches three
        // tasks, and each new one cancels the previous.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skipped only while the close button is clearing the field. The flag is set here
                // too, but that has no effect because nothing inside can trigger another text
                // change.
                if (!editing) {
                    editing = true;

                    String option = searchEditText.getText().toString();
                    if (searchThread != null) {
                        // Cancellation is cooperative: GetData checks isCancelled before and after
                        // its network call.
                        searchThread.cancel(true);
                        searchThread = null;
                    }
                    // The close button is hidden while a search runs. GetData shows it again, with
                    // a fresh listener, in onPostExecute.
                    progressBar.setVisibility(View.VISIBLE);
                    closeSearchImageView.setVisibility(View.GONE);
                    searchThread = new GetData();
                    // The query is the whole field text at this keystroke. An empty query makes
                    // GetData skip the request and leave users null, so onPostExecute shows the
                    // previous arrayOfUsers again.
                    searchThread.stringData = option;
                    searchThread.startTask();
                }

                // Reset after every call, including the calls the guard skipped.
                editing = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // In both branches both lists are loaded. Only the forInit flag decides which load fills
        // searchListView; the other only updates its count label.
        if (showOngletDemande){

            amisLayout.setBackgroundResource(R.drawable.border_select_ami);
            demandesLayout.setBackgroundResource(0);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity ,11), DOUtils.getValueInDP(activity ,1));
            params2.setMargins(0,DOUtils.getValueInDP(activity,40),0, 0);
            leftContactLineView.setLayoutParams(params2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 1));
            params3.setMargins(DOUtils.getValueInDP(activity, 129),DOUtils.getValueInDP(activity,40),0,0);
            rightContactLineView.setLayoutParams(params3);

            // forInit makes this load update only the friends count, leaving searchListView to
            // GetDemandes.
            GetFriends getFriends = new GetFriends();
            getFriends.forInit = true;
            getFriends.startTask();

            new GetDemandes().startTask();

        }else{
            new GetFriends().startTask();

            // Default start: friends fill searchListView and requests only update their count.
            GetDemandes getDemandes = new GetDemandes();
            getDemandes.forInit = true;
            getDemandes.startTask();
        }

        //Onglet messagerie
        onglet = 1;
        utilisateursTextView = getView().findViewById(R.id.utilisateursTextView);
        utilisateursTextView.setTypeface(DOFonts.getBarlowBold(activity));
        utilisateursTextView.setText(getString(R.string.Utilisateurs) + "\n");
        gestionnairesTextView = getView().findViewById(R.id.gestionnairesTextView);
        gestionnairesTextView.setTypeface(DOFonts.getBarlowBold(activity));
        gestionnairesTextView.setText(getString(R.string.Gestionnaires) + "\n");
        leftConversationsLineView = (View) getView().findViewById(R.id.leftConversationsLineView);
        rightConversationsLineView = (View) getView().findViewById(R.id.rightConversationsLineView);

        // Users sub-tab: filter 1 ("user_to_user"), then reload from the server.
        utilisateursLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                utilisateursLayout.setBackgroundResource(R.drawable.border_select_ami);
                gestionnairesLayout.setBackgroundResource(0);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity ,11), DOUtils.getValueInDP(activity ,1));
                params2.setMargins(0,DOUtils.getValueInDP(activity,40),0, 0);
                leftConversationsLineView.setLayoutParams(params2);
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 1));
                params3.setMargins(DOUtils.getValueInDP(activity, 129),DOUtils.getValueInDP(activity,40),0,0);
                rightConversationsLineView.setLayoutParams(params3);
                onglet = 1;
                arrayOfConversations = new ArrayList<>();
                new GetConversations().startTask();
            }
        });

        // Managers sub-tab: filter 2 ("company_to_user"). The underline uses the 131dp/249dp
        // geometry of the requests sub-tab.
        gestionnairesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gestionnairesLayout.setBackgroundResource(R.drawable.border_select_ami);
                utilisateursLayout.setBackgroundResource(0);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity ,131), DOUtils.getValueInDP(activity ,1));
                params2.setMargins(0,DOUtils.getValueInDP(activity,40),0, 0);
                leftConversationsLineView.setLayoutParams(params2);
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 1));
                params3.setMargins(DOUtils.getValueInDP(activity, 249),DOUtils.getValueInDP(activity,40),0,0);
                rightConversationsLineView.setLayoutParams(params3);
                // Must be set before the task starts, since the filter is read when the result
                // arrives.
                onglet = 2;
                arrayOfConversations = new ArrayList<>();
                new GetConversations().startTask();
            }
        });

        conversationsListView = getView().findViewById(R.id.conversationsListView);
        emptyConversationTextView = getView().findViewById(R.id.emptyConversationTextView);



        // Opens the tapped conversation in a DOChatFragment, which gets a back-reference to this
        // fragment.
        conversationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The adapter can still show rows from the previous load while
                // arrayOfConversations has been reset to an empty list. For example, after a
                // sub-tab switch, a tap at position 0 returns here instead of throwing
                // IndexOutOfBoundsException.
                if (position >= arrayOfConversations.size()) {
                    return;
                }
                // Ignores taps until the 200 ms timer below clears the lock.
                if (verrouList) {
                    return;
                }
                verrouList = true;

                DOChatFragment chatFragment = new DOChatFragment();
                chatFragment.conversation = arrayOfConversations.get(position);
                chatFragment.mesAmisV2Fragment = DOMesAmisV2Fragment.this;
                activity.pushFragment(chatFragment, true);
                (arrayOfConversations.get(position)).setNbNotRead(0);
                // The unread count is cleared only in the local model, so the row redraws without
                // its badge. The server count comes back on the next GetConversations.
                adapter.notifyDataSetChanged();
                // new Handler() binds to the looper of the calling thread, here the main thread,
                // so the unlock runs on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verrouList = false;
                    }
                }, 200);
            }
        });

        // Open on the conversations tab, users sub-tab
        conversationsTextView.setBackgroundResource(R.drawable.border_j_ai_un_code);
        contactsTextView.setBackgroundResource(R.drawable.border_deselect_a_propos);
        contactsLayout.setVisibility(View.GONE);
        conversationsLayout.setVisibility(View.VISIBLE);
        notifConversationTextView.setVisibility(View.GONE);
        utilisateursLayout.setBackgroundResource(R.drawable.border_select_ami);
        gestionnairesLayout.setBackgroundResource(0);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity ,11), DOUtils.getValueInDP(activity ,1));
        params2.setMargins(0,DOUtils.getValueInDP(activity,40),0, 0);
        leftConversationsLineView.setLayoutParams(params2);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 1));
        params3.setMargins(DOUtils.getValueInDP(activity, 129),DOUtils.getValueInDP(activity,40),0,0);
        rightConversationsLineView.setLayoutParams(params3);
        onglet = 1;
        arrayOfConversations = new ArrayList<>();
        new GetConversations().startTask();

        // Fetches the pending friend request count for the contacts badge.
        new GetMessagesNonLus().startTask();
    }

    /**
     * Searches users by the text in stringData and shows the results in searchListView. It also
     * makes the close button clear the search and restore the current sub-tab's list.
     */
    public class GetData extends DOAsyncTask {

        /**
         * Must be set before startTask. A null value would throw NullPointerException at the
         * length check.
         */
        public String stringData;
        public boolean resultFlux;
        /**
         * Stays null when the query is empty, the task is cancelled or the request fails.
         * onPostExecute then keeps the previous arrayOfUsers.
         */
        private ArrayList<DOUser> users;

        @Override
        protected Void doInBackground(Void... params) {

            // The task may already be cancelled by a newer keystroke before it runs.
            if (isCancelled())
                return null;

            if (stringData.length() <= 0)
                return null;

            DOResultFlux resultFlux = DOCompteWebServices.searchUser(activity, stringData);
            // A newer keystroke can cancel the task during the network call. Returning here leaves
            // users null.
            if (isCancelled())
                return null;

            if (resultFlux == null || !resultFlux.isSuccess() || resultFlux.getResultDict() == null)
                return null;

            // A new list is started only once a successful response has arrived. A failed request
            // keeps the previous results.
            users = new ArrayList<DOUser>();

            // A successful response without a "data" array leaves users as an empty list.
            // onPostExecute then replaces arrayOfUsers with it and shows the empty message.
            JSONArray resultJSONArray = null;
            try {
                resultJSONArray = resultFlux.getResultDict().getJSONArray("data");
            } catch (JSONException e) {
            }

            if (resultJSONArray == null)
                return null;

            // Entries that are not JSON objects are skipped rather than aborting the whole list.
            for (int i = 0; i < resultJSONArray.length(); i++) {
                JSONObject userJSONObject = null;
                try {
                    userJSONObject = (JSONObject)resultJSONArray.get(i);
                } catch (JSONException e) {
                }
                if (userJSONObject == null)
                    continue;
                DOUser userModel = new DOUser(userJSONObject, activity);
                users.add(userModel);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only a completed search replaces the shown results. A skipped or failed one keeps
            // the previous ones.
            if (users != null)
                arrayOfUsers = users;
            progressBar.setVisibility(View.INVISIBLE);

            if (arrayOfUsers.size() == 0) {
                emptyContactsTextView.setVisibility(View.VISIBLE);
            }else{
                emptyContactsTextView.setVisibility(View.INVISIBLE);
            }
            // A new adapter replaces whatever friends or requests adapter searchListView held.
            DOSearchUserAdapter adapter = new DOSearchUserAdapter(activity, R.layout.row_search_user, arrayOfUsers);
            adapter.mesAmisV2Fragment = DOMesAmisV2Fragment.this;
            searchListView.setAdapter(adapter);
            searchListView.setVisibility(View.VISIBLE);

            closeSearchImageView.setVisibility(View.VISIBLE);
            // The listener is reinstalled on each search result, replacing the previous one.
            closeSearchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting the text to "" fires onTextChanged. The guard keeps that from
                    // starting an empty search.
                    editing = true;
                    searchEditText.setText("");
                    editing = false;
                    searchListView.setVisibility(View.GONE);
                    closeSearchImageView.setVisibility(View.GONE);

                    // Hides the soft keyboard using the search field's window token.
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(),
                            0);
                    // Reloads the list for the sub-tab selected in isAmiOnglet, which puts its
                    // adapter back into searchListView.
                    if (isAmiOnglet) {
                        new GetFriends().startTask();
                    } else {
                        new GetDemandes().startTask();
                    }
                }
            });
        }
    }

    /**
     * Loads accepted friends. It always updates the friends count label and, unless forInit is
     * set, also shows the list in searchListView.
     */
    public class GetFriends extends DOAsyncTask {

        public DOResultFlux resultFlux;
        /**
         * When true, only the count label is updated and searchListView is left as it is.
         */
        public boolean forInit;

        @Override
        protected Void doInBackground(Void... params) {

            // Same endpoint as GetDemandes, which passes DOMainActivity.kStateAttente instead of
            // kStateAmi.
            resultFlux = DOCompteWebServices.getFriends(activity, DOMainActivity.kStateAmi);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The view may be gone if the fragment was destroyed while the request ran.
            if (getView() == null)
                return;

            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultsArray() != null) {
                arrayOfAmis = new ArrayList<>();
                for (int i = 0; i< resultFlux.getResultsArray().length(); i++) {
                    JSONObject dictUserJSON = null;
                    try {
                        dictUserJSON = (JSONObject) resultFlux.getResultsArray().get(i);
                    } catch (JSONException e) {}
                    if (dictUserJSON == null)
                        continue;
                    DOFriend dictUser = new DOFriend(dictUserJSON, activity);
                    arrayOfAmis.add(dictUser);
                }
            }

            // Sizes 0 and 1 use the R.string.ami label, and 2 or more use R.string.amis. For
            // example, 1 friend gives "1 " plus ami, and 3 friends give "3 " plus amis.
            amisTextView.setText(arrayOfAmis.size() + " " + getString(R.string.amis) + "\n");
            if (arrayOfAmis.size() < 2) {
                amisTextView.setText(arrayOfAmis.size() + " " + getString(R.string.ami) +"\n");
            }

            if (!forInit) {
                // An empty list hides searchListView and shows the empty-friends text in its
                // place.
                if (arrayOfAmis.size() == 0){
                    searchListView.setVisibility(View.GONE);
                    emptyContactsTextView.setVisibility(View.VISIBLE);
                    emptyContactsTextView.setText(getString(R.string.empty_ami));
                }else{
                    searchListView.setVisibility(View.VISIBLE);
                    emptyContactsTextView.setVisibility(View.GONE);

                    DOFriendsAdapter adapter = new DOFriendsAdapter(activity, R.layout.row_ami, arrayOfAmis);
                    adapter.mesAmisV2Fragment = DOMesAmisV2Fragment.this;
                    searchListView.setAdapter(adapter);
                }
            }
        }

    }

    /**
     * Loads pending friend requests. Like GetFriends, it always updates its count label and fills
     * searchListView only when forInit is false.
     */
    public class GetDemandes extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public boolean forInit;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = DOCompteWebServices.getFriends(activity, DOMainActivity.kStateAttente);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (getView() == null)
                return;

            // arrayOfDemandes is replaced only on success, so a failed request keeps the previous
            // requests and count.
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultsArray() != null) {
                arrayOfDemandes = new ArrayList<>();
                for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
                    JSONObject dictUserJSON = null;
                    try {
                        dictUserJSON = (JSONObject) resultFlux.getResultsArray().get(i);
                    } catch (JSONException e) {
                    }
                    if (dictUserJSON == null)
                        continue;
                    DOFriend dictUser = new DOFriend(dictUserJSON, activity);
                    arrayOfDemandes.add(dictUser);
                }
            }

            if (getView() == null)
                return;

            // Sizes 0 and 1 use R.string.demande, and 2 or more use R.string.demandes.
            demandesTextView.setText(arrayOfDemandes.size() + " " + getString(R.string.demandes) + "\n");
            if (arrayOfDemandes.size() < 2) {
                demandesTextView.setText(arrayOfDemandes.size() + " " + getString(R.string.demande) + "\n");
            }

            if (getView() == null)
                return;

            if (!forInit) {
                // An empty list hides searchListView and shows the no-pending-requests text.
                if (arrayOfDemandes.size() == 0) {
                    searchListView.setVisibility(View.GONE);
                    emptyContactsTextView.setVisibility(View.VISIBLE);
                    emptyContactsTextView.setText(getString(R.string.Aucune_demande_d_ami_en_cours));
                } else {
                    searchListView.setVisibility(View.VISIBLE);
                    emptyContactsTextView.setVisibility(View.GONE);

                    DODemandeAmiAdapter adapter = new DODemandeAmiAdapter(activity, R.layout.row_ami, arrayOfDemandes);
                    adapter.mesAmisV2Fragment = DOMesAmisV2Fragment.this;
                    searchListView.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Refreshes every count label and the conversation list without replacing what searchListView
     * shows, since both friend loads use forInit. GetConversations uses the current onglet.
     */
    public void refresh() {
        GetDemandes getDemandes = new GetDemandes();
        getDemandes.forInit = true;
        getDemandes.startTask();

        GetFriends getFriends = new GetFriends();
        getFriends.forInit = true;
        getFriends.startTask();

        new GetConversations().startTask();

        new GetMessagesNonLus().startTask();
    }

    /**
     * Reloads after a change to a request: the requests list goes into searchListView, and the
     * friends count and badges are refreshed. The list is hidden first so stale rows are not
     * visible during the load.
     */
    public void mesAmisFragmentRefreshDemande() {
        searchListView.setVisibility(View.GONE);
        new GetDemandes().startTask();

        GetFriends getFriends = new GetFriends();
        getFriends.forInit = true;
        getFriends.startTask();

        new GetMessagesNonLus().startTask();
    }

    /**
     * The counterpart of mesAmisFragmentRefreshDemande for the friends list.
     */
    public void mesAmisFragmentRefreshAmis() {
        searchListView.setVisibility(View.GONE);

        GetDemandes getDemandes = new GetDemandes();
        getDemandes.forInit = true;
        getDemandes.startTask();

        new GetFriends().startTask();
        new GetMessagesNonLus().startTask();
    }

    /**
     * Asks for confirmation before deleting. On OUI it shows the activity's loading layout, which
     * DeleteConversations hides when it finishes; NON just closes the dialog.
     */
    public void removeConversation(DOConversation conversation) {
        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.Souhaitez_vous_supprimer_cette_conversation)).setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                DeleteConversations deleteConversations = new DeleteConversations();
                deleteConversations.conversation = conversation;
                deleteConversations.startTask();
            }
        }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Loads unread counts and drives the contacts tab badge from the "pending_friendship" value.
     */
    public class GetMessagesNonLus extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = DOCompteWebServices.getMessagesNonLus(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (resultFlux != null && resultFlux.isSuccess()){

                int pending_friendship = 0;
                try {
                    // A missing key leaves the count at 0, which hides the badge.
                    pending_friendship = resultFlux.getResultDict().getInt("pending_friendship");
                } catch (JSONException e) {
                }

                if (pending_friendship > 0){
                    notifContactsTextView.setVisibility(View.VISIBLE);
                    notifContactsTextView.setText("" + pending_friendship);
                }else{
                    notifContactsTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads all conversations. It keeps those matching the current sub-tab, then totals unread
     * messages over every conversation to drive the badges here, in the activity and on the map
     * fragment.
     */
    public class GetConversations extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = DOCompteWebServices.getAllConversations(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hidden whatever the result, so the loading layout shown by removeConversation cannot
            // stay visible after a reload.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
                JSONArray resultsArray = null;
                try {
                    resultsArray = resultFlux.getResultDict().getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (resultsArray != null) {
                    // Replaced only when a "data" array was read. Otherwise the list keeps its
                    // earlier value, which is empty after a sub-tab switch, so the empty message
                    // appears.
                    arrayOfConversations = new ArrayList<>();

                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject conversationJSON = null;
                        try {
                            conversationJSON = (JSONObject) resultsArray.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (conversationJSON == null)
                            continue;

                        DOConversation conversation = new DOConversation(conversationJSON, activity);

                        // Any other conversation type is left out of both sub-tabs. For example, a
                        // response with 3 "user_to_user" and 2 "company_to_user" conversations
                        // shows 3 rows with onglet 1 and 2 rows with onglet 2.
                        if (onglet == 1 && conversation.getConversationType().equals("user_to_user")) {
                            arrayOfConversations.add(conversation);
                        } else if (onglet == 2 && conversation.getConversationType().equals("company_to_user")) {
                            arrayOfConversations.add(conversation);
                        }
                    }

                    // This second pass ignores the sub-tab filter, so the badges show the total
                    // across both types. For example, 2 unread in a user conversation and 3 in a
                    // company one show 5 on either sub-tab.
                    int nbConvNotRead = 0;
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject conversationJSON = null;
                        try {
                            conversationJSON = (JSONObject) resultsArray.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (conversationJSON == null)
                            continue;

                        DOConversation conversation = new DOConversation(conversationJSON, activity);
                        if (conversation.getConversationType().equals("user_to_user")) {
                        } else if (conversation.getConversationType().equals("company_to_user")) {
                        }
                        nbConvNotRead += conversation.getNbNotRead();
                    }

                    if (nbConvNotRead > 0) {
                        notifConversationTextView.setVisibility(View.VISIBLE);
                        notifConversationTextView.setText("" + nbConvNotRead);
                        // The map fragment may not exist, so its icon is switched only when
                        // present.
                        if (activity.mapBoxFragment != null)
                            activity.mapBoxFragment.notifsImageView.setImageResource(R.drawable.push_notif);
                        activity.notifMessagerieTextView.setVisibility(View.VISIBLE);
                        activity.notifMessagerieTextView.setText("" + nbConvNotRead);
                        activity.notifCompteTextView.setText("" + nbConvNotRead);
                        activity.notifCompteTextView.setVisibility(View.VISIBLE);
                        notifConversationTextView.setVisibility(View.VISIBLE);
                    } else {
                        if (activity.mapBoxFragment != null)
                            activity.mapBoxFragment.notifsImageView.setImageResource(R.drawable.btn_messagerie_map);
                        activity.notifMessagerieTextView.setVisibility(View.GONE);
                        activity.notifCompteTextView.setVisibility(View.GONE);
                        notifConversationTextView.setVisibility(View.GONE);
                    }
                }
            }

            // Reached after failures too. An empty or unchanged list is drawn the same way as a
            // fresh one.
            if (arrayOfConversations.size() == 0) {
                emptyConversationTextView.setText(R.string.empty_conversation);
                emptyConversationTextView.setVisibility(View.VISIBLE);
                conversationsListView.setVisibility(View.INVISIBLE);
            } else {
                conversationsListView.setVisibility(View.VISIBLE);
                emptyConversationTextView.setVisibility(View.INVISIBLE);
                // Stored in the field so the item click handler can notify it after clearing an
                // unread count.
                adapter = new DOConversationsAdapter(activity, R.layout.row_conversation, arrayOfConversations);
                adapter.mesAmisV2Fragment = DOMesAmisV2Fragment.this;
                conversationsListView.setAdapter(adapter);
            }
        }
    }

    /**
     * Deletes one conversation on the server and, on success, removes it from the list shown.
     */
    public class DeleteConversations extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public DOConversation conversation;

        @Override
        protected Void doInBackground(Void... params) {

            // conversation must be set before startTask, as removeConversation does.
            resultFlux = DOCompteWebServices.removeUserConversation(conversation.getIdConversation(), activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            if (resultFlux != null && resultFlux.isSuccess()) {
                // Removes only the first entry with a matching id. The break is needed because
                // removing from an ArrayList inside a for-each loop throws
                // ConcurrentModificationException on the next iteration.
                for (DOConversation conversationTmp : arrayOfConversations) {
                    if (conversationTmp.getIdConversation() == conversation.getIdConversation()) {
                        arrayOfConversations.remove(conversationTmp);
                        break;
                    }
                }
            }

            // The list is redrawn even when the delete failed, so the view matches
            // arrayOfConversations either way.
            if (arrayOfConversations.size() == 0) {
                emptyConversationTextView.setText(R.string.empty_conversation);
                emptyConversationTextView.setVisibility(View.VISIBLE);
                conversationsListView.setVisibility(View.INVISIBLE);
            } else {
                conversationsListView.setVisibility(View.VISIBLE);
                emptyConversationTextView.setVisibility(View.INVISIBLE);
                DOConversationsAdapter adapter = new DOConversationsAdapter(activity, R.layout.row_conversation, arrayOfConversations);
                adapter.mesAmisV2Fragment = DOMesAmisV2Fragment.this;
                conversationsListView.setAdapter(adapter);
            }
        }
    }

    /**
     * The activity's tab bar is hidden while this screen is resumed and shown again only when the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.tabbarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.tabbarLayout.setVisibility(View.GONE);
    }
}
