/*
 * Shows the details of one spot and wires up the actions a user can take on it: report, like or
 * unlike, switch between public and private, republish after expiry, share, and delete. The caller
 * sets currentSpot before the fragment is shown. onAttach keeps the host DOMainActivity,
 * onActivityCreated configures the shared ImageLoader, and then initViews builds every view from
 * currentSpot and the stored preferences. Each server action is an inner DOAsyncTask. Its fields
 * are filled by a click handler before startTask, doInBackground calls DOCompteWebServices, and
 * onPostExecute updates views, preferences, DOSpotsDAO or the activity.
 */
package fr.quamevik.app.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.quamevik.app.DAO.DOSpotsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.models.DOSpotImage;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

/**
 * Relies on two fields being ready before the view is built: currentSpot, which the caller
 * assigns, and activity, which onAttach assigns.
 */
public class DODetailSpotFragment extends Fragment {

    /**
     * Public so the code that pushes this fragment can assign it. initViews dereferences it
     * without a null check. Several handlers change it in place: the photo button rewrites image
     * paths, and LikeSpot adjusts the like count.
     */
    public DOSpot currentSpot;
    /**
     * Serves as the Context for every dialog, font lookup, preferences object, web service call
     * and DAO call in this class, including the inner tasks.
     */
    public DOMainActivity activity;

    /**
     * Holds the ImageLoader singleton after onActivityCreated configures it. The share handler
     * calls ImageLoader.getInstance() directly, which returns the same instance.
     */
    private ImageLoader imageLoader;
    /**
     * Public and holds the comment count label. This fragment instance is also handed to
     * DOCommentairesFragment.
     */
    public TextView nbMessageTextView;
    /**
     * Set to true when a like tap starts a LikeSpot, and reset to false only in that task's
     * onPostExecute. Any tap in between returns at once, so at most one like or unlike request is
     * pending at a time.
     */
    private boolean verrouAime;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast ties this fragment to DOMainActivity. Attaching it to any other host throws
        // ClassCastException here, before any view exists.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so nothing is attached here. The fragment
        // manager places the returned view in its container.
        View rootView = inflater.inflate(R.layout.fragment_detail_spot, null);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Display defaults: disc caching is on, images are stretched to fill the target view
        // exactly, and bitmaps decode as RGB_565 (2 bytes per pixel instead of 4). The
        // configuration below adds a weak-reference memory cache and a disc cache of 100 * 1024 *
        // 1024 = 104,857,600 bytes.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // Initialize ImageLoader with configuration
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // Must come after the loader is configured, because initViews calls
        // imageLoader.displayImage. It also needs getView(), which is non-null only once
        // onCreateView has returned the layout.
        initViews();
    }

    /**
     * Builds the whole screen from currentSpot in one pass. The listeners close over final locals
     * declared here, including one DOAppPreferences instance, so ownership checks and per-spot
     * flags are read again at click time.
     */
    private void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow leaves through the activity's back(true), the same call the
                // report and delete flows use once they finish.
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(activity));

        final ImageView typeImageView = (ImageView) getView().findViewById(R.id.typeImageView);

        final ImageView btnPhotoImageView = (ImageView) getView().findViewById(R.id.btnPhotoImageView);
        ImageView zoomerButton = (ImageView) getView().findViewById(R.id.zoomerButton);
        RatingBar ratingBar = (RatingBar) getView().findViewById(R.id.ratingBar);
        // This listener is registered before the initial setRating further down, so that call also
        // passes through it and writes the same note again.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // La note n'est pas modifiable : on remet celle du spot
                ratingBar.setRating(currentSpot.getNote());
            }
        });

        final ProgressBar photoWaitProgressBar = (ProgressBar) getView().findViewById(R.id.spotWait);

        final RelativeLayout photoSpotLayout = (RelativeLayout) getView().findViewById(R.id.photoSpotLayout);
        final ImageView likeImageView = (ImageView) getView().findViewById(R.id.likeImageView);
        final TextView likeTextView = (TextView) getView().findViewById(R.id.likeTextView);
        likeTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        nbMessageTextView = (TextView) getView().findViewById(R.id.nbMessageTextView);
        nbMessageTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        ImageView messagesImageView = (ImageView) getView().findViewById(R.id.messagesImageView);

        final ImageView signalerButton = (ImageView) getView().findViewById(R.id.signalerButton);
        // Opens a yes/no confirmation. Only the positive button starts a ReportSpot; the negative
        // handler is empty, so that button just closes the dialog.
        signalerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.alert_signalement))
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The loading overlay appears before the request starts.
                                // ReportSpot.onPostExecute hides it again.
                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                ReportSpot task = new ReportSpot();
                                task.idSpot = currentSpot.getIdSpot();
                                task.startTask();
                            }
                        })
                        .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
            }
        });

        // This single preferences object serves the visibility checks below and the like, share
        // and delete handlers that capture it.
        final DOAppPreferences preferences = new DOAppPreferences(activity);
        // The report flag key is the prefix plus the spot id, so spot 42 gives "signaler_spot_42".
        // Only the exact value "true" hides the button here; an absent flag or any other value
        // goes on to the ownership check.
        if ((preferences.getVariable("signaler_spot_"+currentSpot.getIdSpot()) != null) && (preferences.getVariable("signaler_spot_"+currentSpot.getIdSpot()).equals("true"))) {
            signalerButton.setVisibility(View.GONE);
        } else {
            // The ownership test used throughout this method is the stored user id compared with
            // the spot's getIdUtilisateur(). You cannot report your own spot.
            if (preferences.getIdUser() == currentSpot.getIdUtilisateur()) {
                // le spot est le mien
                signalerButton.setVisibility(View.GONE);
            } else {
                // le spot n'est pas le mien
                signalerButton.setVisibility(View.VISIBLE);
            }
        }

        titreTextView.setText(currentSpot.getNom());

        // With at least one image, the photo area is made 220 dp tall and shows the first image.
        // With none, its height is set to 0 and the photo button and spinner become INVISIBLE.
        if (currentSpot.getArrayOfImages().size() > 0) {
            photoSpotLayout.setVisibility(View.VISIBLE);
            photoWaitProgressBar.setVisibility(View.VISIBLE);
            btnPhotoImageView.setVisibility(View.VISIBLE);

            btnPhotoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rewrites the paths on the spot's own image objects, in place, before handing
                    // the same list to the slideshow. The startsWith test makes this idempotent:
                    // "a.jpg" becomes "uploads/a.jpg" on the first tap and stays that way on later
                    // taps.
                    for( DOSpotImage image : currentSpot.getArrayOfImages()) {
                        if (!(image.getPath().startsWith("uploads"))) {
                            image.setPath("uploads/" + image.getPath());
                        }
                    }
                    DOPhotosDiaporamaFragment fragment = new DOPhotosDiaporamaFragment();
                    fragment.arrayOfPhotos = currentSpot.getArrayOfImages();
                    // The slideshow always opens on the first photo, whichever image is shown in
                    // the header.
                    fragment.currentIndex = 0;
                    activity.pushFragment(fragment, false);
                }
            });

            // getValueInDP turns 220 density-independent units into pixels for the current screen.
            // The top margin is 0 either way.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 220));
            parms.setMargins(0, DOUtils.getValueInDP(activity, 0), 0, 0);
            photoSpotLayout.setLayoutParams(parms);

            // Applies the same prefix rule to the URL only, leaving the stored path unchanged.
            // Both "a.jpg" and "uploads/a.jpg" resolve to kUrlImage + "uploads/a.jpg".
            if (!(currentSpot.getArrayOfImages().get(0).getPath().startsWith("uploads"))) {
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + currentSpot.getArrayOfImages().get(0).getPath(), btnPhotoImageView);
            } else {
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + currentSpot.getArrayOfImages().get(0).getPath(), btnPhotoImageView);
            }

        } else {
            // A height of 0 collapses the photo area but keeps it in the layout, so the views
            // below move up into its place.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 0));
            parms.setMargins(0, DOUtils.getValueInDP(activity, 0), 0, 0);
            photoSpotLayout.setLayoutParams(parms);
            btnPhotoImageView.setVisibility(View.INVISIBLE);
            photoWaitProgressBar.setVisibility(View.INVISIBLE);
        }

        // Sets the stored note. Because of the listener above, user drags snap back to this value.
        ratingBar.setRating(currentSpot.getNote());

        // The icon is chosen from the type id. Types 4 to 7 also check the subtype id, and each
        // type owns its own range: 4–10 for type 4, 11–18 for type 5, 19–21 for type 6, 22–25 for
        // type 7. A pair not listed, such as type 4 with subtype 2 or type 9, keeps the image set
        // in the layout.
        if (currentSpot.getIdTypespot() == 1) {
            typeImageView.setImageResource(R.drawable.quamevik_diving2);
        } else if (currentSpot.getIdTypespot() == 2) {
            typeImageView.setImageResource(R.drawable.quamevik_fishing2);
        } else if (currentSpot.getIdTypespot() == 3) {
            typeImageView.setImageResource(R.drawable.quamevik_anchor2);
        } else if (currentSpot.getIdTypespot() == 4) {
            if (currentSpot.getIdSoustypespot() == 4) {
                typeImageView.setImageResource(R.drawable.quamevik_danger_plongeur);
            } else if (currentSpot.getIdSoustypespot() == 5) {
                typeImageView.setImageResource(R.drawable.quamevik_danger_meduse);
            } else if (currentSpot.getIdSoustypespot() == 6) {
                typeImageView.setImageResource(R.drawable.quamevik_danger_homme);
            } else if (currentSpot.getIdSoustypespot() == 7) {
                typeImageView.setImageResource(R.drawable.quamevik_danger_accident);
            } else if (currentSpot.getIdSoustypespot() == 8) {
                typeImageView.setImageResource(R.drawable.quamevik_danger_traffic);
            } else if (currentSpot.getIdSoustypespot() == 9) {
                typeImageView.setImageResource(R.drawable.quamevik_danger_obstacle);
            } else if (currentSpot.getIdSoustypespot() == 10) {
                typeImageView.setImageResource(R.drawable.quamevik_danger_autre);
            }
        } else if (currentSpot.getIdTypespot() == 5) {
            if (currentSpot.getIdSoustypespot() == 11) {
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_dolphin);
            } else if (currentSpot.getIdSoustypespot() == 12) {
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_whale);
            } else if (currentSpot.getIdSoustypespot() == 13) {
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_turtle);
            } else if (currentSpot.getIdSoustypespot() == 14) {
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_ray);
            } else if (currentSpot.getIdSoustypespot() == 15) {
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_shark);
            } else if (currentSpot.getIdSoustypespot() == 16) {
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_marine_plant);
            } else if (currentSpot.getIdSoustypespot() == 17) {
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_other_species);
            } else if (currentSpot.getIdSoustypespot() == 18) {
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_autre);
            }
        } else if (currentSpot.getIdTypespot() == 6) {
            if (currentSpot.getIdSoustypespot() == 19) {
                typeImageView.setImageResource(R.drawable.quamevik_pollution_hydrocarbon);
            } else if (currentSpot.getIdSoustypespot() == 20) {
                typeImageView.setImageResource(R.drawable.quamevik_pollution_macro_waste);
            } else if (currentSpot.getIdSoustypespot() == 21) {
                typeImageView.setImageResource(R.drawable.quamevik_pollution_autre);
            }
        } else if (currentSpot.getIdTypespot() == 7) {
            if (currentSpot.getIdSoustypespot() == 22) {
                typeImageView.setImageResource(R.drawable.quamevik_meteo_vagues);
            } else if (currentSpot.getIdSoustypespot() == 23) {
                typeImageView.setImageResource(R.drawable.quamevik_meteo_orage);
            } else if (currentSpot.getIdSoustypespot() == 24) {
                typeImageView.setImageResource(R.drawable.quamevik_meteo_vent);
            } else if (currentSpot.getIdSoustypespot() == 25) {
                typeImageView.setImageResource(R.drawable.quamevik_meteo_pluie);
            }
        } else if (currentSpot.getIdTypespot() == 8) {
            typeImageView.setImageResource(R.drawable.quamevik_waypoint2);
        }

        zoomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom button passes the current spot to the activity's showSpot; this
                // fragment does nothing else with it.
                activity.showSpot(currentSpot);
            }
        });


        // Toggles the like state for this spot through a LikeSpot task. The task gets the icon and
        // count views so its onPostExecute can update them.
        likeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while a previous LikeSpot has not yet reached onPostExecute.
                if (verrouAime) {
                    return;
                }

                verrouAime = true;

                // The decision uses the key "jaime_spot_" plus the spot id. An absent flag or
                // "false" sends a like. Any other value, normally the "true" that LikeSpot writes,
                // sends an unlike.
                if ((preferences.getVariable("jaime_spot_"+currentSpot.getIdSpot()) == null) || (preferences.getVariable("jaime_spot_"+currentSpot.getIdSpot()).equals("false"))) {
                    LikeSpot task = new LikeSpot();
                    task.idSpot = currentSpot.getIdSpot();
                    task.like = true;
                    task.likeImageView = likeImageView;
                    task.likeTextView = likeTextView;
                    task.startTask();
                } else {
                    LikeSpot task = new LikeSpot();
                    task.idSpot = currentSpot.getIdSpot();
                    task.likeImageView = likeImageView;
                    task.likeTextView = likeTextView;
                    task.like = false;
                    task.startTask();
                }
            }
        });

        // The starting icon uses the same flag with the opposite test. like_on appears only when
        // the flag exists and is not "false", which matches the case where a tap would send an
        // unlike.
        if ((preferences.getVariable("jaime_spot_"+currentSpot.getIdSpot()) != null) && (preferences.getVariable("jaime_spot_"+currentSpot.getIdSpot()).equals("false") == false)) {
            likeImageView.setImageResource(R.drawable.like_on);
        } else {
            likeImageView.setImageResource(R.drawable.like);
        }

        // The count is written as plain decimal text. LikeSpot later parses it back with
        // Integer.parseInt and moves it by one.
        likeTextView.setText("" + currentSpot.getNbLikes());

        nbMessageTextView.setText("" + currentSpot.getComments());

        // Opens the comments screen with both the spot and this fragment instance, after which
        // nbMessageTextView stays reachable through that reference.
        messagesImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DOCommentairesFragment fragment = new DOCommentairesFragment();
                fragment.spot = currentSpot;
                fragment.detailSpotFragment = DODetailSpotFragment.this;
                activity.pushFragment(fragment, true);
            }
        });

        final Switch activerSpotSwitch = (Switch) getView().findViewById(R.id.activerSpotSwitch);
        final TextView activerSpotTextView = (TextView) getView().findViewById(R.id.activerSpotTextView);
        activerSpotTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        final LinearLayout republierLayout = (LinearLayout) getView().findViewById(R.id.republierLayout);
        TextView republierTextView = (TextView) getView().findViewById(R.id.republierTextView);
        republierTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // Only the owner sees the visibility switch. Its starting position follows isPartager():
        // checked with the Public label, unchecked with the Prive label.
        if (preferences.getIdUser() == currentSpot.getIdUtilisateur()) {
            if (currentSpot.isPartager()) {
                activerSpotSwitch.setChecked(true);
                activerSpotTextView.setText(activity.getString(R.string.Public));

            } else {
                activerSpotSwitch.setChecked(false);
                activerSpotTextView.setText(activity.getString(R.string.Prive));
            }

            // The listener is attached after setChecked above, so the initial state does not
            // trigger a request. Each user toggle updates the label at once, before the server
            // answers, and then sends a VisibleSpot with the new state.
            activerSpotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        activerSpotTextView.setText(activity.getString(R.string.Public));
                    } else {
                        activerSpotTextView.setText(activity.getString(R.string.Prive));
                    }

                    VisibleSpot task = new VisibleSpot();
                    task.idSpot = currentSpot.getIdSpot();
                    task.visibility = b;
                    task.startTask();
                }
            });
        } else {
            // INVISIBLE rather than GONE, so non-owners keep the space where the switch would be.
            activerSpotSwitch.setVisibility(View.INVISIBLE);
            activerSpotTextView.setVisibility(View.INVISIBLE);
        }

        // The republish row appears only for the owner, and only when getDatemax() parses with the
        // pattern below and falls before the current time.
        if (preferences.getIdUser() == currentSpot.getIdUtilisateur()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = sdf.parse(currentSpot.getDatemax());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Hidden by default, so any case that does not reach the inner branch leaves it GONE.
            republierLayout.setVisibility(View.GONE);
            if (date != null) {
                if (date.before(new Date())) {

                    republierLayout.setVisibility(View.VISIBLE);

                    republierLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           // Six validity choices. Their order matters, because the chosen
                           // position is sent to the server as the duration.
                           final String[] listItems = {activity.getString(R.string.t1_jour),activity.getString(R.string.t3_jour),activity.getString(R.string.t1_semaine),activity.getString(R.string.t1_mois),activity.getString(R.string.t3_mois),activity.getString(R.string.illimite)};

                            AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
                            mBuilder.setTitle(activity.getString(R.string.Validite));
                            // -1 means no item starts selected. A tap closes the dialog and passes
                            // the index as the duration: picking the third entry (t1_semaine)
                            // sends 2, and picking the last (illimite) sends 5.
                            mBuilder.setSingleChoiceItems(listItems, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                    ActivateSpot task = new ActivateSpot();
                                    task.idSpot = currentSpot.getIdSpot();
                                    task.duration = i;
                                    // The row is handed to the task so it can hide it once the
                                    // request returns.
                                    task.republierLayout = republierLayout;
                                    task.startTask();
                                }
                            });
                            AlertDialog mDialog = mBuilder.create();
                            mDialog.show();
                        }
                    });
                }
            }
        } else {
           republierLayout.setVisibility(View.GONE);
        }

        final TextView coordonneesTextView = (TextView) getView().findViewById(R.id.coordonneesTextView);
        coordonneesTextView.setTypeface(DOFonts.getBarlowBold(activity));
        coordonneesTextView.setText(getString(R.string.Coordonnees)+" :");
        TextView coordonneesValueTextView = (TextView) getView().findViewById(R.id.coordonneesValueTextView);
        coordonneesValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // The stored "unites_coordonnees" value selects the format, and latitude and longitude are
        // formatted separately and joined by one space. Any value other than "1", "2" or "3"
        // leaves the value text as the layout set it.
        if (preferences.getVariable("unites_coordonnees").equals("1")) {
            // DD
            coordonneesValueTextView.setText(DOUtils.getDDLatitude(currentSpot.getLatitude()) + " " + DOUtils.getDDLongitude(currentSpot.getLongitude()));
        } else if (preferences.getVariable("unites_coordonnees").equals("2")) {
            // DMD
            coordonneesValueTextView.setText(DOUtils.getDMDLatitude(currentSpot.getLatitude()) + " " + DOUtils.getDMDLongitude(currentSpot.getLongitude()));
        } else if (preferences.getVariable("unites_coordonnees").equals("3")) {
            // DMS
            coordonneesValueTextView.setText(DOUtils.getDMSLatitude(currentSpot.getLatitude()) + " " + DOUtils.getDMSLongitude(currentSpot.getLongitude()));
        }

        TextView messageTextView = (TextView) getView().findViewById(R.id.messageTextView);
        messageTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        messageTextView.setText(currentSpot.getMessage());

        TextView dateTextView = (TextView) getView().findViewById(R.id.dateTextView);
        dateTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // The creation date uses the same pattern as the expiry date. The parsed time in
        // milliseconds goes to getSinceDate, which returns the text to show. A parse failure
        // prints the trace and leaves the text unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            dateTextView.setText(DOUtils.getSinceDate(sdf.parse(currentSpot.getDateCreation()).getTime(), activity));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        ImageView shareImageView = (ImageView) getView().findViewById(R.id.shareImageView);
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission, this tap only asks for it (request code 3) and
                // shares nothing. A later tap, once permission is granted, takes the other branch.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);

                } else {
                    // Loads up to five images one after another, each load's completion starting
                    // the next, so every earlier bitmap is still held as a final when the last one
                    // arrives. The chain then stores the bitmaps in MediaStore and shares their
                    // URIs. Images after the fifth are never loaded. Example: with three images,
                    // the third callback sees size 3 (not greater than 3) and shares three URIs.
                    if (currentSpot.getArrayOfImages().size() > 0) {
                        // On va d'abord charger la premiere image
                        final DOSpotImage image = currentSpot.getArrayOfImages().get(0);
                        // Each image gets the "uploads/" prefix added when its path lacks it.
                        String imageUrl1 = DOWebServicesConstantes.kUrlImage + image.getPath();
                        // Same prefix rule as the header photo: prepend "uploads/" only when the
                        // path lacks it.
                        if (!(image.getPath().startsWith("uploads"))) {
                            imageUrl1 = DOWebServicesConstantes.kUrlImage + "uploads/" + image.getPath();
                        }
                        // Only onLoadingComplete is overridden, and SimpleImageLoadingListener's
                        // other callbacks do nothing. So the chooser opens only if every load in
                        // the chain completes.
                        ImageLoader.getInstance().loadImage(imageUrl1, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);

                                // Checking the size decides whether to load the next image or
                                // share now. The same pattern repeats at each depth, with the
                                // threshold rising by one.
                                if (currentSpot.getArrayOfImages().size() > 1) {
                                    // S'il y a une deuxieme image, on va la charger
                                    DOSpotImage image2 = currentSpot.getArrayOfImages().get(1);
                                    String imageUrl = DOWebServicesConstantes.kUrlImage + image2.getPath();
                                    if (!(image2.getPath().startsWith("uploads"))) {
                                        imageUrl = DOWebServicesConstantes.kUrlImage + "uploads/" + image2.getPath();
                                    }

                                    ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, final Bitmap secondBitmap) {
                                            super.onLoadingComplete(imageUri, view, secondBitmap);

                                            if (currentSpot.getArrayOfImages().size() > 2) {
                                                // S'il y a une troisieme image, on va la charger
                                                DOSpotImage image3 = currentSpot.getArrayOfImages().get(2);
                                                String imageUrl = DOWebServicesConstantes.kUrlImage + image3.getPath();
                                                if (!(image3.getPath().startsWith("uploads"))) {
                                                    imageUrl = DOWebServicesConstantes.kUrlImage + "uploads/" + image3.getPath();
                                                }

                                                ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                                                    @Override
                                                    public void onLoadingComplete(String imageUri, View view, final Bitmap thirdBitmap) {
                                                        super.onLoadingComplete(imageUri, view, thirdBitmap);

                                                        if (currentSpot.getArrayOfImages().size() > 3) {
                                                            // S'il y a une quatrieme image, on va la charger
                                                            DOSpotImage image4 = currentSpot.getArrayOfImages().get(3);
                                                            String imageUrl = DOWebServicesConstantes.kUrlImage + image4.getPath();
                                                            if (!(image4.getPath().startsWith("uploads"))) {
                                                                imageUrl = DOWebServicesConstantes.kUrlImage + "uploads/" + image4.getPath();
                                                            }

                                                            ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                                                                @Override
                                                                public void onLoadingComplete(String imageUri, View view, final Bitmap fourthBitmap) {
                                                                    super.onLoadingComplete(imageUri, view, fourthBitmap);

                                                                    if (currentSpot.getArrayOfImages().size() > 4) {
                                                                        // S'il y a une cinquieme image, on va la charger
                                                                        DOSpotImage image5 = currentSpot.getArrayOfImages().get(4);
                                                                        String imageUrl = DOWebServicesConstantes.kUrlImage + image5.getPath();
                                                                        if (!(image5.getPath().startsWith("uploads"))) {
                                                                            imageUrl = DOWebServicesConstantes.kUrlImage + "uploads/" + image5.getPath();
                                                                        }

                                                                        ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                                                                            @Override
                                                                            public void onLoadingComplete(String imageUri, View view, Bitmap fifthBitmap) {
                                                                                super.onLoadingComplete(imageUri, view, fifthBitmap);


                                                                                // Each insertImage call writes the bitmap to the
                                                                                // device image store and returns a content URI
                                                                                // string, which is parsed into a Uri. This is why
                                                                                // the storage permission was checked first. Every
                                                                                // image gets the title "title".
                                                                                Uri sharedImageUri1 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), loadedImage, "title", null));
                                                                                Uri sharedImageUri2 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), secondBitmap, "title", null));
                                                                                Uri sharedImageUri3 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), thirdBitmap, "title", null));
                                                                                Uri sharedImageUri4 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), fourthBitmap, "title", null));
                                                                                Uri sharedImageUri5 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), fifthBitmap, "title", null));

                                                                                // The intent is created as ACTION_SEND, then
                                                                                // switched to ACTION_SEND_MULTIPLE below, because
                                                                                // EXTRA_STREAM carries a list of URIs.
                                                                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                                                shareIntent.setType("image/png");
                                                                                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                                                                                imageUris.add(sharedImageUri1);
                                                                                imageUris.add(sharedImageUri2);
                                                                                imageUris.add(sharedImageUri3);
                                                                                imageUris.add(sharedImageUri4);
                                                                                imageUris.add(sharedImageUri5);
                                                                                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                                                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

                                                                                // An owner shares with the SHARE_SPOT text and
                                                                                // anyone else with SHARE_SPOT2. The spot name is
                                                                                // formatted into either text, followed by a blank
                                                                                // line and the spot message. Every share branch
                                                                                // below repeats this rule.
                                                                                if (preferences.getIdUser() == currentSpot.getIdUtilisateur()) {
                                                                                    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                                                                                } else {
                                                                                    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT2), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                                                                                }
                                                                                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.Partage)));


                                                                            }
                                                                        });
                                                                        // Returning here stops this callback from also
                                                                        // running the four-image share that follows, since
                                                                        // the fifth load's callback does the sharing.
                                                                        return;
                                                                    }

                                                                    // Reached only when there are exactly four images,
                                                                    // so four URIs are shared.
                                                                    Uri sharedImageUri1 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), loadedImage, "title", null));
                                                                    Uri sharedImageUri2 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), secondBitmap, "title", null));
                                                                    Uri sharedImageUri3 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), thirdBitmap, "title", null));
                                                                    Uri sharedImageUri4 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), fourthBitmap, "title", null));

                                                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                                    shareIntent.setType("image/png");
                                                                    ArrayList<Uri> imageUris = new ArrayList<Uri>();
                                                                    imageUris.add(sharedImageUri1);
                                                                    imageUris.add(sharedImageUri2);
                                                                    imageUris.add(sharedImageUri3);
                                                                    imageUris.add(sharedImageUri4);
                                                                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                                                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

                                                                    if (preferences.getIdUser() == currentSpot.getIdUtilisateur()) {
                                                                        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                                                                    } else {
                                                                        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT2), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                                                                    }
                                                                    activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.Partage)));
                                                                }
                                                            });
                                                            // Leaves the callback once the fourth load is
                                                            // scheduled; that callback does the sharing.
                                                            return;
                                                        }

                                                        // Reached only when there are exactly three images.
                                                        Uri sharedImageUri1 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), loadedImage, "title", null));
                                                        Uri sharedImageUri2 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), secondBitmap, "title", null));
                                                        Uri sharedImageUri3 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), thirdBitmap, "title", null));

                                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                        shareIntent.setType("image/png");
                                                        ArrayList<Uri> imageUris = new ArrayList<Uri>();
                                                        imageUris.add(sharedImageUri1);
                                                        imageUris.add(sharedImageUri2);
                                                        imageUris.add(sharedImageUri3);
                                                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

                                                        if (preferences.getIdUser() == currentSpot.getIdUtilisateur()) {
                                                            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                                                        } else {
                                                            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT2), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                                                        }
                                                        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.Partage)));
                                                    }

                                                });
                                                // Leaves the callback once the third load is
                                                // scheduled.
                                                return;
                                            }

                                            // Reached only when there are exactly two images.
                                            Uri sharedImageUri1 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), loadedImage, "title", null));
                                            Uri sharedImageUri2 = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), secondBitmap, "title", null));

                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("image/png");
                                            ArrayList<Uri> imageUris = new ArrayList<Uri>();
                                            imageUris.add(sharedImageUri1);
                                            imageUris.add(sharedImageUri2);
                                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

                                            if (preferences.getIdUser() == currentSpot.getIdUtilisateur()) {
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                                            } else {
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT2), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                                            }
                                            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.Partage)));
                                        }
                                    });

                                } else {
                                    // Il n'y a qu'une image

                                    Uri sharedImageUri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), loadedImage, "title", null));

                                    // With a single image, a plain ACTION_SEND carries one Uri in
                                    // EXTRA_STREAM instead of a list.
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("image/png");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, sharedImageUri);

                                    if (preferences.getIdUser() == currentSpot.getIdUtilisateur()) {
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                                    } else {
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT2), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                                    }
                                    activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.Partage)));
                                }

                            }
                        });

                    } else {
                        // Pas d'image
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // A spot without images is shared as plain text, with the same
                        // owner-dependent message.
                        shareIntent.setType("text/plain");

                        if (preferences.getIdUser() == currentSpot.getIdUtilisateur()) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT2), currentSpot.getNom()) + "\n\n" + currentSpot.getMessage());
                        }
                        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.Partage)));
                    }
                }
            }
        });

        // Made visible first, then hidden again below for anyone who does not own the spot.
        final TextView deleteTextView = (TextView) getView().findViewById(R.id.deleteTextView);
        deleteTextView.setTypeface(DOFonts.getBarlowBold(activity));
        deleteTextView.setVisibility(View.VISIBLE);

        // Only the owner gets a click handler. It asks for confirmation before starting
        // DeleteSpot.
        if (preferences.getIdUser() == currentSpot.getIdUtilisateur()) {
            deleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.Souhaitez_vous_supprimer_ce_spot))
                            .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The overlay stays up until DeleteSpot.onPostExecute hides it
                                    // and leaves the screen.
                                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                    DeleteSpot task = new DeleteSpot();
                                    task.spot = currentSpot;
                                    task.startTask();
                                }
                            })
                            .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            });

        } else {
            deleteTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a like or unlike for one spot, then mirrors the change locally. The caller must set
     * idSpot, like, likeImageView and likeTextView before startTask.
     */
    public class LikeSpot extends DOAsyncTask {

        public int idSpot;
        public boolean like;
        public DOResultFlux resultFlux;

        public ImageView likeImageView;
        public TextView likeTextView;

        @Override
        protected Void doInBackground(Void... voids) {
            // like set to true sends a like and false sends an unlike. The returned flux is stored
            // but onPostExecute does not read it.
            resultFlux = DOCompteWebServices.likeSpot(idSpot, like, activity);
            return null;
        }

        /**
         * Updates four copies of the state: the preference flag, the icon, the label and
         * currentSpot's count, and then the DAO row. Example: a label of "12" becomes 13 after a
         * like, or 11 after an unlike, and that number is saved through updateSpotNbLikes.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (like) {
                DOAppPreferences preferences = new DOAppPreferences(activity);
                preferences.saveVariable("jaime_spot_"+idSpot, "true");

                likeImageView.setImageResource(R.drawable.like_on);
                int nombre = Integer.parseInt(likeTextView.getText().toString()) + 1;
                likeTextView.setText("" + nombre);

                currentSpot.setNbLikes(currentSpot.getNbLikes() + 1);

                // Releasing the lock here allows the next tap on the like button.
                verrouAime = false;

                // The local store gets the number computed from the label, not from currentSpot's
                // count.
                DOSpotsDAO.updateSpotNbLikes(idSpot, nombre, activity);

            } else {
                DOAppPreferences preferences = new DOAppPreferences(activity);
                preferences.saveVariable("jaime_spot_" + idSpot, "false");

                likeImageView.setImageResource(R.drawable.like);
                int nombre = Integer.parseInt(likeTextView.getText().toString()) - 1;
                likeTextView.setText("" + nombre);

                verrouAime = false;

                currentSpot.setNbLikes(currentSpot.getNbLikes() - 1);

                DOSpotsDAO.updateSpotNbLikes(idSpot, nombre, activity);
            }
        }
    }

    /**
     * Reports the spot to the server. On return it marks the spot as reported, so initViews hides
     * the report button on later visits.
     */
    public class ReportSpot extends DOAsyncTask {

        public int idSpot;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = DOCompteWebServices.reportSpot(idSpot, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            DOAppPreferences preferences = new DOAppPreferences(activity);
            // Uses the same key that initViews reads to decide whether the report button is shown.
            preferences.saveVariable("signaler_spot_" + idSpot , "true");

            // Hides the overlay that the confirmation handler showed.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Shows a thank-you dialog. Its OK button leaves the detail screen through back(true).
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.Merci_pour_votre_signalement))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.back(true);
                        }
                    })
                    .show();
        }
    }

    /**
     * Republishes an expired spot for the chosen validity. duration is the index picked in the
     * validity dialog, from 0 to 5.
     */
    public class ActivateSpot extends DOAsyncTask {

        public int idSpot;
        public int duration;
        public DOResultFlux resultFlux;

        public LinearLayout republierLayout;

        @Override
        protected Void doInBackground(Void... voids) {
            // The index goes to the server as is; it is not converted into a time span here.
            resultFlux = DOCompteWebServices.activateSpot(idSpot, duration, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the republish row whatever the outcome, so it cannot be tapped twice in one
            // visit.
            republierLayout.setVisibility(View.GONE);
            // When a result dictionary is present, the new expiry is read from its "data" object
            // at "dateMax" and stored for this spot. A missing key raises JSONException, which is
            // printed, and the local expiry stays unchanged.
            if ((resultFlux != null) && (resultFlux.getResultDict() != null)) {

                try {
                    DOSpotsDAO.updateSpotDateMax(idSpot, resultFlux.getResultDict().getJSONObject("data").getString("dateMax"), activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the public or private state chosen with the switch. The caller sets idSpot and
     * visibility before startTask.
     */
    public class VisibleSpot extends DOAsyncTask {

        public int idSpot;
        public boolean visibility;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = DOCompteWebServices.visibleSpot(idSpot, visibility, activity);

            // The local visibility is updated only when the server reports success, and this
            // happens in doInBackground itself. onPostExecute has nothing left to do, since the
            // switch and label already changed when the user toggled it.
            if ((resultFlux != null) && (resultFlux.isSuccess())) {
                DOSpotsDAO.updateSpotVisibility(idSpot, visibility, activity);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Deletes the spot on the server and then, when the server reports success, from the local
     * database, both off the main thread.
     * Afterwards it hides the loading overlay shown at confirmation, reloads the map's spots and
     * closes the screen.
     */
    public class DeleteSpot extends DOAsyncTask {

        public DOResultFlux resultFlux;
        /**
         * The caller sets this before startTask; only its id is used.
         */
        public DOSpot spot;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = DOCompteWebServices.deleteSpot(spot.getIdSpot(), activity);
            if (resultFlux != null && resultFlux.isSuccess()) {
                DOSpotsDAO.deleteSpot(activity, spot.getIdSpot());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // These closing steps run whatever resultFlux holds.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // mapBoxFragment may be null on the activity; the reload is then skipped, and the
            // screen still closes.
            if (activity.mapBoxFragment != null) {
                activity.mapBoxFragment.refreshSpot();
            }
            activity.back(true);

        }
    }
}
