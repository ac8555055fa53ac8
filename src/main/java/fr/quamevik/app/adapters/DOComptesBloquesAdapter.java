/*
 * Shows blocked accounts as rows of login and name, each with an action icon that opens an action
 * sheet offering to unblock. Choosing unblock shows the main activity's loading layout and starts
 * a DeBlockedFriend task. That task sends the remove-friend web request for the account, then
 * hides the loading layout and asks comptesBloquesFragment to refresh the list. The context must
 * be a DOMainActivity because it is cast directly, and comptesBloquesFragment must be set before
 * any unblock completes.
 */
package fr.quamevik.app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zjy.actionsheet.ActionSheet;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fragments.DOComptesBloquesFragment;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.List;

public class DOComptesBloquesAdapter extends ArrayAdapter<DOFriend> {
    private Activity context;
    private List<DOFriend> items;
    private LayoutInflater mInflater;

    public DOComptesBloquesFragment comptesBloquesFragment;

    public DOComptesBloquesAdapter(Activity context, int resource, List<DOFriend> objects) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The typeface is applied only when the row is first inflated. Recycled rows keep it, so
        // the ViewHolder branch does not repeat it.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_compte_bloque, parent, false);

            holder = new ViewHolder();
            holder.friendTextView = (TextView) convertView.findViewById(R.id.friendTextView);
            holder.friendTextView.setTypeface(DOFonts.getBarlowRegular(context));

            holder.actionButton = (ImageView) convertView.findViewById(R.id.actionButton);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DOFriend friend = items.get(position);

        holder.friendTextView.setText(friend.getLogin() + " " + friend.getNom());


        //action button listener
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet lists a single other button, so button index 0 is the unblock choice
                // and is the only index that starts the request.
                new ActionSheet.Builder().
                        setTitle(friend.getLogin() + " " + friend.getNom(), Color.BLACK).
                        setOtherBtn(new String[]{context.getString(R.string.Debloquer)}, new int[]{Color.RED}).
                        setCancelBtn(context.getString(R.string.Annuler), Color.BLACK).
                        setCancelableOnTouchOutside(true).
                        setActionSheetListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onButtonClicked(ActionSheet actionSheet, int i) {
                                if (i == 0) {
                                    ((DOMainActivity)context).mainLoadingLayout.setVisibility(View.VISIBLE);
                                    DeBlockedFriend task = new DeBlockedFriend();
                                    task.idFriend = friend.getIdFriend();
                                    task.startTask();
                                }
                            }

                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean b) {
                            }
                        }).build()
                        .show(context.getFragmentManager());
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView friendTextView;
        ImageView actionButton;
    }

    /**
     * Unblocking reuses the remove-friend web call with the blocked account's idFriend, and keeps
     * the response in resultFlux.
     */
    public class DeBlockedFriend extends DOAsyncTask {
        public int idFriend;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.removeFriend(context, idFriend);

            return null;
        }

        /**
         * Hides the loading layout and refreshes through the fragment without reading resultFlux,
         * so the loading state ends whatever the response was.
         */
        @Override
        protected void onPostExecute(Void result) {
            ((DOMainActivity)context).mainLoadingLayout.setVisibility(View.GONE);
            comptesBloquesFragment.refresh();
        }
    }

}
