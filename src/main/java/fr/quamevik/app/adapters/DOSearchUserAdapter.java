/*
 * Fills each row of a user search list with the user's login and an action label chosen from the
 * user's friend code, and lets that label send or cancel a friend request. getView binds a row and
 * attaches a click handler. The handler shows the activity's loading layout and starts an
 * AddFriend or RemoveFriend task. That task's onPostExecute hides the layout again, updates the
 * user's friend code, refreshes mesAmisV2Fragment and, if the label still belongs to that user,
 * rewires it to the opposite action. The activity passed in must be a DOMainActivity, and
 * mesAmisV2Fragment must be set before any task finishes.
 */
package fr.quamevik.app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.zjy.actionsheet.ActionSheet;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fragments.DOMesAmisFragment;
import fr.quamevik.app.fragments.DOMesAmisV2Fragment;
import fr.quamevik.app.models.DOUser;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter de la recherche d'utilisateurs
 */

public class DOSearchUserAdapter extends ArrayAdapter<DOUser> {
    /**
     * Kept as an Activity because it is cast to DOMainActivity for the loading layout and its
     * fragment manager shows the action sheets.
     */
    private Activity				context;
	/**
	 * Same list handed to ArrayAdapter; getView reads the row's user from it by position.
	 */
	private List<DOUser> 			items;
	private LayoutInflater  		mInflater;
    public DOMesAmisFragment mesAmisFragment;
    /**
     * Refreshed after every finished add or remove task, so a null value here would throw in
     * onPostExecute.
     */
    public DOMesAmisV2Fragment mesAmisV2Fragment;
	
    /**
     * Classe contenant la table view
     */
    static class ViewHolder {
        TextView userTextView;
        TextView actionTextView;
    }

    public DOSearchUserAdapter(Activity context, int textViewResourceId,
                               List<DOUser> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        mInflater = LayoutInflater.from(context);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A row is inflated only when no recycled view is given, and fonts are applied once here
        // rather than on each bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_search_user, parent, false);

            holder = new ViewHolder();
            
            holder.userTextView = (TextView) convertView.findViewById(R.id.userTextView);
            holder.userTextView.setTypeface(DOFonts.getBarlowBold(context));
            
            holder.actionTextView = (TextView) convertView.findViewById(R.id.actionTextView);
            holder.actionTextView.setTypeface(DOFonts.getBarlowBold(context));
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DOUser user = items.get(position);

        holder.userTextView.setText(user.getLogin());
        // The tag records which user the label currently shows; tasks compare it by reference
        // before touching the label.
        holder.actionTextView.setTag(user);
        // A recycled row may still carry the previous user's listener, so it is cleared before the
        // friend code decides whether a new one is attached; codes 1 and 2 leave the label with no
        // listener.
        holder.actionTextView.setOnClickListener(null);
        
        // Code -1 shows Ajouter and can send a request, 0 shows Envoyee and can cancel it, and 1
        // and 2 show fixed labels; any other code sets no text, so a recycled row keeps its
        // earlier label.
        if(user.getFriend() == -1) {
        	holder.actionTextView.setText(context.getString(R.string.Ajouter));
        	
        	holder.actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((DOMainActivity)context).mainLoadingLayout.setVisibility(View.VISIBLE);
                    // Each click builds a fresh task and hands it the captured holder's label, so
                    // the result can rewire that same view.
                    AddFriend addFriend = new AddFriend();
                    addFriend.idUser = user.getIdUser();
                    addFriend.login = user.getLogin();
                    addFriend.user = user;
                    addFriend.actionTextView = holder.actionTextView;
                    addFriend.startTask();
                }
            });
        } else if(user.getFriend() == 2) {
        	holder.actionTextView.setText(context.getString(R.string.Bloquer));
        } else if(user.getFriend() == 1) {
        	holder.actionTextView.setText(context.getString(R.string.Ami));
        } else if(user.getFriend() == 0) {
        	holder.actionTextView.setText(context.getString(R.string.Envoyee));
        	
        	holder.actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The sheet has one red Annuler_la_demande button at index 0 plus a cancel
                    // button; only index 0 starts a RemoveFriend.
                    new ActionSheet.Builder()
                            .setTitle(user.getLogin(), Color.BLACK)
                            .setOtherBtn(new String[]{context.getString(R.string.Annuler_la_demande)}, new int[]{0xffff0000})
                            .setCancelBtn(context.getString(R.string.Annuler), Color.BLACK)
                            .setCancelableOnTouchOutside(true)
                            .setActionSheetListener(new ActionSheet.ActionSheetListener() {
                                @Override
                                public void onButtonClicked(ActionSheet actionSheet, int index) {
                                    // Index 0 is the only other button; cancelling or touching
                                    // outside goes to onDismiss, which does nothing.
                                    if(index == 0) {
                                        ((DOMainActivity)context).mainLoadingLayout.setVisibility(View.VISIBLE);
                                        RemoveFriend removeFriend = new RemoveFriend();
                                        removeFriend.idFriend = user.getIdUser();
                                        removeFriend.login = user.getLogin();
                                        removeFriend.user = user;
                                        removeFriend.actionTextView = holder.actionTextView;
                                        removeFriend.startTask();
                                    }
                                }

                                @Override
                                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                                }
                            }).build().show(context.getFragmentManager());
                }
            });
        }

        return convertView;
    }

    /**
     Envoi une demande d'amitié
     */
    public class AddFriend extends DOAsyncTask {
        public DOResultFlux resultFlux;

        public int idUser;
        public String login;
        public TextView actionTextView;
        public DOUser user;

        /**
         Traitement a exécuter en arrière plan
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Interaction code 0 is passed as is; the response is kept in resultFlux for
            // onPostExecute.
            resultFlux = DOCompteWebServices.userInteraction(context, idUser, 0);
            return null;
        }

        /**
         Traitement a exécuter en après l'exécution en arrière plan
         */
        @Override
        protected void onPostExecute(Void result) {
            ((DOMainActivity)context).mainLoadingLayout.setVisibility(View.GONE);

            // Only a non-null successful result changes state: the code becomes 0, so a later
            // getView also shows Envoyee with the cancel sheet.
            if(resultFlux != null && resultFlux.isSuccess()) {
            	user.setFriend(0);
            	mesAmisV2Fragment.refresh();
            	// If the row was recycled for another user while the request ran, the tag differs
            	// and the label is left alone; the model and fragment are already updated.
            	if(actionTextView.getTag() != user) return;
            	actionTextView.setText(context.getString(R.string.Envoyee));
            	
            	// Same sheet as getView's code 0 branch, built from the task's own fields so it
            	// works without rebinding the row.
            	actionTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<String> valeurs = new ArrayList<String>();
                        valeurs.add(context.getString(R.string.Annuler));
                        new ActionSheet.Builder()
                                .setTitle(user.getLogin(), Color.BLACK)
                                .setOtherBtn(new String[]{context.getString(R.string.Annuler_la_demande)}, new int[]{0xffff0000})
                                .setCancelBtn(context.getString(R.string.Annuler), Color.BLACK)
                                .setCancelableOnTouchOutside(true)
                                .setActionSheetListener(new ActionSheet.ActionSheetListener() {
                                    @Override
                                    public void onButtonClicked(ActionSheet actionSheet, int index) {
                                        if(index == 0) {
                                            ((DOMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
                                            RemoveFriend removeFriend = new RemoveFriend();
                                            removeFriend.idFriend = idUser;
                                            removeFriend.login = login;
                                            removeFriend.user = user;
                                            removeFriend.actionTextView = actionTextView;
                                            removeFriend.startTask();
                                        }
                                    }

                                    @Override
                                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                                    }
                                }).build().show(context.getFragmentManager());
                    }
                });
            }
        }
    }

    /**
     Supprime un amitié
     */
    public class RemoveFriend extends DOAsyncTask {
        public DOResultFlux resultFlux;

        public int idFriend;
        public TextView actionTextView;
        public String login;
        public DOUser user;

        /**
         Traitement a exécuter en arrière plan
         */
        @Override
        protected Void doInBackground(Void... params) {
            // The response is stored, but onPostExecute does not read it.
            resultFlux = DOCompteWebServices.removeFriend(context, idFriend);
            return null;
        }

        /**
         Traitement a exécuter en après l'exécution en arrière plan
         */
        @Override
        protected void onPostExecute(Void result) {
            ((DOMainActivity)context).mainLoadingLayout.setVisibility(View.GONE);
            // The code is reset to -1 whatever the web service returned, so the row shows Ajouter
            // on its next bind.
            user.setFriend(-1);
            mesAmisV2Fragment.refresh();
            // Same recycled-row guard as in AddFriend: the label is changed only while it still
            // shows this user.
            if(actionTextView.getTag() != user) return;

            actionTextView.setText(context.getString(R.string.Ajouter));
            
            // Mirror of getView's -1 branch, passing idFriend on as idUser so add and remove can
            // alternate on one label without rebinding.
            actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((DOMainActivity)context).mainLoadingLayout.setVisibility(View.VISIBLE);
                    AddFriend addFriend = new AddFriend();
                    addFriend.idUser = idFriend;
                    addFriend.login = login;
                    addFriend.user = user;
                    addFriend.actionTextView = actionTextView;
                    addFriend.startTask();
                }
            });
        }
    }
}
