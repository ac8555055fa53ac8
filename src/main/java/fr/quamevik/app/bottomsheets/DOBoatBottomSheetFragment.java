/*
 * Shows a bottom sheet for one boat from the app's own users and lets the viewer send a friend
 * request to its owner or open a chat with it. setupDialog builds the whole view in one pass: the
 * friend-state icon and its click handler, the SOS block, a chat button shown only with a stored
 * access token, the anchor icon, coordinates in the preferred format, and a type bitmap chosen
 * from SOS, idFond, friend state and idType. A friend request runs AddFriend, which calls
 * DOCompteWebServices.userInteraction in doInBackground and, on success, updates the boat and the
 * icon in onPostExecute. Cancelling the sheet and opening the chat both report to the host through
 * closeBottomSheetBoat.
 */
package fr.quamevik.app.bottomsheets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fragments.DOChatFragment;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Bottom sheet for a DOBoat. boat must be set before setupDialog; a sheet rebuilt without it
 * closes at once. The host context must be a DOMainActivity, because the click handlers and
 * AddFriend cast to it.
 */
public class DOBoatBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Implemented by the host to be told the sheet is closing; it is called from onCancel and from
     * the chat button, so the host can receive it after a dismiss the host did not start.
     */
    public interface OnObsBottomSheetBoatFragmentListener {
        void closeBottomSheetBoat(DOBoatBottomSheetFragment f);
    }

    private OnObsBottomSheetBoatFragmentListener boatBottomSheetFragmentListener;

    /**
     * Boat to display; the caller assigns it directly before the dialog is set up.
     */
    public DOBoat boat;
    private Context context;

    private ImageLoader imageLoader;
    /**
     * Kept as a field so AddFriend can clear the icon and its click handler once the request
     * succeeds.
     */
    private ImageView addFriendImageView;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        this.context = c;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // A sheet the system rebuilds (rotation, restored process) has neither its boat nor its
        // listener, so it closes.
        if (boat == null) {
            dismiss();
            return;
        }
        View contentView = View.inflate(this.context, R.layout.fragment_bottom_boat, null);
        dialog.setContentView(contentView);

        //Titre et photo

        TextView titreTextView = (TextView) contentView.findViewById(R.id.titreBoatTextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(context));

        ImageView typeImageView = (ImageView) contentView.findViewById(R.id.typeBoatImageView);

        //Infos principales

        TextView latitudeTextView = (TextView)contentView.findViewById(R.id.latitudeBoatValueTextView);
        latitudeTextView.setTypeface(DOFonts.getBarlowRegular(context));
        TextView longitudeTextView = (TextView)contentView.findViewById(R.id.longitudeBoatValueTextView);
        longitudeTextView.setTypeface(DOFonts.getBarlowRegular(context));
        TextView longueurTextView = (TextView)contentView.findViewById(R.id.longueurBoatValueTextView);
        longueurTextView.setTypeface(DOFonts.getBarlowRegular(context));
        TextView portTextView = (TextView)contentView.findViewById(R.id.portBoatValueTextView);
        portTextView.setTypeface(DOFonts.getBarlowRegular(context));
        TextView utilisateurTextView = (TextView)contentView.findViewById(R.id.utilisateurBoatValueTextView);
        utilisateurTextView.setTypeface(DOFonts.getBarlowRegular(context));
        TextView ilatitudeTextView = (TextView)contentView.findViewById(R.id.ilatitudeBoatValueTextView);
        ilatitudeTextView.setTypeface(DOFonts.getBarlowBold(context));
        TextView ilongitudeTextView = (TextView)contentView.findViewById(R.id.ilongitudeBoatValueTextView);
        ilongitudeTextView.setTypeface(DOFonts.getBarlowBold(context));
        TextView ilongueurTextView = (TextView)contentView.findViewById(R.id.ilongueurBoatValueTextView);
        ilongueurTextView.setTypeface(DOFonts.getBarlowBold(context));
        TextView iportTextView = (TextView)contentView.findViewById(R.id.iportBoatValueTextView);
        iportTextView.setTypeface(DOFonts.getBarlowBold(context));
        TextView iutilisateurTextView = (TextView)contentView.findViewById(R.id.iutilisateurBoatValueTextView);
        iutilisateurTextView.setTypeface(DOFonts.getBarlowBold(context));

        ImageView ancreImageView = (ImageView)contentView.findViewById(R.id.ancrerBoatImageView);
        LinearLayout sosLayout = (LinearLayout) contentView.findViewById(R.id.sosBoatLayout);
        TextView messageSosTextView = (TextView) contentView.findViewById(R.id.messageSosBoatTextView);
        messageSosTextView.setTypeface(DOFonts.getBarlowRegular(context));
        TextView dateSosTextView = (TextView) contentView.findViewById(R.id.dateSosBoatTextView);
        dateSosTextView.setTypeface(DOFonts.getBarlowRegular(context));

        ImageView sendMessageImageView = (ImageView) contentView.findViewById(R.id.sendMessageImageView);
        addFriendImageView = (ImageView) contentView.findViewById(R.id.addFriendImageView);

        // Friend state picks the icon: kStateAmi shows friend_v2, kStateAttente and kStateBloque
        // show no image, and any other state shows add_friend_v2. Only that last case gets a click
        // handler, so a request can start only from a boat that is in none of those three states.
        if(boat.isFriend() == DOMainActivity.kStateAmi)
        {
            addFriendImageView.setImageResource(R.drawable.friend_v2);
        }
        else if(boat.isFriend() == DOMainActivity.kStateAttente || boat.isFriend() == DOMainActivity.kStateBloque)
        {
            addFriendImageView.setImageResource(0);
        }
        else
        {
            addFriendImageView.setImageResource(R.drawable.add_friend_v2);

            // Shows the activity's loading layout before starting the task; AddFriend's
            // onPostExecute hides it again whether or not the request succeeded.
            addFriendImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DOMainActivity)context).mainLoadingLayout.setVisibility(View.VISIBLE);
                    (new AddFriend()).startTask();
                }
            });
        }

        // A positive idSos marks an SOS: the block shows the message and the time since createdAt,
        // parsed with the yyyy-MM-dd HH:mm:ss pattern. If createdAt does not parse, the message
        // still shows and the date view keeps its layout text.
        if(boat.getIdSos() > 0)
        {
            sosLayout.setVisibility(View.VISIBLE);
            messageSosTextView.setText(boat.getMessage());
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                messageSosTextView.setText(boat.getMessage());
                Date dateSos = dateParser.parse(boat.getCreatedAt());
                dateSosTextView.setText(DOUtils.getSinceDate(dateSos.getTime(), this.context));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else
        {
            sosLayout.setVisibility(View.GONE);
        }

        DOAppPreferences appPreferences = new DOAppPreferences(this.context);
        // The chat button appears only when a non-empty access_token is stored; otherwise it is
        // hidden and gets no click handler.
        if(appPreferences.getVariable("access_token") != null && appPreferences.getVariable("access_token").length() > 0)
        {
            sendMessageImageView.setVisibility(View.VISIBLE);

            sendMessageImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed and the listener told before the chat fragment is
                    // pushed; dismiss() does not go through onCancel, so this explicit call is the
                    // host's only notice on this path.
                    DOBoatBottomSheetFragment.this.dismiss();
                    DOBoatBottomSheetFragment.this.boatBottomSheetFragmentListener.closeBottomSheetBoat(DOBoatBottomSheetFragment.this);

                    DOChatFragment chatFragment = new DOChatFragment();
                    chatFragment.boat = boat;
                    ((DOMainActivity)context).pushFragment(chatFragment, true);
                }
            });
        }
        else
        {
            sendMessageImageView.setVisibility(View.GONE);
        }

        // The anchor icon shows whenever idFond is non-zero; idFond also chooses between the two
        // non-friend bitmaps below.
        if(boat.getIdFond() == 0)
        {
            ancreImageView.setVisibility(View.GONE);
        }
        else
        {
            ancreImageView.setVisibility(View.VISIBLE);
        }

        titreTextView.setText(boat.getNomBateau());
        // Preference values 1, 2 and 3 map to the DD, DMD and DMS helpers of DOUtils respectively,
        // and any other value leaves both coordinate views as they are.
        if(appPreferences.getVariable("unites_coordonnees").equals("1"))
        {
            latitudeTextView.setText(DOUtils.getDDLatitude(boat.getLatitude()));
            longitudeTextView.setText(DOUtils.getDDLongitude(boat.getLongitude()));
        }
        else if(appPreferences.getVariable("unites_coordonnees").equals("2"))
        {
            latitudeTextView.setText(DOUtils.getDMDLatitude(boat.getLatitude()));
            longitudeTextView.setText(DOUtils.getDMDLongitude(boat.getLongitude()));
        }
        else if(appPreferences.getVariable("unites_coordonnees").equals("3"))
        {
            latitudeTextView.setText(DOUtils.getDMSLatitude(boat.getLatitude()));
            longitudeTextView.setText(DOUtils.getDMSLongitude(boat.getLongitude()));
        }
        // Length gets a metre suffix, e.g. 12 is shown as "12 m".
        longueurTextView.setText(boat.getLongueur() + " m");
        portTextView.setText(boat.getPort());
        utilisateurTextView.setText(boat.getNomUtilisateur());

        // The boat's date uses the same pattern as the SOS date; a value that does not match
        // leaves dateMesure null and skips the block below.
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateMesure = null;
        try {
            dateMesure = dateParser.parse(boat.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(dateMesure != null)
        {
            Date dateActuelle = new Date();

            // Both times are cut to whole seconds before subtracting, e.g. a measure 125 s old
            // gives secondsDiff 125 and, by integer division, minutesDiff 2.
            long secondsDiff = (dateActuelle.getTime() / 1000) - (dateMesure.getTime() / 1000);

            long minutesDiff = secondsDiff / 60;

        }

        // SOS takes priority over everything; otherwise friends get bateau_1 to bateau_8 by
        // idType, and other boats get ais011 when idFond is 0 or m11 when it is not. A friend
        // whose idType is outside 1 to 8 leaves bMap null, which clears the image view.
        Bitmap bMap = null;

        if(boat.getIdSos() > 0)
        {
            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.sos);
        }
        else
        {
            if(boat.getIdFond() == 0)
            {
                if(boat.isFriend() == DOMainActivity.kStateAmi)
                {
                    switch (boat.getIdType())
                    {
                        case 1:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                        }
                        break;

                        case 2:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                        }
                        break;

                        case 3:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                        }
                        break;

                        case 4:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                        }
                        break;

                        case 5:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_5);
                        }
                        break;

                        case 6:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                        }
                        break;

                        case 7:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        }
                        break;

                        case 8:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                        }
                        break;
                    }
                }
                else
                {
                    bMap = BitmapFactory.decodeResource(getResources(), R.drawable.ais011);
                }
            }
            else
            {
                // This friend switch matches the one in the idFond == 0 branch, so idFond changes
                // only the non-friend icon.
                if(boat.isFriend() == DOMainActivity.kStateAmi)
                {
                    switch (boat.getIdType())
                    {
                        case 1:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                        }
                        break;

                        case 2:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                        }
                        break;

                        case 3:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                        }
                        break;

                        case 4:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                        }
                        break;

                        case 5:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_5);
                        }
                        break;

                        case 6:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                        }
                        break;

                        case 7:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        }
                        break;

                        case 8:
                        {
                            bMap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                        }
                        break;
                    }
                }
                else
                {
                    bMap = BitmapFactory.decodeResource(getResources(), R.drawable.m11);
                }
            }
        }

        typeImageView.setImageBitmap(bMap);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Notifies the listener when the user cancels the sheet; the chat button notifies it
        // separately because dismiss() skips onCancel.
        this.boatBottomSheetFragmentListener.closeBottomSheetBoat(this);
    }

    public OnObsBottomSheetBoatFragmentListener getBoatBottomSheetFragmentListener() {
        return boatBottomSheetFragmentListener;
    }

    /**
     * Has to be set before the sheet can be cancelled or the chat button tapped, since both paths
     * call the listener without checking it.
     */
    public void setBoatBottomSheetFragmentListener(OnObsBottomSheetBoatFragmentListener boatBottomSheetFragmentListener) {
        this.boatBottomSheetFragmentListener = boatBottomSheetFragmentListener;
    }

    /**
     * Sends the friend request for the boat's owner: doInBackground calls userInteraction with the
     * owner's user id and 0 and stores the result, which onPostExecute reads afterwards.
     */
    public class AddFriend extends DOAsyncTask {
        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = DOCompteWebServices.userInteraction(DOBoatBottomSheetFragment.this.context, boat.getIdUtilisateur(), 0);
            return null;
        }

        /**
         * Written in doInBackground and read in onPostExecute; a null or failed result leaves the
         * boat and the icon unchanged and only hides the loading layout.
         */
        public DOResultFlux resultFlux;

        @Override
        protected void onPostExecute(Void aVoid) {
            ((DOMainActivity)DOBoatBottomSheetFragment.this.context).mainLoadingLayout.setVisibility(View.GONE);
            if(resultFlux != null && resultFlux.isSuccess())
            {
                // On success the boat's friend value becomes 0 and the icon and its click handler
                // are cleared, so the request cannot be sent again from this sheet. A confirmation
                // dialog follows, whose OK button only closes it.
                boat.setFriend(0);
                addFriendImageView.setImageResource(0);
                addFriendImageView.setOnClickListener(null);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DOBoatBottomSheetFragment.this.context);
                alertBuilder.setMessage(DOBoatBottomSheetFragment.this.context.getString(R.string.Votre_demande_d_ami_est_envoyée));
                alertBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alert = alertBuilder.show();
            }
        }
    }
}
