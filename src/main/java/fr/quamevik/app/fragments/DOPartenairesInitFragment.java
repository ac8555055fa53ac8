/*
 * Shows the partner logos on a screen with the host's tab bar hidden and no back button. The only
 * way onward is a thank-you button added after the logos, which calls the activity's
 * reloadAfterPartenaires. The flow matches the plain partners screen: initViews shows the loading
 * overlay and starts GetPartenaires. Its onPostExecute fills arrayOfPartenaires from the server's
 * "partenaires" array or from three bundled entries, then builds one tappable row per partner
 * followed by the button. Whether logos come from remote URLs or bundled drawables is decided by
 * cestPartenairesLines.
 */
package fr.quamevik.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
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

public class DOPartenairesInitFragment extends Fragment {

    /**
     * Host activity set in onAttach; the cast requires a DOMainActivity, which supplies the tab
     * bar, overlay and reloadAfterPartenaires.
     */
    private DOMainActivity activity;

    /**
     * Rows to draw, recreated in initViews so repeated runs do not pile up entries.
     */
    private ArrayList<DOPartenaire> arrayOfPartenaires;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (DOMainActivity) context;
    }

    /**
     * Inflated with a null parent, so root layout parameters in fragment_partenaires_init that
     * need a parent are dropped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_partenaires_init, null);
    }

    /**
     * getView() is only available once onCreateView has returned, which is why initViews is called
     * here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.initViews();
    }

    private void initViews() {
        // This class never shows the tab bar again; restoring it is left to the activity.
        this.activity.tabbarLayout.setVisibility(View.GONE);

        TextView partenairesTextView = getView().findViewById(R.id.partenairesTextView);
        partenairesTextView.setTypeface(DOFonts.getBarlowRegular(this.activity));

        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        this.arrayOfPartenaires = new ArrayList<>();
        // The request runs in doInBackground, and all list and view work is done in onPostExecute
        // on the main thread.
        new GetPartenaires().startTask();
    }

    /**
     * Non-static inner class, so it reads and writes the fragment's fields directly and holds the
     * fragment until it finishes.
     */
    public class GetPartenaires extends DOAsyncTask {

        /**
         * Filled in doInBackground and read in onPostExecute; null or a null result dictionary
         * sends control to the bundled fallback.
         */
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // Blocking call, kept off the main thread, with the host activity as context.
            this.resultFlux = DOCompteWebServices.getPartenaires(DOPartenairesInitFragment.this.activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Numbered trace lines to standard output show which branch ran; each remote logo URL
            // is also printed further down.
            System.out.println("LOGDEV GetPartenaires 1");

            // Hidden first, so the overlay never stays up, even when the method returns early.
            DOPartenairesInitFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);

            // true once at least one partner from the server is listed; otherwise bundled images are used
            boolean cestPartenairesLines = false;

            // The flag is set only when an entry is actually added. So if the server answers but
            // the array is missing or empty, the list stays empty: no logo rows, only the
            // thank-you button.
            if (this.resultFlux != null && this.resultFlux.getResultDict() != null) {

                System.out.println("LOGDEV GetPartenaires 2");

                JSONArray partenairesArray = null;

                try {
                    partenairesArray = resultFlux.getResultDict().getJSONArray("partenaires");
                } catch (JSONException e) {
                }

                if (partenairesArray != null) {

                    System.out.println("LOGDEV GetPartenaires 3");

                    cestPartenairesLines = false;

                    for (int i = 0; i < partenairesArray.length(); i++) {
                        JSONObject countryObject = null;

                        try {
                            countryObject = (JSONObject) partenairesArray.get(i);
                        } catch (JSONException e) {
                        }

                        if (countryObject != null) {
                            DOPartenaire partenaire = new DOPartenaire();

                            // Fields are read separately, so a partner missing "link" or "url" is
                            // still added with that field unset.
                            try {
                                partenaire.setLink(countryObject.getString("link"));
                            } catch (JSONException e) {

                            }

                            try {
                                partenaire.setUrl(countryObject.getString("url"));
                            } catch (JSONException e) {

                            }

                            DOPartenairesInitFragment.this.arrayOfPartenaires.add(partenaire);

                            // One valid entry is enough to switch every row to remote images.
                            cestPartenairesLines = true;
                        }
                    }
                }
            } else {

                System.out.println("LOGDEV GetPartenaires 4");

                // Fallback used when there is no result dictionary: ids 1 to 3 match the bundled
                // drawables partenaire_1 to partenaire_3, and these entries have no URL.
                DOPartenaire partenaire1 = new DOPartenaire();
                partenaire1.setLink("https://www.eaurmc.fr/");
                partenaire1.setIdPartenaire(1);
                DOPartenairesInitFragment.this.arrayOfPartenaires.add(partenaire1);

                DOPartenaire partenaire2 = new DOPartenaire();
                partenaire2.setLink("https://naos.com/fr/");
                partenaire2.setIdPartenaire(2);
                DOPartenairesInitFragment.this.arrayOfPartenaires.add(partenaire2);

                DOPartenaire partenaire3 = new DOPartenaire();
                partenaire3.setLink("https://www.andromede-ocean.com/");
                partenaire3.setIdPartenaire(3);
                DOPartenairesInitFragment.this.arrayOfPartenaires.add(partenaire3);

                cestPartenairesLines = false;
            }

            // With no view left there is nowhere to draw. Returning also skips the thank-you
            // button, so nothing calls reloadAfterPartenaires from this run.
            if (DOPartenairesInitFragment.this.getView() == null) {
                return;
            }

            // Logos are stretched to the view, cached on disk and decoded as RGB_565, which takes
            // 2 bytes per pixel instead of the 4 used by ARGB_8888.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).build();

            // Disk cache limit 100 * 1024 * 1024 = 104,857,600 bytes, with a weak memory cache the
            // garbage collector can empty.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(DOPartenairesInitFragment.this.activity).defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();

            final ImageLoader imageLoader = ImageLoader.getInstance();
            // Only the first init of this singleton in the process takes effect; later calls leave
            // the existing configuration unchanged.
            imageLoader.init(config);

            LinearLayout partenairesLayout = getView().findViewById(R.id.partenairesLayout);

            // One row per partner: 120dp tall, 20dp margins left, top and right, holding a
            // weighted cell with the logo and a 10dp right margin.
            for (final DOPartenaire partenaire : DOPartenairesInitFragment.this.arrayOfPartenaires) {

                LinearLayout linearLayout = new LinearLayout(DOPartenairesInitFragment.this.activity);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParamsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 120));
                layoutParamsLinearLayout.setMargins(DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 20), DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 20), DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 20), 0);
                linearLayout.setLayoutParams(layoutParamsLinearLayout);
                partenairesLayout.addView(linearLayout);

                LinearLayout singlePartenaireLayout = new LinearLayout(DOPartenairesInitFragment.this.activity);
                LinearLayout.LayoutParams layoutParamsSinglePartenaireLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 120));
                layoutParamsSinglePartenaireLayout.setMargins(0, 0, DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 10), 0);
                layoutParamsSinglePartenaireLayout.weight = 1;
                singlePartenaireLayout.setLayoutParams(layoutParamsSinglePartenaireLayout);
                linearLayout.addView(singlePartenaireLayout);

                ImageView imageViewPartenaire = new ImageView(DOPartenairesInitFragment.this.activity);
                imageViewPartenaire.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams layoutParamsImageViewPartenaire = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParamsImageViewPartenaire.setMargins(DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 0), DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 0), DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 0), DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 0));
                imageViewPartenaire.setLayoutParams(layoutParamsImageViewPartenaire);

                // When this branch runs, the entries are always the three fallbacks, because any
                // server entry sets the flag. An id other than 1, 2 or 3 leaves the image blank.
                if (!cestPartenairesLines) {
                    if (partenaire.getIdPartenaire() == 1) {
                        imageViewPartenaire.setImageResource(R.drawable.partenaire_1);
                    } else if (partenaire.getIdPartenaire() == 2) {
                        imageViewPartenaire.setImageResource(R.drawable.partenaire_2);
                    } else if (partenaire.getIdPartenaire() == 3) {
                        imageViewPartenaire.setImageResource(R.drawable.partenaire_3);
                    }
                } else {
                    System.out.println("LOGDEV GetPartenaires " + partenaire.getUrl());
                    imageLoader.displayImage(partenaire.getUrl(), imageViewPartenaire);
                }

                singlePartenaireLayout.addView(imageViewPartenaire);

                // The whole cell handles taps.
                singlePartenaireLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty or null links are ignored. When no app can open the link, the
                        // ActivityNotFoundException is caught and nothing happens.
                        if (partenaire.getLink() != null && !partenaire.getLink().equals("")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(partenaire.getLink()));
                            try {
                                DOPartenairesInitFragment.this.activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    }
                });

            }

            // Added after the loop, so it sits below the last logo, or alone at the top when there
            // are no rows. It is 50dp tall with 20dp margins on all sides, with centred white 15sp
            // text on the background_merci drawable.
            TextView merciTextView = new TextView(DOPartenairesInitFragment.this.activity);
            merciTextView.setTypeface(DOFonts.getBarlowBold(DOPartenairesInitFragment.this.activity));
            merciTextView.setText(DOPartenairesInitFragment.this.getString(R.string.Merci));
            LinearLayout.LayoutParams layoutParamsMerci = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 50));
            layoutParamsMerci.setMargins(DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 20), DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 20), DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 20), DOUtils.getValueInDP(DOPartenairesInitFragment.this.activity, 20));
            merciTextView.setLayoutParams(layoutParamsMerci);
            merciTextView.setGravity(Gravity.CENTER);
            merciTextView.setBackgroundResource(R.drawable.background_merci);
            merciTextView.setTextColor(Color.WHITE);
            merciTextView.setTextSize(15);
            partenairesLayout.addView(merciTextView);

            merciTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Hands control to the activity; this fragment neither removes itself nor
                    // restores the tab bar here.
                    DOPartenairesInitFragment.this.activity.reloadAfterPartenaires();

                }
            });

        }

    }

}
