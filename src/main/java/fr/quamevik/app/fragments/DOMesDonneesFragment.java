/*
 * Shows an editable profile form, pre-filled from DOAppPreferences, and sends it to the account
 * web service when the user taps save. The save click checks each field and shows inline errors;
 * only when every check passes does it build a DOProfil and start a SaveProfil task, showing the
 * activity's loading layout meanwhile. When the task finishes, a success writes the form values
 * back to preferences, updates the name fields of monProfilFragment and shows a dialog. A failure
 * fills a banner that slides in from the top and closes itself after five seconds unless the user
 * closes it first.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rengwuxian.materialedittext.MaterialEditText;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOProfil;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;
import java.util.List;

public class DOMesDonneesFragment extends Fragment {

    /**
     * Set in onAttach; every click handler and the save task read the host through it.
     */
    private DOMainActivity activity;
    private MaterialEditText nomEditText, emailEditText;
    private TextView errorTextView;
    /**
     * Public and assigned from outside; it must be non-null by the time a save succeeds, because
     * onPostExecute writes into its nomBateauEditText and nomEditText.
     */
    public DOMonProfilFragment monProfilFragment;
    private LinearLayout errorLinearLayout;
    private MaterialEditText nomBateauEditText, longueurBateauEditText, portEditText;
    private Spinner activiteSpinner;
    private CheckBox invisibleCheckbox;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the fragment; showErrorView and closeErrorView share it to schedule and cancel the
     * auto-close.
     */
    private final Handler autoCloseHandler = new Handler();
    private final Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closeErrorView();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DOMainActivity, otherwise this cast throws ClassCastException when
        // the fragment attaches.
        activity = (DOMainActivity) context;
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_mes_donnees, null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in the constructor because initViews needs both getView() and the
        // attached activity.
        initViews();
    }


    private void initViews() {
        final DOAppPreferences appPreferences = new DOAppPreferences(activity);

        ImageView closeImageView = (ImageView) getView().findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboardAction();
                activity.goToMap();
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboardAction();
                activity.back(true);
            }
        });

        emailEditText = (MaterialEditText) getView().findViewById(R.id.emailEditText);
        // Each field is filled only when its preference is non-null, so a missing value leaves the
        // field as the layout defines it.
        if (appPreferences.getEmail() != null) {
            emailEditText.setText(appPreferences.getEmail());
        }

        nomEditText = (MaterialEditText) getView().findViewById(R.id.nomEditText);
        if (appPreferences.getNom() != null) {
            nomEditText.setText(appPreferences.getNom());
        }

        nomBateauEditText = (MaterialEditText) getView().findViewById(R.id.nomBateauEditText);
        if (appPreferences.getNomBateau() != null) {
            nomBateauEditText.setText(appPreferences.getNomBateau());
        }

        longueurBateauEditText = (MaterialEditText) getView().findViewById(R.id.longueurBateauEditText);
        if (appPreferences.getLongueur() != null) {
            longueurBateauEditText.setText(appPreferences.getLongueur());
        }

        portEditText = (MaterialEditText) getView().findViewById(R.id.portEditText);
        if (appPreferences.getPort() != null) {
            portEditText.setText(appPreferences.getPort());
        }

        activiteSpinner = (Spinner) getView().findViewById(R.id.activiteSpinner);
        List<String> activiteList = new ArrayList<String>();
        activiteList.add(getString(R.string.activite_1));
        activiteList.add(getString(R.string.activite_2));
        activiteList.add(getString(R.string.activite_3));
        activiteList.add(getString(R.string.activite_4));
        activiteList.add(getString(R.string.activite_5));
        ArrayAdapter<String> activiteAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, activiteList);
        activiteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activiteSpinner.setAdapter(activiteAdapter);
        // Stored activity ids are 1-based while spinner positions are 0-based, e.g. a stored
        // activite of 3 selects position 2, the third label; the save path adds the 1 back.
        activiteSpinner.setSelection(appPreferences.getActivite() - 1);

        invisibleCheckbox = (CheckBox) getView().findViewById(R.id.invisibleCheckbox);
        invisibleCheckbox.setChecked(appPreferences.isInvisible());


        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);


        RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so it runs after the first layout pass: the banner gets a height of 58dp and a
        // top margin of -59dp, which places it just above the top edge of the layout, out of sight
        // until showErrorView moves it.
        generalLayout.post(new Runnable() {
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 58));
                params.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });

        ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeErrorView();
            }
        });


        TextView saveTextView = (TextView) getView().findViewById(R.id.saveTextView);
        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboardAction();

                boolean error = false;

                // The name must have at least 3 characters, so "Al" fails and "Ali" passes.
                if (nomEditText.getText().toString().length() < 3) {
                    nomEditText.setError(getString(R.string.nom_error_size));
                    error = true;
                }

                // An empty email, or one that Patterns.EMAIL_ADDRESS does not match, is rejected
                // with the same message.
                if (emailEditText.getText().toString().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
                    emailEditText.setError(getString(R.string.empty_email));
                    error = true;
                }

                if (emailEditText.getText().toString().length() == 0) {
                    emailEditText.setError(getString(R.string.empty_email));
                    error = true;
                }

                // The boat name is optional: an empty field passes, but a name given with 1 or 2
                // characters is rejected.
                if (nomBateauEditText.getText().toString().length() < 3 && nomBateauEditText.getText().toString().length() > 0) {
                    nomBateauEditText.setError(getString(R.string.nom_bateau_error_size));
                    error = true;
                }

                // The length is optional too: more than 3 characters fails outright (e.g. "1500");
                // otherwise the value is parsed and must be between 1 and 149, so "150" and "0"
                // fail and "12" passes.
                if (longueurBateauEditText.getText().toString().length() > 0 && longueurBateauEditText.getText().toString().length() > 3) {
                    longueurBateauEditText.setError(getString(R.string.longueur_error_size));
                    error = true;
                } else if (longueurBateauEditText.getText().toString().length() > 0) {
                    int longueur = Integer.parseInt(longueurBateauEditText.getText().toString());
                    if (longueur < 1 || longueur > 149) {
                        longueurBateauEditText.setError(getString(R.string.longueur_error_size));
                        error = true;
                    }
                }

                if (portEditText.getText().toString().length() < 1 && portEditText.getText().toString().length() > 0) {
                    portEditText.setError(getString(R.string.port_error_size));
                } else {
                    // The profile is built and sent only if no check above set error; each failing
                    // field already shows its own inline message.
                    if (!error) {
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        DOProfil profil = new DOProfil();
                        profil.setNom(nomEditText.getText().toString());
                        profil.setEmail(emailEditText.getText().toString());
                        profil.setNomBateau(nomBateauEditText.getText().toString());
                        profil.setLongueur(longueurBateauEditText.getText().toString());
                        profil.setPort(portEditText.getText().toString());
                        // The 0-based spinner position goes back to the 1-based activity id.
                        profil.setIdActivite(activiteSpinner.getSelectedItemPosition() + 1);
                        profil.setInvisible(invisibleCheckbox.isChecked());
                        // The boat type and boat id cannot be edited in this form, so they are
                        // copied unchanged from preferences.
                        profil.setTypeBateau(appPreferences.getTypeBateau());
                        profil.setIdBateau(appPreferences.getIdBateau());

                        SaveProfil task = new SaveProfil();
                        // profil must be assigned before startTask, because doInBackground sends
                        // this field as it is.
                        task.profil = profil;
                        task.startTask();
                    }
                }
            }
        });
    }


    /**
     * Colors each non-overlapping match of word in the view's current text; the next search starts
     * after the end of the last match, so "aa" in "aaaa" gets spans at 0 and 2, not at 1.
     */
    private void fontcolor(String word, int color, TextView tx) {
        Spannable spannable = new SpannableString(tx.getText());
        for (int i = TextUtils.indexOf(spannable, word); i >= 0; i = TextUtils.indexOf(spannable, word, i + word.length())) {
            spannable.setSpan(new ForegroundColorSpan(color), i, i + (word.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tx.setText(spannable);
    }


    /**
     * Each edit text's window token is passed to hideSoftInputFromWindow, so the keyboard is
     * hidden whichever field has focus.
     */
    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(nomBateauEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(longueurBateauEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(portEditText.getWindowToken(), 0);
    }


    public void showErrorView() {

        // Returns at once when the banner is already showing: the animation does not restart and
        // the five-second timer is not reset, even though the caller may already have changed the
        // message text.
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        errorLinearLayout.setVisibility(View.VISIBLE);

        // translationY is animated to an absolute 58dp, the banner's height, moving it down from
        // its hidden position by that amount over 300 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();

        // The banner closes itself after 5 seconds unless the user closes it first.
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        autoCloseHandler.postDelayed(autoCloseRunnable, 5000);
    }


    public void closeErrorView() {

        // The pending auto-close is cancelled first, so a manual close is not followed by a second
        // close five seconds later.
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        // The target is an absolute -58dp, so the next showErrorView animates from there back to
        // +58dp.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The banner becomes GONE only when the slide-out ends; until then it is still
                // VISIBLE, so showErrorView called in that window returns early.
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }


    /**
     * The web call runs in doInBackground and its result is kept in resultFlux; onPostExecute then
     * reads it and updates the views.
     */
    public class SaveProfil extends DOAsyncTask {

        public DOProfil profil;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.saveProfil(profil, activity);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // The loading layout shown by the save click is hidden here whatever the outcome,
            // including when resultFlux is null, in which case nothing else is shown.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            DOAppPreferences appPreferences = new DOAppPreferences(activity);

            if (resultFlux != null && resultFlux.isSuccess()) {

                // Preferences are written from the field values as they are when the task
                // finishes, not from the profil object that was sent.
                appPreferences.setNomBateau(nomBateauEditText.getText().toString());
                appPreferences.setNom(nomEditText.getText().toString());
                appPreferences.setEmail(emailEditText.getText().toString());
                appPreferences.setLongueur(longueurBateauEditText.getText().toString());
                appPreferences.setPort(portEditText.getText().toString());
                // Stored 1-based, matching the setSelection(getActivite() - 1) in initViews.
                appPreferences.setActivite(activiteSpinner.getSelectedItemPosition() + 1);
                appPreferences.setInvisible(invisibleCheckbox.isChecked());

                // Refreshes the two fields of monProfilFragment that show the boat name and the
                // user name.
                monProfilFragment.nomBateauEditText.setText(appPreferences.getNomBateau());
                monProfilFragment.nomEditText.setText(appPreferences.getNom());
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.Profil_sauvegarde_avec_succes))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

            } else if (resultFlux != null && !resultFlux.isSuccess()) {

                // Only code E005 with field "login" or "email" gets a specific message; any other
                // code or field, or a missing one, falls through to the generic error text below.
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
                }
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            }
        }
    }
}
