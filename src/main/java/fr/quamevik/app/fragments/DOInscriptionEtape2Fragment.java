/*
 * Collects the second registration step's boat details (name, length, port), a boat type chosen by
 * paging through eight pages, and an activity from a five-item spinner, then submits them with the
 * user data already held in userRegister. The Next button validates the fields first, while the
 * Skip button blanks the three text values and keeps the type and activity. Both buttons hand the
 * same userRegister object to the inner Inscription task. On success that task stores the account
 * and profile in DOAppPreferences and moves to the third step; on failure it shows a message in a
 * sliding error banner that closes itself.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidpagecontrol.PageControl;
import com.onesignal.OneSignal;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DOTypeBateauAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fluxmodels.DOUserRegister;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * userRegister is read and written by both button handlers without a null check, so it must be
 * assigned before either button is tapped.
 */
public class DOInscriptionEtape2Fragment extends Fragment
{
    private DOMainActivity activity;
    public EditText nomBateauEditText;
    private EditText longueurBateauEditText;
    private EditText portEditText;
    private Spinner activiteSpinner;
    public DOUserRegister userRegister;
    private ViewPager viewPager;
    private int idTypeBateau;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must be a DOMainActivity, otherwise this cast throws ClassCastException; later
        // code relies on its back, setFragment and mainLoadingLayout members.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_inscription_etape2, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because initViews reaches every widget through
        // getView(), which returns the inflated view only after onCreateView has returned it.
        initViews();
    }

    private void initViews()
    {
        // Boat type ids run from 1 to 8 and match pager index plus one, so this default of 5
        // selects page 4 when setCurrentItem runs further down.
        idTypeBateau = 5;

        ((TextView)getView().findViewById(R.id.titreTextView)).setTypeface(DOFonts.getBarlowBold(activity));
        ((TextView)getView().findViewById(R.id.profilTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.choixTypeTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.nomBateauTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.longueurBateauTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.portTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.monActiviteTextView)).setTypeface(DOFonts.getBarlowRegular(activity));

        LinearLayout backLayout = (LinearLayout) getView().findViewById(R.id.backLayout);
        backLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                activity.back(true);
            }
        });

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so the sizes are applied after the first layout pass.
        generalLayout.post(new Runnable() {
            @Override
            public void run()
            {
                // The banner is 58dp tall and its top margin is -59dp, so it starts fully above
                // the layout's top edge until showErrorView slides it down.
                int errorHeight = DOUtils.getValueInDP(activity, 58);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, errorHeight);
                params.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });

        TextView passerTextView = (TextView) getView().findViewById(R.id.passerTextView);
        passerTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        passerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping sends empty strings for the three text fields but still sends the boat
                // type and activity currently selected.
                userRegister.setNomBateau("");
                userRegister.setLongueurBateau("");
                userRegister.setNomPort("");
                userRegister.setIdTypeBateau(idTypeBateau);
                // Spinner positions 0 to 4 become activity ids 1 to 5.
                userRegister.setIdActivite(activiteSpinner.getSelectedItemPosition() + 1);

                // The loading overlay stays visible until Inscription.onPostExecute hides it.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                Inscription profil = new Inscription();
                profil.userRegister = userRegister;
                profil.startTask();
            }
        });

        TextView suivantTextView = (TextView) getView().findViewById(R.id.suivantTextView);
        suivantTextView.setTypeface(DOFonts.getBarlowBold(activity));
        suivantTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing the keyboard first keeps the error banner from being hidden behind it.
                closeKeyboardAction();

                // An empty name is accepted, so this rejects only names of one or two characters;
                // "Ab" fails and "" passes.
                if (nomBateauEditText.getText().toString().length() < 3 && nomBateauEditText.getText().toString().length() > 0) {
                    errorTextView.setText(getString(R.string.nom_bateau_error_size));
                    showErrorView();
                    return;
                }
                // Any length text longer than three characters is rejected before it is parsed,
                // which keeps parseInt away from long input.
                if (longueurBateauEditText.getText().toString().length() > 0 && longueurBateauEditText.getText().toString().length() > 3) {
                    errorTextView.setText(getString(R.string.longueur_error_size));
                    showErrorView();
                    return;
                }
                if (longueurBateauEditText.getText().toString().length() > 0) {
                    // The length is parsed as a decimal integer only when the field is not empty;
                    // an empty field is sent as an empty string.
                    int longueur = Integer.parseInt(longueurBateauEditText.getText().toString());

                    // Accepted lengths are 1 to 149: "150" passes the three-character check above
                    // but fails here, and so does "0".
                    if (longueur < 1 || longueur > 149) {
                        errorTextView.setText(getString(R.string.longueur_error_size));
                        showErrorView();
                        return;
                    }
                }
                // Like the boat name, the port may be empty but not one or two characters long.
                if (portEditText.getText().toString().length() < 3 && portEditText.getText().toString().length() > 0) {
                    errorTextView.setText(getString(R.string.port_error_size));
                    showErrorView();
                    return;
                }

                // These values are written only after every check has passed, so a rejected form
                // leaves userRegister unchanged.
                userRegister.setNomBateau(nomBateauEditText.getText().toString());
                userRegister.setLongueurBateau(longueurBateauEditText.getText().toString());
                userRegister.setNomPort(portEditText.getText().toString());
                userRegister.setIdTypeBateau(idTypeBateau);
                userRegister.setIdActivite(activiteSpinner.getSelectedItemPosition() + 1);

                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                Inscription profil = new Inscription();
                profil.userRegister = userRegister;
                profil.startTask();
            }
        });

        viewPager = (ViewPager)getView().findViewById(R.id.pager);
        // The eight adapter pages map to indices 0 to 7, which the chevron and page-change logic
        // below assume.
        DOTypeBateauAdapter typeBateauAdapter = new DOTypeBateauAdapter(getChildFragmentManager(), 8);
        viewPager.setAdapter(typeBateauAdapter);

        final PageControl pageControl = (PageControl) getView().findViewById(R.id.pageControl);
        pageControl.setPosition(4);

        final ImageView chevronLeftImageView = (ImageView) getView().findViewById(R.id.chevronLeftImageView);
        final ImageView chevronRightImageView = (ImageView) getView().findViewById(R.id.chevronRightImageView);

        chevronLeftImageView.setVisibility(View.INVISIBLE);
        chevronRightImageView.setVisibility(View.VISIBLE);

        // The listener is registered before setCurrentItem so it also fires for the initial
        // selection.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The left chevron is hidden on the first page and the right one on the last page,
                // index 7; both show on every page in between.
                if (position == 0) {
                    chevronLeftImageView.setVisibility(View.INVISIBLE);
                    chevronRightImageView.setVisibility(View.VISIBLE);
                } else if (position == 7) {
                    chevronLeftImageView.setVisibility(View.VISIBLE);
                    chevronRightImageView.setVisibility(View.INVISIBLE);
                } else {
                    chevronLeftImageView.setVisibility(View.VISIBLE);
                    chevronRightImageView.setVisibility(View.VISIBLE);
                }

                pageControl.setPosition(position);
                // Keeps idTypeBateau in step with the page, so page 0 gives type 1 and page 7
                // gives type 8.
                idTypeBateau = position+1;

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Moving from page 0 to page 4 fires onPageSelected, which shows both chevrons, sets the
        // page control to 4 and leaves idTypeBateau at 5, overriding the chevron visibility set
        // just above.
        viewPager.setCurrentItem(idTypeBateau - 1);

        chevronLeftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The guard keeps the index from going below 0, although the chevron is hidden on
                // page 0 anyway.
                if (viewPager.getCurrentItem() == 0) {
                    return;
                }

                viewPager.setCurrentItem((viewPager.getCurrentItem() - 1));
            }
        });

        chevronRightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The same guard for the last page, index 7.
                if (viewPager.getCurrentItem() == 7) {
                    return;
                }

                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1));
            }
        });

        nomBateauEditText = (EditText)getView().findViewById(R.id.nomBateauEditText);
        nomBateauEditText.setTypeface(DOFonts.getBarlowRegular(activity));

        longueurBateauEditText = (EditText)getView().findViewById(R.id.longueurBateauEditText);
        longueurBateauEditText.setTypeface(DOFonts.getBarlowRegular(activity));

        portEditText = (EditText)getView().findViewById(R.id.portEditText);
        portEditText.setTypeface(DOFonts.getBarlowRegular(activity));

        activiteSpinner = (Spinner) getView().findViewById(R.id.activiteSpinner);

        // The order of these five strings fixes the activity ids sent to the server, since the id
        // is the spinner position plus one.
        List<String> listeLangue = new ArrayList<String>();
        listeLangue.add(getString(R.string.activite_1));
        listeLangue.add(getString(R.string.activite_2));
        listeLangue.add(getString(R.string.activite_3));
        listeLangue.add(getString(R.string.activite_4));
        listeLangue.add(getString(R.string.activite_5));

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, listeLangue);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activiteSpinner.setAdapter(languageAdapter);

        // Preselects the fifth activity, which is sent as id 5 unless the user changes it.
        activiteSpinner.setSelection(4);
    }

    private void closeKeyboardAction()
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each call is passed the token of one field's window, so the keyboard is dismissed
        // whichever field had focus.
        imm.hideSoftInputFromWindow(longueurBateauEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(nomBateauEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(portEditText.getWindowToken(), 0);
    }

    public void showErrorView()
    {
        // Returning while the banner is visible stops repeated errors from restarting the
        // animation or queuing extra close timers; the text set by the caller still changes.
        if (errorLinearLayout.getVisibility() == View.VISIBLE)
            return;

        errorLinearLayout.setVisibility(View.VISIBLE);

        // Animates from the current translation to +58dp, the banner's own height, bringing it
        // into view just under the top edge.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();

        // The no-argument Handler posts to the calling thread's looper; here the banner closes
        // 5000 ms after it was shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView()
    {
        // GONE is set only at the end of the closing animation, so a banner already closed is left
        // alone.
        if (errorLinearLayout.getVisibility() == View.GONE)
            return;

        // Animates to -58dp, which puts the banner back above the layout; the next showErrorView
        // starts from there and slides it down to +58dp.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();

        // The listener is attached right after start() but in the same call on the same thread, so
        // it still receives the end event that hides the banner.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
    }

    /**
     * Inner class so that onPostExecute can reach the fragment's activity, error banner and
     * showErrorView.
     */
    public class Inscription extends DOAsyncTask
    {
        public DOUserRegister userRegister;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids)
        {
            // The registration request is made from doInBackground, and its result is kept in
            // resultFlux for onPostExecute to read.
            resultFlux = DOCompteWebServices.userRegister(userRegister, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The overlay is hidden first so it goes away on success, on error and when resultFlux
            // is null; in the null case no message appears.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (resultFlux != null && resultFlux.isSuccess()) {
                // If "old_token" is missing, the empty string is stored as the token.
                String token = "";
                try {
                    token = resultFlux.getResultDict().getString("old_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                DOAppPreferences preferences = new DOAppPreferences(activity);
                preferences.setToken(token);
                // Tags this device with the login for OneSignal before the preferences below are
                // written.
                OneSignal.sendTag("login", userRegister.getLogin());

                try {
                    // The birthdate is optional and a missing key is ignored without logging.
                    String birthdate = resultFlux.getResultDict().getString("birthdate");
                    preferences.setBirthdate(birthdate);
                } catch (JSONException e) {}

                // The password is stored exactly as held in userRegister.
                preferences.setLogin(userRegister.getLogin());
                preferences.setPwd(userRegister.getPassword());
                preferences.setEmail(userRegister.getEmail());

                preferences.setNom(userRegister.getNom());
                preferences.setNomBateau(userRegister.getNomBateau());
                preferences.setLongueur(userRegister.getLongueurBateau());
                preferences.setPort(userRegister.getNomPort());
                preferences.setActivite(userRegister.getIdActivite());
                // Stores the locally chosen type first; the block further down overwrites it when
                // the response has user.boat.idTypeBateau.
                preferences.setTypeBateau(userRegister.getIdTypeBateau());

                try {
                    // Each nested read has its own try block, so a missing "user" or "boat" object
                    // skips only that value and the rest are still stored.
                    int idBateau = resultFlux.getResultDict().getJSONObject("user").getJSONObject("boat").getInt("id");
                    preferences.setIdBateau(idBateau);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    int idUser = resultFlux.getResultDict().getJSONObject("user").getInt("id");
                    preferences.setIdUser(idUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    int idTypeBateau = resultFlux.getResultDict().getJSONObject("user").getJSONObject("boat").getInt("idTypeBateau");
                    preferences.setTypeBateau(idTypeBateau);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String codeExpiration = resultFlux.getResultDict().getString("codeExpiration");
                    // The value of "codeExpiration" is stored through setCompany.
                    preferences.setCompany(codeExpiration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The next step gets the same userRegister object, carrying what was entered in
                // this step.
                DOInscriptionEtape3Fragment fragment = new DOInscriptionEtape3Fragment();
                fragment.userRegister = userRegister;
                activity.setFragment(fragment, true);
            } else if (resultFlux != null && !resultFlux.isSuccess()) {
                // Error codes are matched in order: E005 on login, E005 on email, then E007 on any
                // field; any other code falls through to the generic message.
                if (resultFlux.getCodeErreur() != null && resultFlux.getChamp() != null) {
                    if (resultFlux.getCodeErreur().equals("E005") && resultFlux.getChamp().equals("login")) {
                        errorTextView.setText(activity.getString(R.string.E005_login));
                        showErrorView();
                        return;
                    } else if (resultFlux.getCodeErreur().equals("E005") && resultFlux.getChamp().equals("email")) {
                        errorTextView.setText(activity.getString(R.string.E005_email));
                        showErrorView();
                        return;
                    } else if (resultFlux.getCodeErreur().equals("E007")) {
                        errorTextView.setText(activity.getString(R.string.E007_company));
                        showErrorView();
                        return;
                    }
                } else if (resultFlux.getCodeErreur() != null && resultFlux.getCodeErreur().equals("E007")) {
                    errorTextView.setText(activity.getString(R.string.E007_company));
                    showErrorView();
                    return;
                }
                // Reached for any failure not matched above, including a code that is present but
                // not recognised.
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            }
        }
    }
}
