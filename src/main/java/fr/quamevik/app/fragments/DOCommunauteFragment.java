/*
 * Drives the community screen: the close and back icons return to the map, and seven category
 * icons each open a posting fragment tagged with a numeric type. A two-step tutorial overlay is
 * shown until a preference records that it was completed. When the host activity has a location, a
 * background task fetches nearby messages. The task builds a list with a local welcome entry
 * first, drops every message whose id has a stored "message_manager_<id>" preference, and binds
 * the list to an adapter that holds a reference back to this fragment.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.daasuu.bl.BubbleLayout;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DOMessagesAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOMessageManager;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DOCommunauteFragment extends Fragment {

    /**
     * Set in onAttach; the cast throws ClassCastException if the host is not a DOMainActivity, so
     * this fragment only works inside that activity.
     */
    private DOMainActivity activity;
    /**
     * Replaced by a fresh list on each successful fetch rather than appended to, so stale or
     * hidden messages do not accumulate.
     */
    private ArrayList<DOMessageManager> arrayOfMessages;
    private ListView messagesListView;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        activity = (DOMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent; the fragment manager attaches the returned root
        // itself.
        return inflater.inflate(R.layout.fragment_communaute,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews calls getView() throughout, which is non-null here because onCreateView has
        // already returned the inflated layout.
        initViews();
    }

    private void initViews(){

        ImageView closeImageView = getView().findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goToMap();
            }
        });

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goToMap();
            }
        });

        ImageView plongeeImageView = getView().findViewById(R.id.plongeeImageView);
        plongeeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //type 1 = plongée
                DOPostCommunauteFragment fragment = new DOPostCommunauteFragment();
                // The integer chosen by each icon is the only thing that distinguishes the posting
                // screens; the inline comments give the mapping from 1 to 7.
                fragment.type = 1;
                activity.pushFragment(fragment,true);
            }
        });

        ImageView pecheImageView = getView().findViewById(R.id.pecheImageView);
        pecheImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //type 2 = pêche
                DOPostCommunauteFragment fragment = new DOPostCommunauteFragment();
                fragment.type = 2;
                activity.pushFragment(fragment,true);
            }
        });

        ImageView mouillageImageView = getView().findViewById(R.id.mouillageImageView);
        mouillageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //type 3 = mouillage
                DOPostCommunauteFragment fragment = new DOPostCommunauteFragment();
                fragment.type = 3;
                activity.pushFragment(fragment,true);
            }
        });

        ImageView dangerImageView = getView().findViewById(R.id.dangerImageView);
        dangerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //type 4 = danger
                DOPostCommunauteFragment fragment = new DOPostCommunauteFragment();
                fragment.type = 4;
                activity.pushFragment(fragment,true);
            }
        });

        ImageView biodivImageView = getView().findViewById(R.id.biodivImageView);
        biodivImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //type 5 = biodiv
                DOPostCommunauteFragment fragment = new DOPostCommunauteFragment();
                fragment.type = 5;
                activity.pushFragment(fragment,true);
            }
        });

        ImageView pollutionImageView = getView().findViewById(R.id.pollutionImageView);
        pollutionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //type 6 = pollution
                DOPostCommunauteFragment fragment = new DOPostCommunauteFragment();
                fragment.type = 6;
                activity.pushFragment(fragment,true);
            }
        });

        ImageView meteoImageView = getView().findViewById(R.id.meteoImageView);
        meteoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //type 7 = meteo
                DOPostCommunauteFragment fragment = new DOPostCommunauteFragment();
                fragment.type = 7;
                activity.pushFragment(fragment,true);
            }
        });

        // The tutorial runs only while "tuto_communaute" is unset, so it reappears on every visit
        // until the user finishes both steps.
        final RelativeLayout tutoLayout = getView().findViewById(R.id.tutoLayout);
        final DOAppPreferences pref = new DOAppPreferences(activity);
        if(pref.getVariable("tuto_communaute") == null){
            tutoLayout.setVisibility(View.VISIBLE);
            final BubbleLayout bulleTuto4 = getView().findViewById(R.id.bulleTuto4);
            bulleTuto4.setVisibility(View.VISIBLE);
            // The first tap on the overlay swaps bubble 4 for bubble 5 and installs a new
            // listener, so the same overlay advances one step per tap.
            tutoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bulleTuto4.setVisibility(View.GONE);
                    final BubbleLayout bulleTuto5 = getView().findViewById(R.id.bulleTuto5);
                    bulleTuto5.setVisibility(View.VISIBLE);
                    tutoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bulleTuto5.setVisibility(View.GONE);
                            tutoLayout.setVisibility(View.GONE);
                            // The flag is stored only on the second tap; leaving the screen after
                            // one tap shows the tutorial again next time.
                            pref.saveVariable("tuto_communaute","ok");
                        }
                    });
                }
            });
        }

        messagesListView = getView().findViewById(R.id.messagesListView);

        // Skipped without a location because doInBackground reads latitude and longitude from
        // myLocation.
        if(activity.myLocation != null)
            new GetMessages().startTask();
    }

    /**
     * Starts a new fetch without the location check made in initViews, so callers must ensure
     * activity.myLocation is set.
     */
    public void refresh(){
        new GetMessages().startTask();
    }

    /**
     * An inner (non-static) class, so it reads the fragment's activity, list and ListView fields
     * directly.
     */
    public class GetMessages extends DOAsyncTask {

        /**
         * Null until doInBackground completes; only onPostExecute reads it.
         */
        public DOResultFlux resultFlux;

        public GetMessages(){}

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread and uses whatever location the activity holds when the task
            // starts, not when it was created.
            resultFlux = DOCompteWebServices.getMessagesManager(activity, activity.myLocation.getLatitude(), activity.myLocation.getLongitude());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The fragment's view may have been destroyed while the request was running; returning
            // here avoids binding to a detached ListView.
            if(getView() == null){
                return;
            }
            // On failure or an empty response nothing changes, so the previously bound adapter
            // keeps showing its old list.
            if(resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultsArray() != null){
                arrayOfMessages = new ArrayList<>();
                DOAppPreferences preferences = new DOAppPreferences(activity);
                // A locally built welcome message placed at index 0, ahead of the server messages,
                // and hidden by the same preference rule.
                DOMessageManager fakeMessageManager = new DOMessageManager();
                fakeMessageManager.setIdMessage(12245454);
                fakeMessageManager.setTitle(activity.getString(R.string.QUAMEVIK_30));
                fakeMessageManager.setMessage(activity.getString(R.string.message_bienvenue));
                // The key comes from the message id, so for id 12245454 the key is
                // "message_manager_12245454"; any stored value under it hides that message.
                if(preferences.getVariable("message_manager_"+fakeMessageManager.getIdMessage()) == null)
                    arrayOfMessages.add(fakeMessageManager);
                for (int i = 0; i < resultFlux.getResultsArray().length(); i++){
                    JSONObject jsonObject = null;
                    try {
                        // If get fails, jsonObject stays null and only that element is skipped;
                        // the loop continues with the rest.
                        jsonObject = (JSONObject) resultFlux.getResultsArray().get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(jsonObject != null) {
                        DOMessageManager messageManager = new DOMessageManager(jsonObject, activity);
                        if(preferences.getVariable("message_manager_"+messageManager.getIdMessage()) == null)
                            arrayOfMessages.add(messageManager);
                    }
                }
                // A new adapter is created on each fetch, which replaces the list the ListView was
                // previously showing.
                DOMessagesAdapter adapter = new DOMessagesAdapter(activity,R.layout.row_message, arrayOfMessages);
                // Gives the adapter a reference back to this fragment, for example so that it can
                // call refresh.
                adapter.communauteFragment = DOCommunauteFragment.this;
                messagesListView.setAdapter(adapter);
            }
        }

    }

}
