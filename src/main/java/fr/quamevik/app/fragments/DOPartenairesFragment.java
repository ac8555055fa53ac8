/*
 * Shows the list of partners, each as a tappable logo that opens that partner's web page. Once the
 * activity is created, initViews wires the back button, shows the host's loading overlay and
 * starts GetPartenaires. That task fetches the list in doInBackground, then in onPostExecute fills
 * arrayOfPartenaires either from the server's "partenaires" array or from three bundled entries,
 * and builds one row per partner. The chosen source decides whether logos are loaded from remote
 * URLs through Universal Image Loader or taken from bundled drawables picked by id. The host must
 * be a DOMainActivity, because the overlay and back navigation come from it.
 */
package fr.quamevik.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOPartenaire;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DOPartenairesFragment extends Fragment {

    /**
     * Host activity captured in onAttach; the cast throws ClassCastException if the fragment is
     * attached to any other kind of activity.
     */
    private DOMainActivity activity;

    /**
     * Partners to display, reset in initViews and filled by GetPartenaires before any row is built
     * from it.
     */
    private ArrayList<DOPartenaire> arrayOfPartenaires;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (DOMainActivity) context;
    }

    /**
     * Inflating with a null parent means layout parameters declared on the root of
     * fragment_partenaires that need a parent are not applied.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_partenaires, null);
    }

    /**
     * initViews runs here rather than in onCreateView because it calls getView(), which only
     * returns the view once onCreateView has finished.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.initViews();
    }

    private void initViews() {

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView partenairesTextView = getView().findViewById(R.id.partenairesTextView);
        partenairesTextView.setTypeface(DOFonts.getBarlowRegular(this.activity));

        // The overlay stays up until onPostExecute hides it, whatever the outcome of the request.
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // A fresh list keeps a second run of initViews, for example after the view is recreated,
        // from drawing rows left over from an earlier run.
        this.arrayOfPartenaires = new ArrayList<>();
        // The network call happens in doInBackground and all view work in onPostExecute, so
        // nothing below touches views off the main thread.
        new GetPartenaires().startTask();
    }

    /**
     * Inner, non-static class so it can reach the fragment's activity, list and view; it keeps a
     * reference to the fragment until the task ends.
     */
    public class GetPartenaires extends DOAsyncTask {

        /**
         * Response written in doInBackground and read in onPostExecute; null, or a null result
         * dictionary, means the request gave nothing usable.
         */
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // Blocking web-service call, run off the main thread, with the host activity passed as
            // its context.
            this.resultFlux = DOCompteWebServices.getPartenaires(DOPartenairesFragment.this.activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hidden before any parsing, so the overlay goes away even when the list ends up empty
            // or the view is already gone.
            DOPartenairesFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);

            // 0: bundled fallback partners, 1: partners from the server
            int dataSource = 1;

            // dataSource is 0 under exactly the same test that sends control to the fallback
            // branch below. A dictionary with no usable "partenaires" array still counts as server
            // data and simply yields no rows.
            if (this.resultFlux == null || this.resultFlux.getResultDict() == null) {
                dataSource = 0;
            }

            if (this.resultFlux != null && this.resultFlux.getResultDict() != null) {
                JSONArray partenairesArray = null;

                // A missing or non-array "partenaires" key leaves partenairesArray null, so the
                // list stays empty.
                try {
                    partenairesArray = resultFlux.getResultDict().getJSONArray("partenaires");
                } catch (JSONException e) {
                }

                if (partenairesArray != null) {

                    for (int i = 0; i < partenairesArray.length(); i++) {
                        JSONObject countryObject = null;

                        try {
                            countryObject = (JSONObject) partenairesArray.get(i);
                        } catch (JSONException e) {
                        }

                        if (countryObject != null) {
                            DOPartenaire partenaire = new DOPartenaire();

                            // Each field is read on its own, so a missing "link" or "url" leaves
                            // just that field unset and the partner is still listed.
                            try {
                                partenaire.setLink(countryObject.getString("link"));
                            } catch (JSONException e) {

                            }

                            try {
                                partenaire.setUrl(countryObject.getString("url"));
                            } catch (JSONException e) {

                            }

                            // Server entries get no id; ids are only read when dataSource is 0.
                            DOPartenairesFragment.this.arrayOfPartenaires.add(partenaire);

                        }
                    }
                }
            } else {
                // Fallback when the server gives nothing: three partners with ids 1, 2 and 3,
                // matching the drawables partenaire_1 to partenaire_3 chosen below, and with no
                // image URL.
                DOPartenaire partenaire1 = new DOPartenaire();
                partenaire1.setLink("https://www.eaurmc.fr/");
                partenaire1.setIdPartenaire(1);
                DOPartenairesFragment.this.arrayOfPartenaires.add(partenaire1);

                DOPartenaire partenaire2 = new DOPartenaire();
                partenaire2.setLink("https://naos.com/fr/");
                partenaire2.setIdPartenaire(2);
                DOPartenairesFragment.this.arrayOfPartenaires.add(partenaire2);

                DOPartenaire partenaire3 = new DOPartenaire();
                partenaire3.setLink("https://www.andromede-ocean.com/");
                partenaire3.setIdPartenaire(3);
                DOPartenairesFragment.this.arrayOfPartenaires.add(partenaire3);

            }

            // The user may have left while the request ran. With no view there is nowhere to add
            // rows, so the list is kept but nothing is drawn.
            if (DOPartenairesFragment.this.getView() == null) {
                return;
            }

            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory each
            // logo bitmap takes; images are also cached on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).build();

            // Disk cache limit is 100 * 1024 * 1024 = 104,857,600 bytes. The weak memory cache
            // lets the garbage collector reclaim decoded bitmaps.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(DOPartenairesFragment.this.activity).defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();

            final ImageLoader imageLoader = ImageLoader.getInstance();
            // ImageLoader is a process-wide singleton; init only configures it the first time, and
            // later calls keep the configuration already in place.
            imageLoader.init(config);

            LinearLayout partenairesLayout = getView().findViewById(R.id.partenairesLayout);

            // Each partner gets a horizontal row 120dp tall, with 20dp margins on the left, top
            // and right, appended in list order.
            for (final DOPartenaire partenaire : DOPartenairesFragment.this.arrayOfPartenaires) {

                LinearLayout linearLayout = new LinearLayout(DOPartenairesFragment.this.activity);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParamsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(DOPartenairesFragment.this.activity, 120));
                layoutParamsLinearLayout.setMargins(DOUtils.getValueInDP(DOPartenairesFragment.this.activity, 20), DOUtils.getValueInDP(DOPartenairesFragment.this.activity, 20), DOUtils.getValueInDP(DOPartenairesFragment.this.activity, 20), 0);
                linearLayout.setLayoutParams(layoutParamsLinearLayout);
                partenairesLayout.addView(linearLayout);

                LinearLayout singlePartenaireLayout = new LinearLayout(DOPartenairesFragment.this.activity);
                LinearLayout.LayoutParams layoutParamsSinglePartenaireLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(DOPartenairesFragment.this.activity, 120));
                layoutParamsSinglePartenaireLayout.setMargins(0, 0, DOUtils.getValueInDP(DOPartenairesFragment.this.activity, 10), 0);
                // Weight 1 with a 10dp right margin makes the single cell fill the row's width,
                // less that margin.
                layoutParamsSinglePartenaireLayout.weight = 1;
                singlePartenaireLayout.setLayoutParams(layoutParamsSinglePartenaireLayout);
                linearLayout.addView(singlePartenaireLayout);

                ImageView imageViewPartenaire = new ImageView(DOPartenairesFragment.this.activity);
                imageViewPartenaire.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams layoutParamsImageViewPartenaire = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParamsImageViewPartenaire.setMargins(DOUtils.getValueInDP(DOPartenairesFragment.this.activity, 0), DOUtils.getValueInDP(DOPartenairesFragment.this.activity, 0), DOUtils.getValueInDP(DOPartenairesFragment.this.activity, 0), DOUtils.getValueInDP(DOPartenairesFragment.this.activity, 0));
                imageViewPartenaire.setLayoutParams(layoutParamsImageViewPartenaire);

                // Bundled logos are picked by id, and an id other than 1, 2 or 3 leaves the image
                // empty. Remote logos load in the background and appear when they arrive.
                if (dataSource == 0) {
                    if (partenaire.getIdPartenaire() == 1) {
                        imageViewPartenaire.setImageResource(R.drawable.partenaire_1);
                    } else if (partenaire.getIdPartenaire() == 2) {
                        imageViewPartenaire.setImageResource(R.drawable.partenaire_2);
                    } else if (partenaire.getIdPartenaire() == 3) {
                        imageViewPartenaire.setImageResource(R.drawable.partenaire_3);
                    }
                } else {
                    imageLoader.displayImage(partenaire.getUrl(), imageViewPartenaire);
                }

                singlePartenaireLayout.addView(imageViewPartenaire);

                // The whole cell is the tap target, not only the image inside it.
                singlePartenaireLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null or empty link makes the tap do nothing. A link that no installed
                        // app can open throws ActivityNotFoundException, which is caught, so the
                        // tap is ignored.
                        if (partenaire.getLink() != null && !partenaire.getLink().equals("")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(partenaire.getLink()));
                            try {
                                DOPartenairesFragment.this.activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    }
                });

            }
        }

    }

}
