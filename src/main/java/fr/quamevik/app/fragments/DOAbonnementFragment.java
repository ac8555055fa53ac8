/*
 * Subscription screen: styles labels, hands the two offer taps to purchase methods on the host
 * activity, opens DOAProposFragment for terms or policy, and lets the user enter a company code. A
 * dialog passes the typed code to a CodeCompagnie task, which calls
 * DOCompteWebServices.saveCodeCompagnie in doInBackground; onPostExecute then stores the returned
 * expiry and security flag in DOAppPreferences, grants premium only while the expiry lies ahead,
 * or shows an error. Errors appear in a banner kept above the screen, slid in by showErrorView and
 * out five seconds later by closeErrorView. mainLoadingLayout stays visible from task start until
 * onPostExecute.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class DOAbonnementFragment extends Fragment {

    private DOMainActivity activity;
    /**
     * These are assigned in initViews and used by CodeCompagnie and the banner methods, so neither
     * may run before initViews.
     */
    private TextView errorTextView;
    private LinearLayout errorLinearLayout, bottomButtonsLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_abonnement, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so it runs after layout. The banner is 58dp tall with a -59dp top margin, so it
        // spans -59dp to -1dp, fully above the screen; showErrorView's 58dp shift moves it to
        // -1dp..57dp.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 58));
                lp.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                errorLinearLayout.setLayoutParams(lp);
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
        TextView aboTitle1TextView = (TextView) getView().findViewById(R.id.aboTitle1TextView);
        aboTitle1TextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView aboTitle2TextView = (TextView) getView().findViewById(R.id.aboTitle2TextView);
        aboTitle2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView carteBathyTextView = (TextView) getView().findViewById(R.id.carteBathyTextView);
        carteBathyTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView carteBathy2TextView = (TextView) getView().findViewById(R.id.carteBathy2TextView);
        carteBathy2TextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView carteBathy3TextView = (TextView) getView().findViewById(R.id.carteBathy3TextView);
        carteBathy3TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView shomTextView = (TextView) getView().findViewById(R.id.shomTextView);
        shomTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView shom2TextView = (TextView) getView().findViewById(R.id.shom2TextView);
        shom2TextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView shom3TextView = (TextView) getView().findViewById(R.id.shom3TextView);
        shom3TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView choixOffreTextView = (TextView) getView().findViewById(R.id.choixOffreTextView);
        choixOffreTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        final TextView abonnementMoisTextView = (TextView) getView().findViewById(R.id.abonnementMoisTextView);
        abonnementMoisTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // Each offer label only forwards to an activity method; no purchase state is kept in this
        // fragment.
        abonnementMoisTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.buyMensuel();
            }
        });
        final TextView abonnementAnneeTextView = (TextView) getView().findViewById(R.id.abonnementAnneeTextView);
        abonnementAnneeTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        abonnementAnneeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.buy();
            }
        });

        TextView bottomTextView = (TextView) getView().findViewById(R.id.bottomTextView);
        bottomTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView conditionsTextView = (TextView) getView().findViewById(R.id.conditionsTextView);
        conditionsTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        conditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both back and cgv are set, so this opens on the PDF.
                DOAProposFragment frag = new DOAProposFragment();
                frag.back = true;
                frag.cgv = true;
                activity.pushFragment(frag, true);

            }
        });

        TextView politqueTextView = (TextView) getView().findViewById(R.id.politqueTextView);
        politqueTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        politqueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same fragment as the conditions link, with only back set.
                DOAProposFragment frag = new DOAProposFragment();
                frag.back = true;
                activity.pushFragment(frag, true);
            }
        });

        final TextView codePremiumTextView = (TextView) getView().findViewById(R.id.codePremiumTextView);
        codePremiumTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        codePremiumTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built in code and attached with dialog.setView before show(); the positive
                // button reads it back.
                final EditText edittext = new EditText(activity);
                edittext.setInputType(InputType.TYPE_CLASS_TEXT);
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Not trimmed, so a code of only spaces passes the empty check and
                                // is sent to the server.
                                String code = edittext.getText().toString();
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                                // The keyboard is hidden before either branch, so it also closes
                                // on an empty code.
                                imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                // Empty input shows the banner and returns without showing
                                // mainLoadingLayout or starting a task.
                                if (code.toString().length() == 0) {
                                    errorTextView.setText(getString(R.string.Votre_code_compagnie_est_vide));
                                    showErrorView();
                                    return;
                                } else {
                                    // Hidden again only in onPostExecute; each confirmed code
                                    // starts a fresh task instance.
                                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                    CodeCompagnie codeCompagnie = new CodeCompagnie();
                                    codeCompagnie.codeCompagnie = code;
                                    codeCompagnie.startTask();
                                }
                            }
                        })

                        .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setMessage(getString(R.string.Entrez_votre_code_compagnie))
                        .create();
                dialog.setView(edittext);
                dialog.show();
            }
        });
    }

    public class CodeCompagnie extends DOAsyncTask {

        /**
         * Must be set before startTask, since doInBackground reads it.
         */
        public String codeCompagnie;
        /**
         * Written in doInBackground and read in onPostExecute; if it stays null, onPostExecute
         * only hides mainLoadingLayout and shows nothing.
         */
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            DOAppPreferences preferences = new DOAppPreferences(activity);
            resultFlux = DOCompteWebServices.saveCodeCompagnie(codeCompagnie, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            DOAppPreferences preferences = new DOAppPreferences(activity);
            if (resultFlux != null && resultFlux.isSuccess()) {
                try {
                    // Each JSON read has its own try, so a missing codeExpiration skips only the
                    // stored expiry and the security read still runs.
                    preferences.setCompany(resultFlux.getResultDict().getJSONObject("data").getString("codeExpiration"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // A security value of 1 gives true; any other integer gives false.
                    preferences.setSecurity(resultFlux.getResultDict().getJSONObject("data").getInt("security") == 1 ? true : false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If the codeExpiration read failed, setCompany was skipped and this check sees
                // whatever value was already stored; a null or empty value skips the popup and
                // goToMap.
                if (preferences.getCompany() != null && preferences.getCompany().length() > 0) {

                    // Text not matching yyyy-MM-dd makes parse throw, leaving date null, which
                    // falls to the else branch and clears the company.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = null;
                    try {
                        date = format.parse(preferences.getCompany());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Date aujourdhui = new Date();
                    // The parsed date is midnight at the start of that day, so a code whose expiry
                    // is today is already before now and gets cleared.
                    if (date != null && date.after(aujourdhui)){
                        if (DOMainActivity.ISDEBUG) {
                            System.out.println("LOGCLEM set company not ended");
                        }
                        // Premium path: hides mesAchatsLayout on the activity, clears in_app_token
                        // and pm_date_transac, and saves is_premium as ok.
                        activity.findViewById(R.id.mesAchatsLayout).setVisibility(View.GONE);
                        preferences.saveVariable("in_app_token",null);
                        preferences.saveVariable("pm_date_transac", null);
                        preferences.saveVariable("is_premium", "ok");
                    }else {
                        if (DOMainActivity.ISDEBUG) {
                            System.out.println("LOGCLEM set company to null");
                        }

                        // Expired or unparsed: the company is cleared, yet the popup and goToMap
                        // below still run.
                        preferences.setCompany(null);
                    }
                    try {
                        // Message and image come from data; if either key is missing the popup is
                        // skipped but goToMap still runs.
                        activity.showPopup("", resultFlux.getResultDict().getJSONObject("data").getString("message"), resultFlux.getResultDict().getJSONObject("data").getString("image"), false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    activity.goToMap();
                }
            } else if (resultFlux != null && !resultFlux.isSuccess()) {
                if (resultFlux.getCodeErreur() != null && resultFlux.getChamp() != null) {
                    if (resultFlux.getCodeErreur().equals("E005") && resultFlux.getChamp().equals("login")) {
                        errorTextView.setText(activity.getString(R.string.E005_login));
                        showErrorView();
                        return;
                    } else if (resultFlux.getCodeErreur().equals("E005") && resultFlux.getChamp().equals("email")) {
                        errorTextView.setText(activity.getString(R.string.E005_email));
                        showErrorView();
                        return;
                    }
                } else if (resultFlux.getCodeErreur() != null && resultFlux.getCodeErreur().equals("E007")) {
                    errorTextView.setText(activity.getString(R.string.E007_company));
                    showErrorView();
                    return;
                }
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            }
        }
    }

    public void showErrorView() {
        // Returns while the banner is shown, so a second error only swaps the text, with no new
        // slide and no extra 5-second close.
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        errorLinearLayout.setVisibility(View.VISIBLE);
        // With one target value, the animator runs from the current translationY to 58dp over 300
        // ms.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
        // Handler() binds to the Looper of the thread that calls showErrorView, and closeErrorView
        // runs there after 5000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {
        // The banner stays VISIBLE until the slide-out ends, so an error raised during those 300
        // ms does not bring it back.
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }
        // The target is -58dp, not 0, so the banner ends at -117dp..-59dp; the next showErrorView
        // animates from there down to 58dp.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
        // The listener is added after start() but still gets onAnimationEnd, since the animation
        // runs on later frames; setting GONE there lets showErrorView's guard pass again.
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }
}
