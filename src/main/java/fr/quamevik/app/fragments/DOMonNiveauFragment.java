/*
 * Shows the user's progress through eight ranked levels. Once the fragment's activity exists,
 * initViews binds the close and back buttons and the level icons and labels, shows the host's
 * loading layout and starts a GetLevel task. That task fetches level statistics from
 * DOCompteWebServices in doInBackground. Its onPostExecute hides the loader, reads four counters
 * from the first element of the response's data array, and picks the highest tier whose thresholds
 * are all met. The chosen tier decides which icons get their drawable, which icons and labels are
 * dimmed and which message is shown; the four upper tiers also require the is_premium preference
 * to equal ok.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.webservices.DOCompteWebServices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * DOMonNiveauFragment = Vue montrant l'avancement du niveau
 *
 */

public class DOMonNiveauFragment extends Fragment {

    /**
     * Icon views for the eight levels, filled in by initViews; onPostExecute sets drawables on
     * reached levels and dims the others to half alpha.
     */
    private ImageView boscoImageView, mousseImageView, matafImageView, gabierImageView, amiralImageView, pachaImageView,
            chequaImageView, loufiatImageView;
    /**
     * Labels for the eight levels plus messageTextView, which receives the per-tier message
     * string; labels of unreached levels are turned grey.
     */
    private TextView boscoTextView, mousseTextView, matafTextView, gabierTextView, amiralTextView, pachaTextView,
            chequaTextView, loufiatTextView, messageTextView;
    /**
     * Host activity captured in onAttach; used for navigation back to the map, for the shared
     * loading layout and as the Context for the web service and preferences.
     */
    private DOMainActivity activity;
    /**
     * Counters parsed from the level response. They start at 0 and keep their previous value when
     * a key cannot be read, since each parse failure is only logged; temps is compared against
     * thresholds that the branch comments read as seconds.
     */
    private int nbAchats, nbAncrages, temps, nbSpots;

    /**************************************************/
    /****************** FONCTIONS *********************/
    /**************************************************/

     @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the fragment to be hosted by DOMainActivity; any other host makes
        // onAttach throw ClassCastException.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent and not attached; the views inside it are looked
        // up later in initViews through getView().
        return inflater.inflate(R.layout.fragment_mon_niveau, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews runs here rather than in onCreateView because it reads getView(), which only
        // returns the layout once onCreateView has returned it.
        super.onActivityCreated(savedInstanceState);

        // On envoie tout à la fonction de création des vues
        initViews();
    }

    /**
     * Crée les différentes vues du menu
     */
    private void initViews() {
        // Bouton pour quitter la vue
        ImageView closeImageView = (ImageView) getView().findViewById(R.id.closeImageView);
        // Both the close and the back buttons return to the map through the host activity.
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.goToMap();
            }
        });
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.goToMap();
            }
        });

        // Récupérer toutes les vues dans des variables
        mousseImageView = (ImageView) getView().findViewById(R.id.mousseImageView);
        mousseTextView = (TextView) getView().findViewById(R.id.mousseTextView);
        matafImageView = (ImageView) getView().findViewById(R.id.matafImageView);
        matafTextView = (TextView) getView().findViewById(R.id.matafTextView);
        gabierImageView = (ImageView) getView().findViewById(R.id.gabierImageView);
        gabierTextView = (TextView) getView().findViewById(R.id.gabierTextView);
        chequaImageView = (ImageView) getView().findViewById(R.id.chequaImageView);
        chequaTextView = (TextView) getView().findViewById(R.id.chequaTextView);
        boscoImageView = (ImageView) getView().findViewById(R.id.boscoImageView);
        boscoTextView = (TextView) getView().findViewById(R.id.boscoTextView);
        loufiatImageView = (ImageView) getView().findViewById(R.id.loufiatImageView);
        loufiatTextView = (TextView) getView().findViewById(R.id.loufiatTextView);
        pachaImageView = (ImageView) getView().findViewById(R.id.pachaImageView);
        pachaTextView = (TextView) getView().findViewById(R.id.pachaTextView);
        amiralImageView = (ImageView) getView().findViewById(R.id.amiralImageView);
        amiralTextView = (TextView) getView().findViewById(R.id.amiralTextView);
        messageTextView = (TextView) getView().findViewById(R.id.messageTextView);


        // On appelle la requête au WebService
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // The loading layout is made visible just before the request and hidden at the start of
        // onPostExecute whatever the result. Every field above must already be bound when the task
        // starts, because onPostExecute writes to them.
        GetLevel getLevel = new GetLevel();
        getLevel.startTask();
    }

    /**************************************************/
    /************** ASYNCTASK CLASS *******************/
    /**************************************************/

    public class GetLevel extends DOAsyncTask {

        /**
         * Written by doInBackground and read by onPostExecute; if it stays null, onPostExecute
         * only hides the loader.
         */
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // The task returns null, so this result reaches onPostExecute only through the
            // resultFlux field.
            resultFlux = DOCompteWebServices.getLevelInfo(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The loader is hidden before the result is checked, so a failed or empty response
            // leaves the level views as the layout defines them, with no message set.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            // Preferences are read only for the is_premium key, which gates the four highest
            // tiers.
            DOAppPreferences appPreferences = new DOAppPreferences(activity);
            // A null flux, an unsuccessful one or one without a result dictionary each skip the
            // whole update.
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
                // Nombre d'achats
                try {
                    // Each counter is parsed in its own try, so one missing or non-integer key
                    // does not stop the others from being read; a failed key leaves that field
                    // unchanged. getJSONArray and get(0) throw JSONException when data is absent
                    // or empty, and then all four counters keep their prior values.
                    nbAchats = ((JSONObject) resultFlux.getResultDict().getJSONArray("data").get(0)).getInt("nbAchats");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    nbSpots = ((JSONObject) resultFlux.getResultDict().getJSONArray("data").get(0)).getInt("nbSpots");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    nbAncrages = ((JSONObject) resultFlux.getResultDict().getJSONArray("data").get(0)).getInt("nbAncrages");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    temps = ((JSONObject) resultFlux.getResultDict().getJSONArray("data").get(0)).getInt("temps");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Debug trace of three of the four counters, printed only when
                // DOMainActivity.ISDEBUG is set.
                if (DOMainActivity.ISDEBUG) System.out.println("LOGDEV [getLevelInfo] temps=" + temps + " nbAncrages=" + nbAncrages + " nbSpots=" + nbSpots);

                // Tiers are tested from highest to lowest and the first branch whose conditions
                // all hold wins, so a tier needs every one of its thresholds met. Example:
                // temps=40000, nbAncrages=35, nbSpots=60 with is_premium equal to ok fails this
                // branch (40000 < 86400) and lands in the next one. The null check before equals
                // avoids a NullPointerException when the preference is unset.
                if (temps>=86400 && nbAncrages>=50 && nbSpots>=75 && appPreferences.getVariable("is_premium")!=null && appPreferences.getVariable("is_premium").equals("ok")) { // 24h ; at least 50 ancrages ; at least 75 spots
                    mousseImageView.setImageResource(R.drawable.quamevik_niveau_mousse);
                    matafImageView.setImageResource(R.drawable.quamevik_niveau_mataf);
                    gabierImageView.setImageResource(R.drawable.quamevik_niveau_gabier);
                    chequaImageView.setImageResource(R.drawable.quamevik_niveau_chequa);
                    boscoImageView.setImageResource(R.drawable.quamevik_niveau_bosco);
                    loufiatImageView.setImageResource(R.drawable.quamevik_niveau_loufiat);
                    pachaImageView.setImageResource(R.drawable.quamevik_niveau_pacha);
                    amiralImageView.setImageResource(R.drawable.quamevik_niveau_amiral);

                    // All eight icons are set and nothing is dimmed, since this is the top tier.
                    messageTextView.setText(R.string.text_amiral);

                } else if (temps>=36000 && nbAncrages>=30 && nbSpots>=50 && appPreferences.getVariable("is_premium")!=null && appPreferences.getVariable("is_premium").equals("ok")) { // 10h ; at least 30 ancrages ; at least 50 spots
                    // Seven icons are set; only the amiral icon and label are dimmed.
                    mousseImageView.setImageResource(R.drawable.quamevik_niveau_mousse);
                    matafImageView.setImageResource(R.drawable.quamevik_niveau_mataf);
                    gabierImageView.setImageResource(R.drawable.quamevik_niveau_gabier);
                    chequaImageView.setImageResource(R.drawable.quamevik_niveau_chequa);
                    boscoImageView.setImageResource(R.drawable.quamevik_niveau_bosco);
                    loufiatImageView.setImageResource(R.drawable.quamevik_niveau_loufiat);
                    pachaImageView.setImageResource(R.drawable.quamevik_niveau_pacha);

                    // Dimming pairs grey text (151,151,151) with 0.5 alpha on the icon, the same
                    // pair used for unreached levels in the branches below.
                    amiralTextView.setTextColor(Color.rgb(151,151,151));
                    amiralImageView.setAlpha((float)0.5);

                    messageTextView.setText(R.string.text_pacha);

                } else if (temps>=18000 && nbAncrages>=20 && nbSpots>=25 && appPreferences.getVariable("is_premium")!=null && appPreferences.getVariable("is_premium").equals("ok")) { // 5h ; at least 20 ancrages ; at least 25 spots
                    // Icons up to loufiat are set; pacha and amiral are dimmed.
                    mousseImageView.setImageResource(R.drawable.quamevik_niveau_mousse);
                    matafImageView.setImageResource(R.drawable.quamevik_niveau_mataf);
                    gabierImageView.setImageResource(R.drawable.quamevik_niveau_gabier);
                    chequaImageView.setImageResource(R.drawable.quamevik_niveau_chequa);
                    boscoImageView.setImageResource(R.drawable.quamevik_niveau_bosco);
                    loufiatImageView.setImageResource(R.drawable.quamevik_niveau_loufiat);

                    pachaTextView.setTextColor(Color.rgb(151,151,151));
                    pachaImageView.setAlpha((float)0.5);
                    amiralTextView.setTextColor(Color.rgb(151,151,151));
                    amiralImageView.setAlpha((float)0.5);

                    messageTextView.setText(R.string.text_loufiat);

                } else if (temps>=7200 && nbAncrages>=10 && nbSpots>=10 && appPreferences.getVariable("is_premium")!=null && appPreferences.getVariable("is_premium").equals("ok")) { // 2h ; at least 10 ancrages ; at least 10 spots
                    // Last tier gated on is_premium: icons up to bosco are set and the three
                    // levels above are dimmed.
                    mousseImageView.setImageResource(R.drawable.quamevik_niveau_mousse);
                    matafImageView.setImageResource(R.drawable.quamevik_niveau_mataf);
                    gabierImageView.setImageResource(R.drawable.quamevik_niveau_gabier);
                    chequaImageView.setImageResource(R.drawable.quamevik_niveau_chequa);
                    boscoImageView.setImageResource(R.drawable.quamevik_niveau_bosco);

                    loufiatTextView.setTextColor(Color.rgb(151,151,151));
                    loufiatImageView.setAlpha((float)0.5);
                    pachaTextView.setTextColor(Color.rgb(151,151,151));
                    pachaImageView.setAlpha((float)0.5);
                    amiralTextView.setTextColor(Color.rgb(151,151,151));
                    amiralImageView.setAlpha((float)0.5);

                    messageTextView.setText(R.string.text_bosco);

                } else if (temps>=3600 && nbAncrages>=5 && nbSpots>=5 && nbAchats>=0) { // 1h ; at least 5 ancrages ; at least 5 spots
                    // From here down the tiers do not check is_premium. Example: a non-premium
                    // user with temps=90000, nbAncrages=60, nbSpots=80 fails the four premium
                    // branches and reaches this one. nbAchats is tested only in this branch and
                    // the two below.
                    mousseImageView.setImageResource(R.drawable.quamevik_niveau_mousse);
                    matafImageView.setImageResource(R.drawable.quamevik_niveau_mataf);
                    gabierImageView.setImageResource(R.drawable.quamevik_niveau_gabier);
                    chequaImageView.setImageResource(R.drawable.quamevik_niveau_chequa);

                    // Levels from bosco upward are dimmed; in this tier the chequa label is also
                    // greyed while its icon stays at full alpha.
                    boscoTextView.setTextColor(Color.rgb(151,151,151));
                    boscoImageView.setAlpha((float)0.5);

                    chequaTextView.setTextColor(Color.rgb(151,151,151));
                    loufiatTextView.setTextColor(Color.rgb(151,151,151));
                    loufiatImageView.setAlpha((float)0.5);
                    pachaTextView.setTextColor(Color.rgb(151,151,151));
                    pachaImageView.setAlpha((float)0.5);
                    amiralTextView.setTextColor(Color.rgb(151,151,151));
                    amiralImageView.setAlpha((float)0.5);

                    messageTextView.setText(R.string.text_chequa);

                } else if (temps>=1800 && nbAncrages>=2 && nbSpots>=2 && nbAchats>=0) { // 30mn ; at least 2 ancrages ; at least 2 spots
                    // Icons up to gabier are set; chequa and the levels above are dimmed, and the
                    // gabier label is greyed as well.
                    mousseImageView.setImageResource(R.drawable.quamevik_niveau_mousse);
                    matafImageView.setImageResource(R.drawable.quamevik_niveau_mataf);
                    gabierImageView.setImageResource(R.drawable.quamevik_niveau_gabier);

                    chequaTextView.setTextColor(Color.rgb(151,151,151));
                    chequaImageView.setAlpha((float)0.5);
                    boscoTextView.setTextColor(Color.rgb(151,151,151));
                    boscoImageView.setAlpha((float)0.5);

                    gabierTextView.setTextColor(Color.rgb(151,151,151));
                    loufiatTextView.setTextColor(Color.rgb(151,151,151));
                    loufiatImageView.setAlpha((float)0.5);
                    pachaTextView.setTextColor(Color.rgb(151,151,151));
                    pachaImageView.setAlpha((float)0.5);
                    amiralTextView.setTextColor(Color.rgb(151,151,151));
                    amiralImageView.setAlpha((float)0.5);

                    messageTextView.setText(R.string.text_gabier);

                } else if (temps>=300 && nbAncrages>=1 && nbSpots>=1 && nbAchats>=0) { // 5mn ; at least 1 ancrage ; at least 1 spot
                    // Only the mousse and mataf icons are set; every level from gabier up is
                    // dimmed and the mataf label is greyed.
                    mousseImageView.setImageResource(R.drawable.quamevik_niveau_mousse);
                    matafImageView.setImageResource(R.drawable.quamevik_niveau_mataf);

                    matafTextView.setTextColor(Color.rgb(151,151,151));
                    gabierTextView.setTextColor(Color.rgb(151,151,151));
                    gabierImageView.setAlpha((float)0.5);

                    chequaTextView.setTextColor(Color.rgb(151,151,151));
                    chequaImageView.setAlpha((float)0.5);
                    boscoTextView.setTextColor(Color.rgb(151,151,151));
                    boscoImageView.setAlpha((float)0.5);

                    loufiatTextView.setTextColor(Color.rgb(151,151,151));
                    loufiatImageView.setAlpha((float)0.5);
                    pachaTextView.setTextColor(Color.rgb(151,151,151));
                    pachaImageView.setAlpha((float)0.5);
                    amiralTextView.setTextColor(Color.rgb(151,151,151));
                    amiralImageView.setAlpha((float)0.5);

                    messageTextView.setText(R.string.text_mataf);

                } else {
                    // Fallback when no tier matches, including when all counters are 0: only the
                    // mousse icon is set, its label is greyed and every other level is dimmed.
                    mousseImageView.setImageResource(R.drawable.quamevik_niveau_mousse);

                    mousseTextView.setTextColor(Color.rgb(151,151,151));

                    matafTextView.setTextColor(Color.rgb(151,151,151));
                    matafImageView.setAlpha((float)0.5);

                    gabierTextView.setTextColor(Color.rgb(151,151,151));
                    gabierImageView.setAlpha((float)0.5);

                    chequaTextView.setTextColor(Color.rgb(151,151,151));
                    chequaImageView.setAlpha((float)0.5);
                    boscoTextView.setTextColor(Color.rgb(151,151,151));
                    boscoImageView.setAlpha((float)0.5);

                    loufiatTextView.setTextColor(Color.rgb(151,151,151));
                    loufiatImageView.setAlpha((float)0.5);
                    pachaTextView.setTextColor(Color.rgb(151,151,151));
                    pachaImageView.setAlpha((float)0.5);
                    amiralTextView.setTextColor(Color.rgb(151,151,151));
                    amiralImageView.setAlpha((float)0.5);

                    messageTextView.setText(R.string.text_mousse);
                }
            }

        }
    }

}
