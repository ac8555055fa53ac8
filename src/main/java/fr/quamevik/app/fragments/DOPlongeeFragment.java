/*
 * Shows the detail screen for one dive site record, given as the JSON `object` that the caller
 * sets before the view is created. `onAttach` keeps the host activity, and `onActivityCreated`
 * then calls `initViews`. That method sets up the shared image loader, wires the back button and
 * sets the title from the JSON. It then shows the activity's loading overlay and starts
 * `GetPlongee`. The task fills `plongee` off the main thread. Its completion hides the overlay and
 * either builds the label/value rows in `loadUI` or navigates back when no record was found.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOPlongee;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DOPlongeeFragment extends Fragment {
    private DOMainActivity activity;
    /**
     * Must be set before the fragment reaches `onActivityCreated`. It is read for "Nom_Site" in
     * `initViews` and for "id" in the background task, and a null value fails both with a
     * NullPointerException.
     */
    public JSONObject object;
    /**
     * Stays null until `GetPlongee` assigns it from the DAO lookup. `loadUI` dereferences it
     * without checks, so it must only run once this is non-null.
     */
    public DOPlongee plongee;
    private LayoutInflater mInflater;
    private ImageLoader imageLoader;
    public DOMapBoxFragment mapBoxFragment;
    private LinearLayout plongeeLayout;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires the host to be a `DOMainActivity`; any other host throws ClassCastException
        // here at attach time.
        activity = (DOMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plongee, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept as a field because `addElementLine` inflates every row with it.
        mInflater = LayoutInflater.from(activity);
        initViews();
    }

    private void initViews(){
        // Rows are decoded as RGB_565, which uses 2 bytes per pixel instead of 4, and are cached
        // on disc and stretched to the exact target size.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The disc cache limit is 100 * 1024 * 1024 = 104,857,600 bytes. The weak memory cache
        // lets the GC reclaim bitmaps under memory pressure.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);


        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes true, whereas the failure path in `onPostExecute` passes false.
                activity.back(true);
            }
        });

        TextView titreTextView = getView().findViewById(R.id.plongeeTitreTextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        // If "Nom_Site" is absent, the exception is only printed and the title keeps whatever text
        // the layout gives it.
        try {
            titreTextView.setText(object.getString("Nom_Site"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Stays visible until `GetPlongee.onPostExecute` hides it.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        plongeeLayout = getView().findViewById(R.id.plongeeLayout);

        // Rows are not built here. `loadUI` runs only from the task's completion, after `plongee`
        // has been assigned.
        new GetPlongee().startTask();
    }

    /**
     * Builds one row per available field between two 10dp spacer views. `indice` counts only rows
     * actually added, so the stripes stay alternating. For example, with no ground and no depth,
     * the shipwreck row gets index 2 and is grey like the longitude row.
     */
    public void loadUI(){
        LinearLayout plongeeLayout = getView().findViewById(R.id.plongeeLayout);
        View marginView = new View(activity);
        LinearLayout.LayoutParams paramsView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 10));
        marginView.setLayoutParams(paramsView);
        plongeeLayout.addView(marginView);


        int indice = 0;

        String longi = getString(R.string.Longitude);
        // Longitude and latitude are always shown, turned into text by string concatenation, and
        // always take indices 0 and 1.
        addElementLine(longi, ""+plongee.getLongi(),indice, plongeeLayout);
        indice = indice + 1;

        String lat = getString(R.string.Latitude);
        addElementLine(lat, ""+plongee.getLat(),indice, plongeeLayout);
        indice = indice + 1;

        String sol = getString(R.string.Sol);
        // An optional field is skipped when it is null, empty or the literal four-character text
        // "null". The same three-part test guards each following field.
        if (plongee.getGround() != null  && plongee.getGround().length() >0 && !plongee.getGround().equals("null")) {
            addElementLine(sol, plongee.getGround(),indice, plongeeLayout);
            indice = indice + 1;
        }

        String profondeur = getString(R.string.Profondeur);
        if (plongee.getDepth() != null  && plongee.getDepth().length() >0 && !plongee.getDepth().equals("null")) {
            addElementLine(profondeur, plongee.getDepth(),indice, plongeeLayout);
            indice = indice + 1;
        }

        String naufrage = getString(R.string.Naufrage);
        if (plongee.getShipwrecked() != null  && plongee.getShipwrecked().length() >0 && !plongee.getShipwrecked().equals("null")) {
            addElementLine(naufrage, plongee.getShipwrecked(),indice, plongeeLayout);
            indice = indice + 1;
        }

        String bateau = getString(R.string.Bateau);
        if (plongee.getBoat() != null  && plongee.getBoat().length() >0 && !plongee.getBoat().equals("null")) {
            addElementLine(bateau, plongee.getBoat(),indice, plongeeLayout);
            indice = indice + 1;
        }

        String epave = getString(R.string.Epave);
        if (plongee.getWreck() != null  && plongee.getWreck().length() >0 && !plongee.getWreck().equals("null")) {
            addElementLine(epave, plongee.getWreck(),indice, plongeeLayout);
            indice = indice + 1;
        }


        marginView = new View(activity);
        paramsView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 10));
        marginView.setLayoutParams(paramsView);
        plongeeLayout.addView(marginView);
    }


    public void addElementLine(String libelle, String value, int index, LinearLayout layout){
        // Passing `layout` with attachToRoot false gives the row the parent's layout params
        // without adding it. The explicit `addView` at the end does the adding.
        LinearLayout viewLine = (LinearLayout) mInflater.inflate(R.layout.view_line_port, layout, false);
        TextView libelleTextView = viewLine.findViewById(R.id.libelleTextView);
        libelleTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView valueTextView = viewLine.findViewById(R.id.valueTextView);
        valueTextView.setTypeface(DOFonts.getBarlowBold(activity));
        LinearLayout lineLayout = viewLine.findViewById(R.id.lineLayout);

        libelleTextView.setText(libelle);
        valueTextView.setText(value);



        // alternate row background colours
        if (index%2 == 0){
            // Even indices (0, 2, …) get the 248 grey and odd ones pure white.
            lineLayout.setBackgroundColor(Color.rgb(248, 248, 248));
        }else{
            lineLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        }

        layout.addView(viewLine);


    }





    /**
     * Shares the fragment's `plongee` field: `doInBackground` writes it and `onPostExecute` reads
     * it on the main thread.
     */
    public class GetPlongee extends DOAsyncTask {
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // If "id" is missing, the exception is printed and `plongee` keeps its previous
                // value, which is null on a first load.
                plongee = DOPortsDAO.getPlogneeForId(activity, object.getInt("id"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (plongee == null){
                System.out.println("LOGDEV plongee IS NULL");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The overlay is hidden before the `isAdded` check, so it does not stay on screen when
            // the fragment has already gone.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            // The user may have left the screen while the record loaded: nothing left to show.
            if (!isAdded()) {
                return;
            }
            if (plongee != null) {
                loadUI();
            }else{
                // With no record to show, the screen is left through `back(false)` instead of
                // being drawn.
                activity.back(false);
            }
        }
    }
}
