/*
 * Shows the login screen, checks the lengths of the typed login and password, then runs a login
 * request and, on success, copies the returned user, subscription and boat fields into
 * DOAppPreferences before calling the activity's connexionOk. Errors appear in a banner that
 * slides down from the top and closes itself after five seconds; showErrorView and closeErrorView
 * share that banner and the one pending auto-close callback. When the server flags the password as
 * temporary, the returned token is saved and a dialog asks for a new password. ResetPassword sends
 * it, and on success starts a new Connexion with the same login. The host must be a
 * DOMainActivity, whose tab bar and loading layer the fragment toggles.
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
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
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

import com.onesignal.OneSignal;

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

/**
 * fragment affichant l'activité de connexion
 */

public class DOConnexionFragment extends Fragment {

    /**
     * Set in onAttach by casting the host context, so any host that is not a DOMainActivity fails
     * there with a ClassCastException.
     */
    private DOMainActivity activity;
    private EditText loginEditText,passwordEditText;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;
    /**
     * new Handler() binds to the looper of the thread that builds the fragment. The single shared
     * Runnable lets showErrorView and closeErrorView cancel the same pending close.
     */
    private final Handler autoCloseHandler = new Handler();
    private final Runnable autoCloseRunnable = new Runnable() {
        public void run() {
            closeErrorView();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (DOMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflated with a null root, so the layout params of the XML root are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.fragment_connexion,null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The tab bar is hidden while this screen is shown; nothing in this class shows it again.
        activity.tabbarLayout.setVisibility(View.GONE);

        // initViews relies on getView(), which is only non-null after onCreateView has returned,
        // so it runs here and not in onAttach.
        this.initViews();

    }

    private void initViews() {
        TextView quamevikTextView = getView().findViewById(R.id.quamevikTextView);
        quamevikTextView.setTypeface(DOFonts.getMontSerratRegular(activity));

        loginEditText = getView().findViewById(R.id.loginEditText);
        loginEditText.setTypeface(DOFonts.getBarlowRegular(activity));

        passwordEditText = getView().findViewById(R.id.passwordEditText);
        passwordEditText.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView quamevik2TextView = getView().findViewById(R.id.quamevik2TextView);
        quamevik2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView pseudoTextView = getView().findViewById(R.id.pseudoTextView);
        pseudoTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView passwordTextView = getView().findViewById(R.id.passwordTextView);
        passwordTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView validerTextView = getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboardAction();

                // The connectivity check comes first and returns before any field validation, so
                // offline users only see the dialog.
                if(!DOUtils.isOnline(activity)){
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.Vous_devez_etre_connecte_a_Internet_pour_vous_identifier))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    return;
                }

                // All four checks always run, and each failing one overwrites the banner text, so
                // the last failure wins. For example, login "ab" with password "1234" shows the
                // password message. The second showErrorView call returns at once because the
                // banner is already visible, but its text has already been replaced. Accepted
                // ranges are 3 to 49 characters for the login and 8 to 99 for the password.
                boolean isDataInvalid = false;
                if(loginEditText.getText().toString().length() < 3){
                    errorTextView.setText(getString(R.string.login_error_size));
                    showErrorView();
                    isDataInvalid = true;
                }

                if(loginEditText.getText().toString().length() > 49){
                    errorTextView.setText(getString(R.string.login_error_size2));
                    showErrorView();
                    isDataInvalid = true;
                }

                if(passwordEditText.getText().toString().length() < 8){
                    errorTextView.setText(getString(R.string.password_error_size));
                    showErrorView();
                    isDataInvalid = true;
                }

                if(passwordEditText.getText().toString().length() > 99){
                    errorTextView.setText(getString(R.string.password_error_size2));
                    showErrorView();
                    isDataInvalid = true;
                }

                // The loading layer shown here is hidden again in Connexion.onPostExecute on every
                // outcome.
                if(!isDataInvalid){
                    // je lance la partie connexion
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                    // The texts are copied into the task's fields before it starts, so the task
                    // never reads the EditTexts itself.
                    Connexion connexion = new Connexion();
                    connexion.login = loginEditText.getText().toString();
                    connexion.password = passwordEditText.getText().toString();
                    connexion.startTask();
                }
            }
        });

        TextView resetPasswordTextView = getView().findViewById(R.id.resetPasswordTextView);
        resetPasswordTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // The <u> tags passed through Html.fromHtml make the link text appear underlined.
        resetPasswordTextView.setText(Html.fromHtml("<u>"+ getString(R.string.Mot_de_passe_oublie) +"</u>"));
        resetPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DOMotDePasseOublieFragment fragment = new DOMotDePasseOublieFragment();
                activity.pushFragment(fragment,true);
            }
        });

        TextView creerCompteTextView = getView().findViewById(R.id.creerCompteTextView);
        creerCompteTextView.setTypeface(DOFonts.getBarlowBold(activity));
        creerCompteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DOInscriptionEtape1Fragment inscription = new DOInscriptionEtape1Fragment();
                activity.pushFragment(inscription,true);
            }
        });

        // The banner views are looked up here, before the click handlers above can run, because
        // showErrorView and closeErrorView dereference them directly.
        errorTextView = getView().findViewById(R.id.errorTextView);
        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);

        RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);
        // post delays this until after the first layout pass. The banner is set 58dp tall with a
        // -59dp top margin, which places it just above the top edge. showErrorView then translates
        // it by +58dp, so its top sits at -1dp and it is visible. closeErrorView translates it to
        // -58dp, moving its top to -117dp, fully off screen.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity,58));
                params.setMargins(0,-DOUtils.getValueInDP(activity,59),0,0);

                errorLinearLayout.setLayoutParams(params);
            }
        });

        ImageView closeErrorImageView = getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeErrorView();
            }
        });

    }

    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields share the fragment's window, and calling with each token hides the keyboard
        // whichever field had focus.
        imm.hideSoftInputFromWindow(this.loginEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.passwordEditText.getWindowToken(), 0);
    }

    public void showErrorView() {

        // If the banner is already visible, the method returns before touching the timer, so the
        // five-second auto-close keeps counting from the first display.
        if(errorLinearLayout.getVisibility() == View.VISIBLE) return;

        errorLinearLayout.setVisibility(View.VISIBLE);

        // With one target value, the animator slides from the current translationY (0 at first,
        // -58dp after a close) to +58dp.
        ObjectAnimator anim = ObjectAnimator.ofFloat(errorLinearLayout,"translationY",DOUtils.getValueInDP(activity,58));
        anim.setDuration(300);
        anim.start();

        // Removing before posting keeps at most one pending auto-close.
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        autoCloseHandler.postDelayed(autoCloseRunnable, 5000);
    }

    public void closeErrorView() {

        // The pending auto-close is cancelled even when the banner is already gone, so a manual
        // close never leaves a timer behind.
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        // Visibility only becomes GONE when the slide-out animation ends, so during those 300ms
        // this guard still sees the banner as visible.
        if(errorLinearLayout.getVisibility() == View.GONE) return;

        ObjectAnimator anim = ObjectAnimator.ofFloat(errorLinearLayout,"translationY",-DOUtils.getValueInDP(activity,58));
        anim.setDuration(300);
        anim.start();
        // Registering the listener after start still delivers onAnimationEnd, because the
        // animation finishes on later frames.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Setting GONE at the end is what the visibility checks in showErrorView and
                // closeErrorView read to decide whether the banner is showing.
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
     * Inner class, so it reads the fragment's activity and banner views. doInBackground only
     * performs the request; all view and preference work happens in onPostExecute after startTask.
     */
    public class Connexion extends DOAsyncTask {

        public String login, password;
        public DOResultFlux resultFlux = null;

        @Override
        protected Void doInBackground(Void... voids) {

            // If userLogin yields null, onPostExecute only hides the loading layer and shows no
            // message.
            resultFlux = DOCompteWebServices.userLogin(login,password,activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Defaults used when a key is missing: an empty token, and a temporary flag of 0,
            // which means a missing flag is handled as a normal login.
            String oldToken = "";
            int temporyPsw = 0;

            // The loader is hidden before branching so that it is hidden on success,
            // temporary-password and failure paths alike.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);

            if(resultFlux != null && resultFlux.isSuccess()){

                try {
                    temporyPsw = resultFlux.getResultDict().getJSONObject("user").getInt("temporaryPsw");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // temporaryPsw == 1 means the server wants a new password. This branch saves only
                // the token, shows the dialog and returns without storing the profile or calling
                // connexionOk.
                if(temporyPsw == 1){
                    // reset password -- je récupère l'ancien token
                    try {
                        oldToken = resultFlux.getResultDict().getString("old_token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DOAppPreferences preferences = new DOAppPreferences(activity);
                    preferences.setToken(oldToken);
                    final EditText edittext = new EditText(activity);
                    edittext.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edittext.setTransformationMethod(PasswordTransformationMethod.getInstance());

                    AlertDialog alert = new AlertDialog.Builder(activity)
                            .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String newMdp = edittext.getText().toString();
                                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

                                    // Rules for the new password: empty gets its own message, then
                                    // the same 8 to 99 character range as the login form. A
                                    // standard AlertDialog button dismisses the dialog before this
                                    // code runs, so after an error the user has to submit the
                                    // login form again to retry.
                                    if(newMdp.toString().length() == 0){
                                        errorTextView.setText(getString(R.string.Empty_password));
                                        showErrorView();
                                        return;
                                    }

                                    if(newMdp.toString().length() < 8){
                                        errorTextView.setText(getString(R.string.password_error_size));
                                        showErrorView();
                                        return;
                                    }

                                    if(newMdp.toString().length() > 99){
                                        errorTextView.setText(getString(R.string.password_error_size2));
                                        showErrorView();
                                        return;
                                    }

                                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                    ResetPassword reset = new ResetPassword();
                                    reset.password = newMdp;
                                    // Uses the login of the enclosing Connexion, so the following
                                    // automatic login targets the same account.
                                    reset.login = login;
                                    reset.startTask();
                                }
                            })
                            .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int click) {

                                }
                            })
                            .setMessage(activity.getString(R.string.Entrez_votre_nouveau_mot_de_passe)).create();
                    alert.setView(edittext);

                    alert.show();

                    return;

                }

                try {
                    // The normal login path reads old_token again here, because the temporary
                    // branch above has already returned.
                    oldToken = resultFlux.getResultDict().getString("old_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                DOAppPreferences preferences = new DOAppPreferences(activity);
                preferences.setToken(oldToken);
                preferences.setPwd(password);

                try {
                    // From here on, getResultDict() returns the nested "user" object, so every
                    // later read, including "boat" and "company_code", looks inside it. If "user"
                    // is missing, the exception is ignored and the reads fall back to the
                    // top-level object.
                    resultFlux.setResultDict(resultFlux.getResultDict().getJSONObject("user"));
                } catch (JSONException e) {

                }

                // Each field sits in its own try, so one missing or mistyped key skips only that
                // preference and the others are still saved. The login is also sent as a OneSignal
                // tag.
                try {
                    preferences.setLogin(resultFlux.getResultDict().getString("login"));
                    OneSignal.sendTag("login", resultFlux.getResultDict().getString("login"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    preferences.setIdUser(resultFlux.getResultDict().getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    preferences.setEmail(resultFlux.getResultDict().getString("email"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    preferences.setSecurity(resultFlux.getResultDict().getInt("security") == 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if(DOMainActivity.ISDEBUG) System.out.println("LOGDEV mSubscribedToABO "+resultFlux.getResultDict().getJSONObject("data").getString("codeExpiration"));
                    // ABO
                    if(resultFlux.getResultDict().getJSONObject("company_code") != null && resultFlux.getResultDict().getJSONObject("company_code").getString("expireat") != null){
                        // company_code.expireat is stored as a raw string; the block below decides
                        // whether it stays.
                        preferences.setCompany(resultFlux.getResultDict().getJSONObject("company_code").getString("expireat"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The stored expiry is parsed as yyyy-MM-dd, which gives midnight at the start of
                // that day. An unparsable value, a past day or even today's day (its midnight is
                // already behind now) is cleared. Only a later day keeps the flag.
                if(preferences.getCompany() != null && preferences.getCompany().length() > 0){
                    // je vais regarder si la date d'exp est OK
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Date anniversaire = null;
                    try {
                        anniversaire = format.parse(preferences.getCompany());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (anniversaire == null || !anniversaire.after(new Date())) {
                        // date invalide ou dépassée, je supprime le flag
                        preferences.setCompany(null);
                    } else {

                        // je cache mes achats
                        DOAppPreferences prefs = new DOAppPreferences(activity);
                        // While the company expiry is valid, the activity's purchases section is
                        // hidden, the in-app token and transaction date are cleared, and
                        // is_premium is set to "ok".
                        LinearLayout mesAchatsLayout =  activity.findViewById(R.id.mesAchatsLayout);
                        mesAchatsLayout.setVisibility(View.GONE);

                        prefs.saveVariable("in_app_token",null);
                        prefs.saveVariable("pm_date_transac",null);
                        prefs.saveVariable("is_premium","ok");
                    }
                }

                try {
                    preferences.setNom(resultFlux.getResultDict().getString("nom"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    preferences.setBirthdate(resultFlux.getResultDict().getString("birthdate"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    preferences.setPhone(resultFlux.getResultDict().getString("phone"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    preferences.setSex(resultFlux.getResultDict().getInt("sex"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Boat fields come from the nested "boat" object, fetched again for each
                    // field, so a missing "boat" skips all five boat preferences one by one.
                    preferences.setNomBateau(resultFlux.getResultDict().getJSONObject("boat").getString("nom"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    System.out.println("longueurlongueur "+resultFlux.getResultDict().getJSONObject("boat").getString("longueur"));
                    preferences.setLongueur(resultFlux.getResultDict().getJSONObject("boat").getString("longueur"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    preferences.setPort(resultFlux.getResultDict().getJSONObject("boat").getString("port"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    preferences.setIdBateau(resultFlux.getResultDict().getJSONObject("boat").getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    preferences.setTypeBateau(resultFlux.getResultDict().getJSONObject("boat").getInt("idTypeBateau"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    preferences.setActivite(resultFlux.getResultDict().getInt("idActivite"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Called only after every preference above has been written, so the activity sees
                // the full profile.
                activity.connexionOk();

            }else{
                // Whatever the error code, including E009, the E007_connexion message is shown. A
                // null result falls through without any message.
                if(resultFlux != null && !resultFlux.isSuccess()) {
                    if(resultFlux.getCodeErreur() != null && resultFlux.getCodeErreur().equals("E009")){
                        errorTextView.setText(activity.getString(R.string.E007_connexion));
                        showErrorView();
                    }else{
                        errorTextView.setText(activity.getString(R.string.E007_connexion));
                        showErrorView();
                    }
                }
            }
        }
    }

    /**
     * Sends the new password chosen in the temporary-password dialog. On success it logs in again
     * by itself, so the user does not retype anything.
     */
    public class ResetPassword extends DOAsyncTask {

        public String password, login;
        public DOResultFlux resultFlux = null;

        @Override
        protected Void doInBackground(Void... voids) {
            DOAppPreferences preferences = new DOAppPreferences(activity);
            // The request uses the login together with the "access_token" variable read from
            // DOAppPreferences.
            resultFlux = DOCompteWebServices.changePassword(password,preferences.getVariable("access_token"),login,activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(resultFlux != null && resultFlux.isSuccess()){
                // Logs in again with the new password; if the server still reports temporaryPsw as
                // 1, Connexion shows the new-password dialog again.
                Connexion connexion = new Connexion();
                connexion.login = login;
                connexion.password = password;
                connexion.startTask();
            }else{
                if(resultFlux != null && !resultFlux.isSuccess()) {
                    // E009 maps to the login error message; every other failure shows the generic
                    // error_message.
                    if(resultFlux.getCodeErreur() != null && resultFlux.getCodeErreur().equals("E009")){
                        errorTextView.setText(activity.getString(R.string.E007_connexion));
                        showErrorView();
                    }else{
                        errorTextView.setText(activity.getString(R.string.error_message));
                        showErrorView();
                    }
                }
            }
        }
    }

}
