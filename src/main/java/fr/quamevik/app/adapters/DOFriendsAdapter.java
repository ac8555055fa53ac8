/*
 * Fills each row of a friend list with the friend's name, a boat-type image, a level label and
 * three buttons, and wires those buttons to app actions. getView inflates a row or reuses one,
 * keeps its child views in a ViewHolder, and then rebinds every field and listener for the friend
 * at that position. The action button opens an action sheet. Choosing block or delete shows the
 * main activity's loading overlay and starts a BlockedFriend or RemoveFriend task. When the task
 * finishes, it hides the overlay and asks mesAmisV2Fragment to reload the list. The casts to
 * DOMainActivity require the Activity given to the constructor to be that activity.
 */
package fr.quamevik.app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zjy.actionsheet.ActionSheet;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fragments.DOChatFragment;
import fr.quamevik.app.fragments.DOMesAmisFragment;
import fr.quamevik.app.fragments.DOMesAmisV2Fragment;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.List;

public class DOFriendsAdapter extends ArrayAdapter<DOFriend> {
    public DOMesAmisFragment mesAmisFragment;
    /**
     * Must be set before a block or delete task finishes, because the onPostExecute of both tasks
     * calls it to reload the list.
     */
    public DOMesAmisV2Fragment mesAmisV2Fragment;

    private LayoutInflater mInflater;
    private List<DOFriend> items = null;
    /**
     * Kept as an Activity rather than a plain Context because the listeners cast it to
     * DOMainActivity and show the action sheet through its fragment manager.
     */
    private Activity context;

    public DOFriendsAdapter(Activity context, int textViewResourceId, List<DOFriend> fobjects) {
        super(context, textViewResourceId, fobjects);
        this.context = context;
        // getView reads friends from this list by position, so row positions follow the list
        // passed in here.
        this.items = fobjects;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation, view lookups and typeface setup happen only when no recycled row is offered.
        // Everything after this block must be reset on every call, because a reused row still
        // holds the previous friend's values.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_ami, parent, false);

            holder = new ViewHolder();

            holder.friendTextView = (TextView)convertView.findViewById(R.id.friendTextView);
            holder.friendTextView.setTypeface(DOFonts.getBarlowBold(this.context));

            holder.boatImageView = (ImageView)convertView.findViewById(R.id.boatImageView);

            holder.niveauTextView = (TextView)convertView.findViewById(R.id.niveauTextView);
            holder.niveauTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

            holder.zoomerButton = (ImageView)convertView.findViewById(R.id.zoomerButton);
            holder.contactButton = (ImageView)convertView.findViewById(R.id.contactButton);
            holder.actionButton = (ImageView)convertView.findViewById(R.id.actionButton);

            holder.fondLayout = (LinearLayout) convertView.findViewById(R.id.fondLayout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so that the listeners created below capture the friend at this exact position.
        // They are reattached on every bind and replace the listeners of the row's previous
        // friend.
        final DOFriend friend = this.items.get(position);

        // Even positions get white and odd ones a near-white gray, which stripes the list. For
        // example, position 3 gives 3 % 2 == 1, so the row gets rgb(250, 250, 250).
        if (position %2 == 0) {
            holder.fondLayout.setBackgroundColor(Color.WHITE);
        } else {
            holder.fondLayout.setBackgroundColor(Color.rgb(250, 250, 250));
        }

        // Shows the login, a space, then nom. The same string is used as the title of the action
        // sheet.
        holder.friendTextView.setText(friend.getLogin() + " " + friend.getNom());

        // The zoom button, which asks the main activity to show this friend, appears only for
        // friends marked visible. Both branches set the visibility because a reused row may carry
        // the other state.
        if (!friend.isVisible()) {
            holder.zoomerButton.setVisibility(View.GONE);
        } else {
            holder.zoomerButton.setVisibility(View.VISIBLE);
        }

        // Only type ids 1 to 8 set an image. Any other id clears the image the reused view
        // already shows.
        switch (friend.getIdTypeBateau()) {
            case 1:
                holder.boatImageView.setImageResource(R.drawable.type_bateau_1_v2);
                break;
            case 2:
                holder.boatImageView.setImageResource(R.drawable.type_bateau_2_v2);
                break;
            case 3:
                holder.boatImageView.setImageResource(R.drawable.type_bateau_3_v2);
                break;
            case 4:
                holder.boatImageView.setImageResource(R.drawable.type_bateau_4_v2);
                break;
            case 5:
                holder.boatImageView.setImageResource(R.drawable.type_bateau_5_v2);
                break;
            case 6:
                holder.boatImageView.setImageResource(R.drawable.type_bateau_6_v2);
                break;
            case 7:
                holder.boatImageView.setImageResource(R.drawable.type_bateau_7_v2);
                break;
            case 8:
                holder.boatImageView.setImageResource(R.drawable.type_bateau_8_v2);
                break;
            default:
                holder.boatImageView.setImageDrawable(null);
                break;
        }

        // Levels work the same way: ids 1 to 8 map to a rank string, and any other id clears the
        // text.
        switch (friend.getIdNiveau()) {
            case 1:
                holder.niveauTextView.setText(this.context.getString(R.string.Mousse));
                break;
            case 2:
                holder.niveauTextView.setText(this.context.getString(R.string.Mataf));
                break;
            case 3:
                holder.niveauTextView.setText(this.context.getString(R.string.Gabier));
                break;
            case 4:
                holder.niveauTextView.setText(this.context.getString(R.string.Chequa));
                break;
            case 5:
                holder.niveauTextView.setText(this.context.getString(R.string.Bosco));
                break;
            case 6:
                holder.niveauTextView.setText(this.context.getString(R.string.Loufiat));
                break;
            case 7:
                holder.niveauTextView.setText(this.context.getString(R.string.Pacha));
                break;
            case 8:
                holder.niveauTextView.setText(this.context.getString(R.string.Amiral));
                break;
            default:
                holder.niveauTextView.setText("");
                break;
        }

        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet has two red buttons: index 0 blocks the friend and index 1 deletes
                // them. Cancel, or a touch outside the sheet, closes it without action, since
                // onDismiss does nothing.
                ActionSheet actionSheet = new ActionSheet.Builder()
                        .setTitle(friend.getLogin() + " " + friend.getNom(), Color.BLACK)
                        .setOtherBtn(new String[] { context.getString(R.string.Bloquer) ,context.getString(R.string.Supprimer) },
                                new int[] { Color.RED,Color.RED })
                        .setCancelBtn(context.getString(R.string.Annuler), Color.BLACK)
                        .setCancelableOnTouchOutside(true)
                        .setActionSheetListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onButtonClicked(ActionSheet actionSheet, int index) {
                                switch (index) {
                                    case 0:
                                        // bloquer
                                        ((DOMainActivity) DOFriendsAdapter.this.context).mainLoadingLayout.setVisibility(View.VISIBLE);

                                        BlockedFriend blockedFriend = new BlockedFriend();
                                        blockedFriend.idFriend = friend.getIdFriend();
                                        blockedFriend.startTask();
                                        break;
                                    case 1:
                                        // supprimer
                                        ((DOMainActivity) DOFriendsAdapter.this.context).mainLoadingLayout.setVisibility(View.VISIBLE);
                                        RemoveFriend removeFriend = new RemoveFriend();
                                        removeFriend.idFriend = friend.getIdFriend();
                                        removeFriend.startTask();
                                        break;
                                }
                            }
                        }).build();

                actionSheet.show(DOFriendsAdapter.this.context.getFragmentManager());

            }
        });

        holder.contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a chat with this friend. A DOBoat carries the friend's login as the user
                // name and the friend id as the user id, and the main activity pushes the chat
                // fragment.
                DOChatFragment chatFragment = new DOChatFragment();

                DOBoat boat = new DOBoat();
                boat.setNomUtilisateur(friend.getLogin());
                boat.setIdUtilisateur(friend.getIdFriend());

                chatFragment.boat = boat;

                ((DOMainActivity) DOFriendsAdapter.this.context).pushFragment(chatFragment, true);
            }
        });

        holder.zoomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DOMainActivity) DOFriendsAdapter.this.context).showFriend(friend);
            }
        });



        return convertView;
    }

    /**
     * Holds one row's child views so a recycled row can be rebound without repeating findViewById.
     */
    static class ViewHolder {
        LinearLayout fondLayout;
        TextView friendTextView;
        ImageView boatImageView;
        TextView niveauTextView;
        ImageView zoomerButton;
        ImageView contactButton;
        ImageView actionButton;
    }

    /**
     * Deletes friend idFriend through the account web service, so the caller must set idFriend
     * before startTask, as the delete option does. doInBackground stores the service result in
     * resultFlux. onPostExecute hides the main loading overlay and reloads the friends through
     * mesAmisV2Fragment.
     */
    public class RemoveFriend extends DOAsyncTask {
        public int idFriend;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = DOCompteWebServices.removeFriend(DOFriendsAdapter.this.context, idFriend);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ((DOMainActivity) DOFriendsAdapter.this.context).mainLoadingLayout.setVisibility(View.GONE);
            mesAmisV2Fragment.mesAmisFragmentRefreshAmis();
        }
    }

    /**
     * Follows the same flow as RemoveFriend but calls the block endpoint, after which the list is
     * reloaded the same way.
     */
    public class BlockedFriend extends DOAsyncTask {
        public int idFriend;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = DOCompteWebServices.blockedFriend(DOFriendsAdapter.this.context, idFriend);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ((DOMainActivity) DOFriendsAdapter.this.context).mainLoadingLayout.setVisibility(View.GONE);
            mesAmisV2Fragment.mesAmisFragmentRefreshAmis();
        }
    }
}
