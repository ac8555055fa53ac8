/*
 * Lists pending friend requests, both received and sent, and lets the current user accept, refuse
 * or cancel them. getView compares the stored user id with each request's receiver to choose which
 * controls and which message to show. Each tap shows the main activity's loading layout and starts
 * RemoveFriend or AcceptFriend. Each task calls the matching account web service in
 * doInBackground, then in onPostExecute hides the loading layout and asks mesAmisV2Fragment to
 * refresh its requests. The context must be a DOMainActivity because it is cast directly.
 */
package fr.quamevik.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fragments.DOMesAmisFragment;
import fr.quamevik.app.fragments.DOMesAmisV2Fragment;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.List;

public class DODemandeAmiAdapter extends ArrayAdapter<DOFriend> {
    private Activity context;
    private List<DOFriend> items;
    private LayoutInflater mInflater;

    public DOMesAmisFragment mesAmisFragment;
    /**
     * This fragment receives the refresh call after each accept, refuse or cancel, so it must be
     * assigned before any row is tapped.
     */
    public DOMesAmisV2Fragment mesAmisV2Fragment;

    public DODemandeAmiAdapter(Activity context, int resource, List<DOFriend> objects) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Fonts are set only at inflation, and recycled rows keep them through the cached
            // ViewHolder.
            convertView = mInflater.inflate(R.layout.row_demande_ami, parent, false);

            holder = new ViewHolder();
            holder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
            holder.contentTextView.setTypeface(DOFonts.getBarlowRegular(context));

            holder.accepterTextView = (TextView) convertView.findViewById(R.id.accepterTextView);
            holder.accepterTextView.setTypeface(DOFonts.getBarlowBold(context));

            holder.refuserTextView = (TextView) convertView.findViewById(R.id.refuserTextView);
            holder.refuserTextView.setTypeface(DOFonts.getBarlowBold(context));

            holder.accepterLayout = (LinearLayout) convertView.findViewById(R.id.accepterLayout);
            holder.annulerLayout = (LinearLayout) convertView.findViewById(R.id.annulerLayout);

            holder.annulerTextView = (TextView) convertView.findViewById(R.id.annulerTextView);
            holder.annulerTextView.setTypeface(DOFonts.getBarlowBold(context));


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DOFriend friend = items.get(position);


        DOAppPreferences appPreferences = new DOAppPreferences(context);
        // When the current user is the receiver, the row shows the accept layout and the
        // received-request message. Otherwise the user sent the request and sees the cancel layout
        // and the sent-request message. Each branch sets both layouts so that recycled rows never
        // show controls left by another request.
        if (appPreferences.getIdUser() == friend.getReceiver()) {
            holder.accepterLayout.setVisibility(View.VISIBLE);
            holder.annulerLayout.setVisibility(View.GONE);

            // The localized string is a format pattern filled with the other user's login.
            holder.contentTextView.setText(String.format(context.getString(R.string.vous_a_envoye_une_requete_ami), friend.getLogin()));
        } else {
            holder.accepterLayout.setVisibility(View.GONE);
            holder.annulerLayout.setVisibility(View.VISIBLE);

            holder.contentTextView.setText(String.format(context.getString(R.string.vous_avez_envoye_une_requete_ami), friend.getLogin()));

        }


        // Cancelling a sent request and refusing a received one both run RemoveFriend with the
        // same idFriend. They differ only in which control the user sees.
        holder.annulerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DOMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
                RemoveFriend task = new RemoveFriend();
                task.idFriend = friend.getIdFriend();
                task.startTask();
            }
        });


        holder.refuserTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DOMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
                RemoveFriend task = new RemoveFriend();
                task.idFriend = friend.getIdFriend();
                task.startTask();
            }
        });

        // Accepting runs AcceptFriend with the request's idFriend. The loading layout shown here
        // is hidden again in the task's onPostExecute.
        holder.accepterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DOMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
                AcceptFriend task = new AcceptFriend();
                task.idFriend = friend.getIdFriend();
                task.startTask();
            }
        });


        return convertView;
    }

    static class ViewHolder {
        TextView contentTextView;
        TextView accepterTextView;
        TextView refuserTextView;

        LinearLayout accepterLayout;
        LinearLayout annulerLayout;

        TextView annulerTextView;
    }

    /**
     * Sends the remove-friend request for idFriend in doInBackground and stores the response in
     * resultFlux. onPostExecute then hides the loading layout and refreshes the requests without
     * reading resultFlux.
     */
    public class RemoveFriend extends DOAsyncTask {
        public int idFriend;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.removeFriend(context, idFriend);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ((DOMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
            mesAmisV2Fragment.mesAmisFragmentRefreshDemande();
        }
    }

    /**
     * Follows the same flow as RemoveFriend but calls acceptFriend for idFriend, then hides the
     * loading layout and triggers the same refresh.
     */
    public class AcceptFriend extends DOAsyncTask {
        public int idFriend;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.acceptFriend(context, idFriend);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ((DOMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
            mesAmisV2Fragment.mesAmisFragmentRefreshDemande();
        }
    }


}
