/*
 * Binds a list of DOSpot objects to row_spot rows: the adapter shows the title, rating, type icon,
 * first photo, like count and comment count, and wires click handlers. Those handlers push
 * fragments onto DOMainActivity or start a LikeSpot task. The constructor sets up the shared
 * ImageLoader singleton that getView uses for photos. Each inner DOAsyncTask subclass calls a
 * DOCompteWebServices method in doInBackground, then updates DOSpotsDAO, DOAppPreferences or row
 * views. Like state lives in DOAppPreferences under "jaime_spot_" plus the spot id; getView and
 * LikeSpot both read and write that key.
 */
package fr.quamevik.app.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.DAO.DOSpotsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fragments.DOCommentairesFragment;
import fr.quamevik.app.fragments.DODetailSpotFragment;
import fr.quamevik.app.fragments.DOMonLivreDeBordFragment;
import fr.quamevik.app.fragments.DOPhotosDiaporamaFragment;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.models.DOSpotImage;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;

public class DOSpotsAdapter extends ArrayAdapter<DOSpot> {

    /**
     * Must be assigned by the caller before a messages icon is tapped or a DeleteSpot finishes:
     * its activity pushes the comments fragment, and its refresh() runs after a delete.
     */
    public DOMonLivreDeBordFragment detailSpotFragment;
    /**
     * Cast to DOMainActivity by several click handlers and by DeleteSpot, so the adapter must be
     * built with that activity.
     */
    private Activity context;

    /**
     * The same list handed to the ArrayAdapter superclass; LikeSpot writes new like counts into it
     * so a later getView rebinds with them.
     */
    private List<DOSpot> items;
    private ImageLoader imageLoader;

    private LayoutInflater mInflater;
    /**
     * Shared by every row: a like tap sets it and LikeSpot's onPostExecute clears it. Until then,
     * like taps on any row return at once.
     */
    private boolean verrouAime;


    public DOSpotsAdapter(Activity context, int resource, List<DOSpot> items) {
        super(context, resource, items);

        this.context = context;
        this.items = items;

        mInflater = LayoutInflater.from(context);


        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory.
        // EXACTLY_STRETCHED scales images to the target view size.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // WeakMemoryCache lets the garbage collector reclaim cached bitmaps. The disc cache is
        // capped at 100 * 1024 * 1024 = 104,857,600 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.context)
                .defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024)
                .build();

        // getInstance returns the process-wide loader, so every adapter shares the same loader
        // object.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }


    /**
     * Holds the row's looked-up child views; it is stored as the row's tag, so findViewById runs
     * only when a row is first inflated.
     */
    static class ViewHolder {
        public ImageView likeImageView;
        TextView titreTextView;
        ImageView typeImageView;
        ImageView btnPhotoImageView;
        ImageView zoomerButton;
        RatingBar ratingBar;
        RelativeLayout photoSpotLayout;
        TextView likeTextView;
        public TextView nbMessageTextView;
        public ImageView messagesImageView;
        public ProgressBar spotWait;
        public TextView consulterTextView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            // Passing false inflates with the parent's layout params without attaching the row;
            // the ListView attaches it itself.
            convertView = mInflater.inflate(R.layout.row_spot, parent, false);

            holder = new ViewHolder();

            holder.titreTextView = (TextView) convertView.findViewById(R.id.titreTextView);
            holder.typeImageView = (ImageView) convertView.findViewById(R.id.typeImageView);
            holder.btnPhotoImageView = (ImageView) convertView.findViewById(R.id.btnPhotoImageView);
            holder.zoomerButton = (ImageView) convertView.findViewById(R.id.zoomerButton);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            holder.spotWait = (ProgressBar) convertView.findViewById(R.id.spotWait);
            holder.photoSpotLayout = (RelativeLayout) convertView.findViewById(R.id.photoSpotLayout);
            holder.likeImageView = (ImageView) convertView.findViewById(R.id.likeImageView);
            holder.likeTextView = (TextView) convertView.findViewById(R.id.likeTextView);
            holder.nbMessageTextView = (TextView) convertView.findViewById(R.id.nbMessageTextView);
            holder.messagesImageView = (ImageView) convertView.findViewById(R.id.messagesImageView);
            holder.consulterTextView = (TextView) convertView.findViewById(R.id.consulterTextView);

            convertView.setTag(holder);

        } else {
            // A recycled row keeps its holder, but every listener and value below is reset for the
            // spot at this position.
            holder = (ViewHolder) convertView.getTag();
        }


        final DOSpot spot = items.get(position);


        holder.titreTextView.setText(spot.getNom());

        // Rows with at least one image get a 140dp photo area with the thumbnail and spinner
        // visible. Rows without images get a 50dp area with both set INVISIBLE, so they still take
        // up space.
        if (spot.getArrayOfImages().size() > 0) {


            holder.photoSpotLayout.setVisibility(View.VISIBLE);

            holder.spotWait.setVisibility(View.VISIBLE);
            holder.btnPhotoImageView.setVisibility(View.VISIBLE);
            // Opens the slideshow at index 0 with the spot's whole image list.
            holder.btnPhotoImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    DOPhotosDiaporamaFragment photoFragment = new DOPhotosDiaporamaFragment();
                    photoFragment.arrayOfPhotos = spot.getArrayOfImages();
                    photoFragment.currentIndex = 0;
                    ((DOMainActivity) context).pushFragment(photoFragment, false);

                }
            });

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(context, 140));
            layoutParams.setMargins(0, DOUtils.getValueInDP(context, 10), 0, 0);
            holder.photoSpotLayout.setLayoutParams(layoutParams);


            // Paths without the "uploads" prefix get "uploads/" inserted after kUrlImage. For
            // example, "a.jpg" loads kUrlImage + "uploads/a.jpg", while "uploads/a.jpg" is
            // appended as is.
            if (!((DOSpotImage) spot.getArrayOfImages().get(0)).getPath().startsWith("uploads")) {

                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + ((DOSpotImage) spot.getArrayOfImages().get(0)).getPath(), holder.btnPhotoImageView);
            } else {

                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + ((DOSpotImage) spot.getArrayOfImages().get(0)).getPath(), holder.btnPhotoImageView);
            }

        } else {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(context, 50));
            layoutParams.setMargins(0, DOUtils.getValueInDP(context, 10), 0, 0);
            holder.photoSpotLayout.setLayoutParams(layoutParams);

            holder.btnPhotoImageView.setVisibility(View.INVISIBLE);
            holder.spotWait.setVisibility(View.INVISIBLE);
        }

        // Opens the spot's detail fragment; it is pushed with true, whereas the photo slideshow is
        // pushed with false.
        holder.consulterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DODetailSpotFragment detailSpotFragment = new DODetailSpotFragment();
                detailSpotFragment.currentSpot = spot;
                ((DOMainActivity) context).pushFragment(detailSpotFragment, true);
            }
        });


        holder.ratingBar.setRating(spot.getNote());

        // Types 1, 2, 3 and 8 pick the icon from the type id alone; types 4 to 7 pick it from the
        // subtype id. An id matching no branch leaves the image view as it was.
        if (spot.getIdTypespot() == 1) {

            holder.typeImageView.setImageResource(R.drawable.quamevik_diving);

        } else if (spot.getIdTypespot() == 2) {

            holder.typeImageView.setImageResource(R.drawable.quamevik_fishing);

        } else if (spot.getIdTypespot() == 3) {

            holder.typeImageView.setImageResource(R.drawable.quamevik_anchor);

        } else if (spot.getIdTypespot() == 4) {

            if (spot.getIdSoustypespot() == 4) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_danger_plongeur);


            } else if (spot.getIdSoustypespot() == 5) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_danger_meduse);

            } else if (spot.getIdSoustypespot() == 6) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_danger_homme);

            } else if (spot.getIdSoustypespot() == 7) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_danger_accident);

            } else if (spot.getIdSoustypespot() == 8) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_danger_traffic);

            } else if (spot.getIdSoustypespot() == 9) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_danger_obstacle);

            } else if (spot.getIdSoustypespot() == 10) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_danger_autre);
            }


        } else if (spot.getIdTypespot() == 5) {

            if (spot.getIdSoustypespot() == 11) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_dolphin);

            } else if (spot.getIdSoustypespot() == 12) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_whale);

            } else if (spot.getIdSoustypespot() == 13) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_turtle);

            } else if (spot.getIdSoustypespot() == 14) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_ray);

            } else if (spot.getIdSoustypespot() == 15) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_shark);

            } else if (spot.getIdSoustypespot() == 16) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_marine_plant);

            } else if (spot.getIdSoustypespot() == 17) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_other_species);
            } else if (spot.getIdSoustypespot() == 18) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_autre);
            }


        } else if (spot.getIdTypespot() == 6) {

            if (spot.getIdSoustypespot() == 19) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_pollution_hydrocarbon);

            } else if (spot.getIdSoustypespot() == 20) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_pollution_macro_waste);

            } else if (spot.getIdSoustypespot() == 21) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_pollution_autre);

            }

        } else if (spot.getIdTypespot() == 7) {

            if (spot.getIdSoustypespot() == 22) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_meteo_vagues);

            } else if (spot.getIdSoustypespot() == 23) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_meteo_orage);

            } else if (spot.getIdSoustypespot() == 24) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_meteo_vent);

            } else if (spot.getIdSoustypespot() == 25) {

                holder.typeImageView.setImageResource(R.drawable.quamevik_meteo_pluie);

            }

        } else if (spot.getIdTypespot() == 8) {

            holder.typeImageView.setImageResource(R.drawable.quamevik_waypoint);

        }

        // Hands the spot to DOMainActivity.showSpot.
        holder.zoomerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((DOMainActivity) context).showSpot(spot);

            }

        });

        final DOAppPreferences preferences = new DOAppPreferences(context);

        // Tapping starts a LikeSpot whose direction depends on the stored preference. The task
        // gets the row's views so it can update them when it finishes.
        holder.likeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (verrouAime) {
                    return;
                }

                verrouAime = true;

                // The spot counts as liked when the key exists and holds anything but "false", so
                // the tap unlikes it. A missing key or "false" makes the tap a like.
                if (preferences.getVariable("jaime_spot_" + spot.getIdSpot()) != null && !preferences.getVariable("jaime_spot_" + spot.getIdSpot()).equals("false")) {

                    // unlike

                    LikeSpot likeSpot = new LikeSpot();

                    likeSpot.idSpot = spot.getIdSpot();
                    likeSpot.likeImageView = holder.likeImageView;
                    likeSpot.likeTextView = holder.likeTextView;
                    likeSpot.like = false;
                    // The current count is parsed back from the text set further down from
                    // getNbLikes, for example "12" gives 12.
                    likeSpot.nbLikesActuel = Integer.parseInt(holder.likeTextView.getText().toString());

                    likeSpot.startTask();

                } else {

                    // like

                    LikeSpot likeSpot = new LikeSpot();

                    likeSpot.idSpot = spot.getIdSpot();
                    likeSpot.like = true;
                    likeSpot.nbLikesActuel = Integer.parseInt(holder.likeTextView.getText().toString());
                    likeSpot.likeImageView = holder.likeImageView;
                    likeSpot.likeTextView = holder.likeTextView;

                    likeSpot.startTask();
                }

            }
        });

        // The row is tagged with the spot id so LikeSpot can check that the recycled view still
        // shows this spot before changing it.
        holder.likeImageView.setTag(spot.getIdSpot());
        // Uses the same liked test as the tap handler, so the icon matches the action the next tap
        // will send.
        if (preferences.getVariable("jaime_spot_" + spot.getIdSpot()) != null && !preferences.getVariable("jaime_spot_" + spot.getIdSpot()).equals("false")) {
            holder.likeImageView.setImageResource(R.drawable.like_on);
        } else {
            holder.likeImageView.setImageResource(R.drawable.like);
        }


        // Concatenating with "" passes a String; setText(int) would treat the number as a resource
        // id.
        holder.likeTextView.setText("" + spot.getNbLikes());
        holder.nbMessageTextView.setText("" + spot.getComments());

        // Pushes through detailSpotFragment.activity rather than the adapter's context, so that
        // field has to be set.
        holder.messagesImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DOCommentairesFragment commentairesFragment = new DOCommentairesFragment();
                commentairesFragment.spot = spot;
                detailSpotFragment.activity.pushFragment(commentairesFragment, true);

            }
        });

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // A datemax not in the yyyy-MM-dd HH:mm:ss form is only logged; the row is still returned.
        try {
            // Parse the date string
            formatter.parse(spot.getDatemax());

        } catch (ParseException e) {
            e.printStackTrace();
        }


        return convertView;

    }

    /**
     * Sends idSpot and duration to activateSpot. Whatever the result, it hides republierLayout,
     * which the caller must set. It then stores the returned data.dateMax in the local database. A
     * reply without data or dateMax throws JSONException, which is only logged, so the database
     * keeps its old date.
     */
    public class ActivateSpot extends DOAsyncTask {


        public int idSpot;
        public int duration;
        public DOResultFlux resultFlux;
        public LinearLayout republierLayout;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = DOCompteWebServices.activateSpot(idSpot, duration, context);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            republierLayout.setVisibility(View.GONE);

            if (resultFlux != null) {

                if (resultFlux.getResultDict() != null) {

                    try {


                        //update date max in DB
                        DOSpotsDAO.updateSpotDateMax(idSpot, resultFlux.getResultDict().getJSONObject("data").getString("dateMax"), context);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Deletes the spot on the server and then from the local database, both in the background. The
     * local delete runs whatever resultFlux holds. Afterwards it hides the main loading layout and
     * refreshes detailSpotFragment; spot must be set before the task starts.
     */
    public class DeleteSpot extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public DOSpot spot;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = DOCompteWebServices.deleteSpot(spot.getIdSpot(), context);

            DOSpotsDAO.deleteSpot(context, spot.getIdSpot());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            ((DOMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
            detailSpotFragment.refresh();
        }
    }


    /**
     * Likes (like == true) or unlikes a spot. The preference and the stored count are updated
     * whatever resultFlux holds; the icon and displayed count only while the row still shows it.
     */
    public class LikeSpot extends DOAsyncTask {


        public int idSpot;
        public DOResultFlux resultFlux;
        public ImageView likeImageView;
        public TextView likeTextView;
        public boolean like;
        /**
         * The count shown in the row when it was tapped, used as the base for the new count.
         */
        public int nbLikesActuel;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = DOCompteWebServices.likeSpot(idSpot, like, context);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            if (like == true) { // like

                DOAppPreferences preferences = new DOAppPreferences(context);

                // "true" and "false" are the values getView's liked test reads, so the next tap on
                // this spot goes the other way.
                preferences.saveVariable("jaime_spot_" + idSpot, "true");

                // The new count is derived from the text displayed when tapped, not from the
                // server: "12" becomes 13 here and 11 on unlike.
                int nbLikes = nbLikesActuel + 1;
                // idSpot is boxed so equals compares it with the Integer tag that getView set. If
                // the row was rebound to another spot, its views are left alone.
                if (Integer.valueOf(idSpot).equals(likeImageView.getTag())) {
                    likeImageView.setImageResource(R.drawable.like_on);
                    likeTextView.setText("" + nbLikes);
                }

                // Cleared before the list and database writes, so a new like tap can start once
                // these views are updated.
                verrouAime = false;

                // Every list entry with this id gets the new count, so a later getView shows it
                // even though this row's text was not changed.
                for (DOSpot item : items) if (item.getIdSpot() == idSpot) item.setNbLikes(nbLikes);
                DOSpotsDAO.updateSpotNbLikes(idSpot, nbLikes, context);


            } else {

                DOAppPreferences preferences = new DOAppPreferences(context);

                preferences.saveVariable("jaime_spot_" + idSpot, "false");

                int nbLikes = nbLikesActuel - 1;
                if (Integer.valueOf(idSpot).equals(likeImageView.getTag())) {
                    likeImageView.setImageResource(R.drawable.like);
                    likeTextView.setText("" + nbLikes);
                }

                verrouAime = false;

                for (DOSpot item : items) if (item.getIdSpot() == idSpot) item.setNbLikes(nbLikes);
                DOSpotsDAO.updateSpotNbLikes(idSpot, nbLikes, context);

            }

        }
    }


    /**
     * Sends the visibility flag to the server from doInBackground. The local database is updated
     * only when resultFlux is non-null and reports success, so a failed call leaves the stored
     * visibility unchanged. onPostExecute does nothing.
     */
    public class VisibleSpot extends DOAsyncTask {


        public int idSpot;
        public DOResultFlux resultFlux;
        public boolean visibility;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = DOCompteWebServices.visibleSpot(idSpot, visibility, context);

            if (resultFlux != null) {

                if (resultFlux.isSuccess()) {

                    DOSpotsDAO.updateSpotVisibility(idSpot, visibility, context);
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }


}
