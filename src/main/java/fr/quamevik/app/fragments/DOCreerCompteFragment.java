/*
 * Implements the account-creation screen. Once the host activity exists, the fragment binds the
 * form and its buttons. The validate button checks the fields locally and, if they pass, starts an
 * Inscription task that sends a DOUserRegister to the registration web service. On success,
 * onPostExecute stores the returned token and ids plus the entered account data in
 * DOAppPreferences, then shows a consent dialog whose button calls activity.connexionOk. On
 * failure it maps the server error code to text in a sliding error banner, which showErrorView and
 * closeErrorView animate and a shared Handler closes after five seconds.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.onesignal.OneSignal;
import com.rengwuxian.materialedittext.MaterialEditText;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fluxmodels.DOUserRegister;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import org.json.JSONException;

/**
 * Fragment for create account
 */
public class DOCreerCompteFragment extends Fragment {

    // Views
    private TextView errorTextView;
    /**
     * Banner that initViews places just above the visible area using a negative top margin. Its
     * visibility, VISIBLE or GONE, is the state that showErrorView and closeErrorView test before
     * animating.
     */
    private LinearLayout errorLinearLayout;

    /**
     * The form fields are assigned only in initViews, so closeKeyboardAction and the validate
     * handler depend on initViews having run first.
     */
    private MaterialEditText loginEditText;
    private MaterialEditText passwordEditText;
    private MaterialEditText confirmPasswordEditText;
    private MaterialEditText emailEditText;

    private MaterialEditText nomEditText;

    /**
     * Registration is only started when this box is checked; leaving it unchecked shows an error
     * on the box instead.
     */
    private CheckBox conditionsCheckbox;
    /**
     * Optional field; its text is sent as the company code, and the server can reject it with
     * E007.
     */
    private MaterialEditText compagnieEditText;


    // Parent
    private DOMainActivity activity;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the delayed auto-close runs on that thread.
     */
    private final Handler autoCloseHandler = new Handler();
    /**
     * Kept as a single instance so that removeCallbacks can cancel a pending auto-close.
     * showErrorView and closeErrorView both remove it before anything else.
     */
    private final Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closeErrorView();
        }
    };


    // Lifecycle
    //----------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a DOMainActivity. Every handler
        // below relies on it for navigation, dialogs and the loading overlay.
        activity = (DOMainActivity) context;
    }

    /**
     * Inflates with a null parent, so the layout is not attached here and the fragment framework
     * adds it to the container.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_creer_compte, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound here because getView() is non-null by now and activity was already set
        // in onAttach.
        initViews();
    }


    // Interface
    //----------

    private void initViews() {
        // The close icon leaves for the map, while the back icon below returns to the previous
        // screen; both hide the keyboard first.
        ImageView closeImageView = (ImageView) getView().findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboardAction();

                activity.goToMap();
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboardAction();

                activity.back(true);
            }
        });

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so that it runs after generalLayout has been laid out. The banner gets a height
        // of getValueInDP(58) and a top margin of minus getValueInDP(59), which hides it above the
        // screen until showErrorView translates it down by 58.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams errorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 58));
                errorLayoutParams.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                errorLinearLayout.setLayoutParams(errorLayoutParams);
            }
        });

        ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeErrorView();
            }
        });

        loginEditText = (MaterialEditText) getView().findViewById(R.id.loginEditText);
        // A trailing asterisk marks the required fields. The company field gets a plain hint and
        // the name field keeps its layout hint, matching their optional handling in validation.
        loginEditText.setHint(getString(R.string.Login) + " *");
        passwordEditText = (MaterialEditText) getView().findViewById(R.id.passwordEditText);
        passwordEditText.setHint(getString(R.string.Mot_de_passe) + " *");
        confirmPasswordEditText = (MaterialEditText) getView().findViewById(R.id.confirmPasswordEditText);
        confirmPasswordEditText.setHint(getString(R.string.Valider_mot_de_passe) + " *");
        emailEditText = (MaterialEditText) getView().findViewById(R.id.emailEditText);
        emailEditText.setHint(getString(R.string.Email) + " *");

        nomEditText = (MaterialEditText) getView().findViewById(R.id.nomEditText);

        conditionsCheckbox = (CheckBox) getView().findViewById(R.id.conditionsCheckbox);

        compagnieEditText = (MaterialEditText) getView().findViewById(R.id.compagnieEditText);
        compagnieEditText.setHint(getString(R.string.Compagnie));

        TextView consulterTextView = (TextView) getView().findViewById(R.id.consulterTextView);
        // The string is rendered as HTML first, then fontcolor paints every occurrence of the
        // Consulter word in the accent colour.
        consulterTextView.setText(Html.fromHtml(getString(R.string.Consulter_les_conditions_generales_d_utilisation)));
        fontcolor(getString(R.string.Consulter),
                getResources().getColor(R.color.colorAccent),
                consulterTextView);
        consulterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboardAction();

                // Opens the About fragment with its cgv and back flags set, pushed onto the
                // activity's fragment stack.
                DOAProposFragment fragment = new DOAProposFragment();
                fragment.cgv = true;
                fragment.back = true;

                activity.pushFragment(fragment, true);
            }
        });

        TextView fermerTextView = (TextView) getView().findViewById(R.id.fermerTextView);
        fermerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboardAction();

                // Confirms before leaving the form. Only OUI navigates back; NON just dismisses
                // the dialog and keeps the entered data.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.Souhaitez_vous_quitter_cette_page))
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.back(true);
                            }
                        })
                        .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                // Show the alert
                alertDialog.show();
            }
        });

        TextView validTextView = (TextView) getView().findViewById(R.id.validerTextView);
        validTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboardAction();

                // Connectivity is checked before any validation, so an offline user gets only this
                // dialog and no field errors.
                if (!DOUtils.isOnline(activity)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.Vous_devez_etre_connecte_a_Internet_pour_vous_inscrire))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    // Show the alert
                    alertDialog.show();

                    return;
                }

                // Check error
                boolean error = false;

                // Login
                if (loginEditText.getText().toString().length() < 3) {
                    loginEditText.setError(getString(R.string.login_error_size));
                    error = true;
                }
                // Together with the previous check, this accepts logins of 3 to 49 characters. For
                // example, "ab" fails the first check and a 50-character login fails this one.
                if (loginEditText.getText().toString().length() > 49) {
                    loginEditText.setError(getString(R.string.login_error_size2));
                    error = true;
                }

                // Password
                if (passwordEditText.getText().toString().length() < 8) {
                    passwordEditText.setError(getString(R.string.password_error_size));
                    error = true;
                }
                // Passwords are accepted at 8 to 99 characters inclusive.
                if (passwordEditText.getText().toString().length() > 99) {
                    passwordEditText.setError(getString(R.string.password_error_size2));
                    error = true;
                }

                // Comfirm password
                if (confirmPasswordEditText.getText().toString().length() == 0) {
                    confirmPasswordEditText.setError(getString(R.string.Confirm_Empty_password));
                    error = true;
                }

                // This runs even when the confirmation is empty. Because setError replaces the
                // previous message, an empty confirmation next to a non-empty password ends up
                // showing the mismatch text.
                if (!confirmPasswordEditText.getText().toString().equals(passwordEditText.getText().toString())) {
                    confirmPasswordEditText.setError(getString(R.string.Confirm_Different_password));
                    error = true;
                }

                // Email
                if(emailEditText.getText().toString().length() == 0
                        || !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()){
                    // An empty address and one that fails Patterns.EMAIL_ADDRESS both get the same
                    // empty_email message.
                    emailEditText.setError(getString(R.string.empty_email));
                    error = true;
                }
                if (emailEditText.getText().toString().length() == 0) {
                    emailEditText.setError(getString(R.string.empty_email));
                    error = true;
                }

                // Nom
                if (nomEditText.getText().toString().length() < 3 && nomEditText.getText().toString().length() > 0) {
                    // The name is optional: an empty name passes, and only lengths 1 or 2 are
                    // rejected.
                    nomEditText.setError(getString(R.string.nom_error_size));
                    error = true;
                }

                // CGU Check
                if (!conditionsCheckbox.isChecked()) {
                    // An unchecked box does not set error, but the else-if still blocks
                    // submission. Registration therefore starts only when the box is checked and
                    // no field check failed.
                    conditionsCheckbox.setError(getString(R.string.checked_conditions));
                }
                else if (!error) {
                    // Show loading
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                    // Async task
                    DOUserRegister userRegister = new DOUserRegister();
                    userRegister.setLogin(loginEditText.getText().toString());
                    userRegister.setPassword(passwordEditText.getText().toString());
                    userRegister.setEmail(emailEditText.getText().toString());
                    userRegister.setNom(nomEditText.getText().toString());
                    // The boat name, length and port are sent as empty strings, and onPostExecute
                    // later stores these same empty values in preferences.
                    userRegister.setNomBateau("");
                    userRegister.setLongueurBateau("");
                    userRegister.setNomPort("");
                    userRegister.setCodeCompany(compagnieEditText.getText().toString());

                    // userRegister must be assigned before startTask, because doInBackground reads
                    // it.
                    Inscription inscription = new Inscription();
                    inscription.userRegister = userRegister;
                    inscription.startTask();
                }
            }
        });
    }

    /**
     * Colours every occurrence of word in the view's current text. Each search restarts just past
     * the previous match; for example, in the text "ab ab" with word "ab", spans cover 0 to 2 and
     * 3 to 5. The result replaces the view text, and the SpannableString copy keeps the HTML
     * spans.
     */
    private void fontcolor(String word, int color, TextView textview) {
        Spannable spannable = new SpannableString(textview.getText());
        for (int i = TextUtils.indexOf(spannable, word); i >= 0; i = TextUtils.indexOf(spannable, word, i + word.length())) {
            spannable.setSpan(new ForegroundColorSpan(color), i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textview.setText(spannable);
    }

    /**
     * Hides the soft keyboard using each field's window token, so fields must already be bound by
     * initViews.
     */
    private void closeKeyboardAction() {
        // Close keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(loginEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(confirmPasswordEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(compagnieEditText.getWindowToken(), 0);
    }

    /**
     * Returns early if the banner is already shown, which leaves the running timer unchanged.
     * Otherwise it animates translationY to the absolute value getValueInDP(58) over 300 ms and
     * schedules closeErrorView after 5000 ms.
     */
    public void showErrorView() {
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);
        ObjectAnimator showErrorPopUp = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
        showErrorPopUp.setDuration(300);
        showErrorPopUp.start();

        // 5s timer
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        autoCloseHandler.postDelayed(autoCloseRunnable, 5000);
    }

    /**
     * The pending auto-close is cancelled first, so a manual close does not leave another close
     * queued. The banner slides to minus 58 and is set GONE only when the animation ends.
     */
    public void closeErrorView() {
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        ObjectAnimator closeErrorPopUp = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
        closeErrorPopUp.setDuration(300);
        closeErrorPopUp.start();
        closeErrorPopUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }


    // Async Task
    //-----------

    public class Inscription extends DOAsyncTask {

        // Variables
        //----------

        public DOResultFlux resultFlux;
        /**
         * Set by the caller before the task starts. resultFlux is filled by doInBackground and
         * read by onPostExecute.
         */
        public DOUserRegister userRegister;


        // Methods
        //--------

        @Override
        protected Void doInBackground(Void... params) {
            // The web service result may be null; onPostExecute treats null as a generic failure.
            resultFlux = DOCompteWebServices.userRegister(userRegister, activity);
            return null;
        }

        /**
         * The loading overlay shown by the validate handler is hidden first, on every path.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Hide loading
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Success
            if (resultFlux != null && resultFlux.isSuccess()) {
                // Extract token
                String token = "";

                try {
                    // If data or token is missing, the JSONException is only printed and an empty
                    // token is saved.
                    token = resultFlux.getResultDict().getJSONObject("data").getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Save the new user account
                DOAppPreferences prefs = new DOAppPreferences(activity);

                prefs.setToken(token);

                // Tags the OneSignal subscription with the new login.
                OneSignal.sendTag("login", userRegister.getLogin());
                prefs.setLogin(userRegister.getLogin());

                prefs.setPwd(userRegister.getPassword());
                prefs.setEmail(userRegister.getEmail());
                prefs.setNom(userRegister.getNom());

                prefs.setNomBateau(userRegister.getNomBateau());
                prefs.setLongueur(userRegister.getLongueurBateau());
                prefs.setPort(userRegister.getNomPort());

                // Each id is read in its own try block, so a missing key only skips that one
                // setter and the rest are still stored.
                try {
                    prefs.setIdBateau(resultFlux.getResultDict().getJSONObject("data").getInt("idBateau"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    prefs.setIdUser(resultFlux.getResultDict().getJSONObject("data").getInt("idUser"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    prefs.setTypeBateau(resultFlux.getResultDict().getJSONObject("data").getInt("idTypeBateau"));
                } catch (JSONException e) {
                   e.printStackTrace();
                }

                try {
                    // The response's codeExpiration value is what gets stored through setCompany.
                    prefs.setCompany(resultFlux.getResultDict().getJSONObject("data").getString("codeExpiration"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final DOAppPreferences alertPreferences = new DOAppPreferences(activity);

                AlertDialog.Builder alert;
                LayoutInflater li = LayoutInflater.from(activity);
                View promptsView = li.inflate(R.layout.shom_alert, null);
                final CheckBox dontShowAnymoreCheckBox = (CheckBox) promptsView.findViewById(R.id.checkbox);
                // The listener does nothing; the checkbox state is read only when the accept
                // button is pressed.
                dontShowAnymoreCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    }
                });
                dontShowAnymoreCheckBox.setText(activity.getString(R.string.Je_ne_souhaite_plus_voir_ce_message));
                ImageView image = new ImageView(activity);
                image.setImageResource(R.drawable.shom);
                // The dialog cannot be cancelled, so the user has to press accept. If the box is
                // ticked, alert_shom is saved as "ok" before connexionOk is called.
                alert = new AlertDialog.Builder(activity)
                        .setMessage("")
                        .setView(promptsView)
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.J_accepte),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (dontShowAnymoreCheckBox.isChecked()) {
                                            alertPreferences.saveVariable("alert_shom", "ok");
                                        }
                                        activity.connexionOk();
                                    }
                                });
                alert.show();
                return;
            }
            else {
                // Check error
                if (resultFlux != null && resultFlux.getCodeErreur() != null && resultFlux.getChamp() != null) {
                    if (resultFlux.getCodeErreur().equals("E005") && resultFlux.getChamp().equals("login")) {
                        // Login already exist
                        errorTextView.setText(activity.getString(R.string.E005_login));
                        showErrorView();
                        return;
                    }
                    else if (resultFlux.getCodeErreur().equals("E005") && resultFlux.getChamp().equals("email")) {
                        // Email already exist
                        errorTextView.setText(activity.getString(R.string.E005_email));
                        showErrorView();
                        return;
                    }
                    else if (resultFlux.getCodeErreur().equals("E007")) {
                        // Company code invalid
                        errorTextView.setText(activity.getString(R.string.E007_company));
                        showErrorView();
                        return;
                    }
                }
                else if (resultFlux != null && resultFlux.getCodeErreur() != null && resultFlux.getCodeErreur().equals("E007")) {
                    // Company code invalid
                    errorTextView.setText(activity.getString(R.string.E007_company));
                    showErrorView();
                    return;
                }

                // The fallback for a null result, a missing code, or an unmapped code.
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            }
        }
    }
}
