/*
 * Shows the user's conversations in two tabs, one for user_to_user and one for company_to_user,
 * and opens a chat screen when a row is tapped. Each tab click restyles the tab headers, sets
 * onglet, puts a new empty list in arrayOfConversations and starts a GetConversations task that
 * fetches every conversation. Only the task whose list is still the current one fills it, keeping
 * entries of the current tab's type; it also refreshes both tab badges and rebuilds the adapter.
 * removeConversation asks for confirmation, then a DeleteConversations task calls the web service
 * and drops the entry from the current list. Both tasks read and write the fragment's fields, so
 * those fields are the state shared between the UI callbacks and the tasks.
 */
package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DOConversationsAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOConversation;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DOMessagerieFragment extends Fragment {

    /**
     * Set in onAttach by casting the host context, so the fragment can only be attached to a
     * DOMainActivity; any other host throws ClassCastException.
     */
    private DOMainActivity activity;
    private View listeLineView, carteLineView;
    private TextView listeTextView, carteTextView, notif1TextView, notif2TextView;
    /**
     * True for 200 ms after a row is opened; while set, further row taps are ignored.
     */
    private boolean verrouList;
    private ListView conversationsListView;
    /**
     * Replaced by a new list before each fetch; the identity of this object tells a running
     * GetConversations whether it is still the latest fetch.
     */
    private ArrayList<DOConversation> arrayOfConversations;
    /**
     * Only assigned by GetConversations when its list is non-empty; the row click handler uses it
     * to refresh the unread count.
     */
    private DOConversationsAdapter adapter;
    private TextView emptyTextView;

    // Type d'onglet courant
    // 1 - liste (user_to_user), 2 - carte (company_to_user)

    private int onglet;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity)context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The root passed is null, so the view is returned unattached and the fragment framework
        // adds it to the container itself.
        View view = inflater.inflate(R.layout.fragment_messagerie, null);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up here rather than in onCreateView because initViews reads them
        // through getView(), which only returns the layout once onCreateView has returned it.
        initViews();
    }

    private void initViews(){

        // Every time the views are built, the screen starts on the list tab, whatever tab was
        // shown before.
        onglet = 1;

        listeTextView = (TextView)getView().findViewById(R.id.listeTextView);
        listeLineView = getView().findViewById(R.id.listeLineView);
        carteTextView = (TextView)getView().findViewById(R.id.carteTextView);
        carteLineView = getView().findViewById(R.id.carteLineView);

        notif1TextView = (TextView)getView().findViewById(R.id.notif1TextView);
        notif2TextView = (TextView)getView().findViewById(R.id.notif2TextView);

        LinearLayout listeOngletLayout = (LinearLayout)getView().findViewById(R.id.listeOngletLayout);
        LinearLayout carteOngletLayout = (LinearLayout)getView().findViewById(R.id.carteOngletLayout);

        listeOngletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listeLineView.setVisibility(View.VISIBLE);
                carteLineView.setVisibility(View.GONE);
                // The selected tab gets the accent colour on white and the other tab gets grey
                // text on a light grey background; the carte handler mirrors this.
                listeTextView.setTextColor(getResources().getColor(R.color.colorAccent));
                listeTextView.setBackgroundColor(Color.WHITE);
                carteTextView.setTextColor(Color.rgb(105, 105, 105));
                carteTextView.setBackgroundColor(Color.rgb(225,225,225));

                onglet = 1;
                // The new list must be assigned before the task is constructed, because the task
                // captures arrayOfConversations when it is created. If the order were reversed,
                // the task would hold the old list, its identity check would fail, and its results
                // would be dropped.
                arrayOfConversations = new ArrayList<>();
                GetConversations getConversations = new GetConversations();
                getConversations.startTask();
            }
        });

        carteOngletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listeLineView.setVisibility(View.GONE);
                carteLineView.setVisibility(View.VISIBLE);
                carteTextView.setTextColor(getResources().getColor(R.color.colorAccent));
                carteTextView.setBackgroundColor(Color.WHITE);
                listeTextView.setTextColor(Color.rgb(105, 105, 105));
                listeTextView.setBackgroundColor(Color.rgb(225,225,225));

                onglet = 2;
                arrayOfConversations = new ArrayList<>();
                GetConversations getConversations = new GetConversations();
                getConversations.startTask();
            }
        });

        ImageView closeImageView = (ImageView)getView().findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.goToMap();
            }
        });

        ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        conversationsListView = (ListView)getView().findViewById(R.id.conversationsListView);
        emptyTextView = (TextView)getView().findViewById(R.id.emptyTextView);

        arrayOfConversations = new ArrayList<>();
        GetConversations getConversations = new GetConversations();
        getConversations.startTask();
        // The loading overlay is shown only for this first fetch; tab switches start a fetch
        // without it, but every GetConversations still hides it when done.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        conversationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Evite les doubles clics rapides
                // Rows of the previous tab stay visible while the new fetch runs on an empty list.
                if (verrouList || position >= arrayOfConversations.size()){
                    return;
                }
                // The lock is released by the delayed Runnable below, so a quick second tap cannot
                // push a second chat screen.
                verrouList = true;
                DOChatFragment chatFragment = new DOChatFragment();
                // The chat screen gets the same DOConversation object held in the list, not a
                // copy.
                chatFragment.conversation = arrayOfConversations.get(position);
                activity.pushFragment(chatFragment, true);
                // The unread count is cleared locally as soon as the chat opens, and the adapter
                // is told to redraw the row without a new fetch.
                arrayOfConversations.get(position).setNbNotRead(0);
                adapter.notifyDataSetChanged();

                // Handler() is bound to the thread running this click handler, so the lock is also
                // released on that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verrouList = false;
                    }
                }, 200);
            }
        });

    }

    /**
     * Nothing is deleted until the user confirms. The negative button has an empty handler, so it
     * only closes the dialog.
     */
    public void removeConversation(DOConversation conversation){
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.Souhaitez_vous_supprimer_cette_conversation))
                .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        DeleteConversations deleteConversations = new DeleteConversations();
                        deleteConversations.conversation = conversation;
                        deleteConversations.startTask();

                    }
                }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    /**
     * Fetches all conversations with doInBackground and applies them to the views in
     * onPostExecute; it is started with startTask.
     */
    public class GetConversations extends DOAsyncTask {

        public DOResultFlux resultFlux;
        /**
         * Field initialisers run when the task is constructed, so this holds the list that was
         * current at that moment.
         */
        private final ArrayList<DOConversation> conversations = arrayOfConversations;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = DOCompteWebServices.getAllConversations(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The overlay is hidden before the staleness check, so it is cleared even when this
            // response is dropped.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);

            // A response to an older fetch is dropped; the latest fetch fills the current list.
            if (conversations != arrayOfConversations) {
                return;
            }

            // If the call failed or returned no dictionary, nothing is added and the badges keep
            // their old values; the empty message is then shown below.
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
                JSONArray data = null;
                try {
                    // getJSONArray throws when "data" is missing or is not an array; data then
                    // stays null and the whole parse is skipped.
                    data = resultFlux.getResultDict().getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (data != null){
                    for (int i = 0; i < data.length(); i++) {

                        JSONObject conversationDict = null;
                        try {
                            conversationDict = (JSONObject) data.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (conversationDict != null) {
                            DOConversation conversation = new DOConversation(conversationDict, activity);
                            // Types other than the two known ones are kept in neither tab. For
                            // example, with entries user_to_user, company_to_user, user_to_user
                            // and onglet 1, the list gets two entries.
                            if (onglet == 1 && conversation.getConversationType().equals("user_to_user")){
                                arrayOfConversations.add(conversation);
                            }else if (onglet == 2 && conversation.getConversationType().equals("company_to_user")){
                                arrayOfConversations.add(conversation);
                            }

                        }
                    }

                    // Badge counts cover every conversation of each type in the response,
                    // whichever tab is shown and whatever the unread state; with the example
                    // above, nb1 is 2 and nb2 is 1.
                    int nb1 = 0, nb2 = 0;

                    for (int i = 0; i < data.length(); i++) {

                        JSONObject conversationDict = null;
                        try {
                            conversationDict = (JSONObject) data.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (conversationDict != null) {
                            DOConversation conversation = new DOConversation(conversationDict, activity);
                            if (conversation.getConversationType().equals("user_to_user")){
                                nb1++;
                            }else if (conversation.getConversationType().equals("company_to_user")){
                                nb2++;
                            }
                        }
                    }

                    // A badge with a count of zero is hidden instead of showing 0.
                    if (nb1 > 0){
                        notif1TextView.setVisibility(View.VISIBLE);
                        notif1TextView.setText(nb1+"");
                    }else{
                        notif1TextView.setVisibility(View.GONE);
                    }
                    if (nb2 > 0){
                        notif2TextView.setVisibility(View.VISIBLE);
                        notif2TextView.setText(nb2+"");
                    }else{
                        notif2TextView.setVisibility(View.GONE);
                    }
                }
            }

            // An empty list shows the empty message and hides the ListView without detaching its
            // previous adapter.
            if (arrayOfConversations.size() == 0) {
                emptyTextView.setText(R.string.empty_conversation);
                emptyTextView.setVisibility(View.VISIBLE);
                conversationsListView.setVisibility(View.INVISIBLE);
            }else{
                conversationsListView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.INVISIBLE);
                // A new adapter is built on each fetch and given a reference to this fragment
                // through messagerieFragment.
                adapter = new DOConversationsAdapter(activity, R.layout.row_conversation, arrayOfConversations);
                adapter.messagerieFragment = DOMessagerieFragment.this;
                conversationsListView.setAdapter(adapter);
            }

        }
    }

    /**
     * Deletes one conversation on the server; the conversation field must be set before startTask,
     * since doInBackground reads its id.
     */
    public class DeleteConversations extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public DOConversation conversation;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = DOCompteWebServices.removeUserConversation(conversation.getIdConversation(), activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);

            // The entry is looked up by id in whichever list is current when the response arrives;
            // if the call fails, the list is unchanged but the views are still rebuilt.
            if (resultFlux != null && resultFlux.isSuccess()) {
                for (DOConversation conversation : arrayOfConversations){
                    if (conversation.getIdConversation() == this.conversation.getIdConversation()){
                        arrayOfConversations.remove(conversation);
                        // The loop stops right after the removal because continuing a for-each
                        // over an ArrayList after removing from it throws
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }

            if (arrayOfConversations.size() == 0) {
                emptyTextView.setText(R.string.empty_conversation);
                emptyTextView.setVisibility(View.VISIBLE);
                conversationsListView.setVisibility(View.INVISIBLE);
            }else{
                conversationsListView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.INVISIBLE);
                // This adapter is local to the method; the adapter field keeps the one built by
                // the last fetch.
                DOConversationsAdapter adapter = new DOConversationsAdapter(activity, R.layout.row_conversation, arrayOfConversations);
                adapter.messagerieFragment = DOMessagerieFragment.this;
                conversationsListView.setAdapter(adapter);
            }

        }
    }

}
