/*
 * Runs the sign-in screen. It checks the lengths of the login and password and, when the device is
 * online, starts a Connexion task that calls the account web service. On success it stores the
 * returned token and profile fields in DOAppPreferences and tells the hosting DOMainActivity
 * through connexionOk. If the server marks the password as temporary, a dialog asks for a new one,
 * and a ResetPassword task submits it and then starts a fresh Connexion with that password.
 * Failures appear in a banner that slides down from above the layout and hides itself after five
 * seconds through one shared Handler and Runnable.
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
import com.rengwuxian.materialedittext.MaterialEditText;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class DOIdentifierFragment extends Fragment {

    /**
     * Set in initViews; closeKeyboardAction reads their window tokens, so it must only run after
     * initViews.
     */
    private MaterialEditText loginEditText, passwordEditText;
    /**
     * Captured in onAttach and used by every listener and task in this class; a host that is not a
     * DOMainActivity makes the cast throw ClassCastException.
     */
    private DOMainActivity activity;
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel a pending auto close before
     * a new one is posted or when the banner is closed by hand.
     */
    private final Handler autoCloseHandler = new Handler();
    private final Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closeErrorView();
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public DOIdentifierFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No parent is passed, so the inflated view is not attached here; the fragment manager
        // adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_identifier, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // getView() is only non-null once onCreateView has returned, which is why initViews is
        // called here and not earlier.
        initViews();
    }

    private void initViews(){

        // The close and back icons both hide the keyboard and return to the map straight away,
        // while fermerTextView below asks for confirmation first.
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
                activity.goToMap();
            }
        });
        loginEditText = (MaterialEditText) getView().findViewById(R.id.loginEditText);
        passwordEditText = (MaterialEditText) getView().findViewById(R.id.passwordEditText);
        TextView fermerTextView = (TextView) getView().findViewById(R.id.fermerTextView);
        fermerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboardAction();
                // OUI returns to the map; NON has an empty handler, so the dialog just closes and
                // the form stays as filled in.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.Souhaitez_vous_quitter_cette_page))
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.goToMap();
                            }
                        }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });
        TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeKeyboardAction();
                // Connectivity is checked before any validation, so an offline user sees only the
                // dialog and no field errors.
                if (!DOUtils.isOnline(activity))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.Vous_devez_etre_connecte_a_Internet_pour_vous_identifier))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
                else
                {
                    // Each rule sets isError on its own, so both fields can show an error at once.
                    // A login must be 3 to 49 characters and a password 8 to 99: a 2-character
                    // login trips the first check and a 50-character one the second.
                    boolean isError = false;
                    if (loginEditText.getText().toString().length() < 3)
                    {
                        loginEditText.setError(getString(R.string.login_error_size));
                        isError = true;
                    }
                    if (loginEditText.getText().toString().length() > 49)
                    {
                        loginEditText.setError(getString(R.string.login_error_size2));
                        isError = true;
                    }
                    if (passwordEditText.getText().toString().length() < 8) {
                        passwordEditText.setError(getString(R.string.password_error_size));
                        isError = true;
                    }
                    if (passwordEditText.getText().toString().length() > 99) {
                        passwordEditText.setError(getString(R.string.password_error_size2));
                        isError = true;
                    }
                    if (!isError) {
                        // The loading overlay is shown before the task starts;
                        // Connexion.onPostExecute hides it whatever the outcome.
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        Connexion task = new Connexion();
                        task.login = loginEditText.getText().toString();
                        task.password = passwordEditText.getText().toString();
                        task.startTask();
                    }
                }
            }
        });
        TextView reinitialiserMotdePasseTextView = (TextView) getView().findViewById(R.id.resetPasswordTextView);
        reinitialiserMotdePasseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DOMotDePasseOublieFragment frag = new DOMotDePasseOublieFragment();
                activity.pushFragment(frag, true);
            }
        });
        TextView creerCompteTextView = (TextView) getView().findViewById(R.id.creerCompteTextView);
        creerCompteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DOCreerCompteFragment frag = new DOCreerCompteFragment();
                activity.pushFragment(frag, true);
            }
        });
        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posting defers the change until generalLayout has been laid out. The banner gets a 58dp
        // height and a -59dp top margin, so it starts one dp above the top edge, fully out of
        // view, and showErrorView slides it down from there.
        generalLayout.post(new Runnable() {
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 58));
                layoutParams.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                errorLinearLayout.setLayoutParams(layoutParams);
            }
        });

        ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeErrorView();
            }
        });
    }
    /**
     * Both fields are handled because the keyboard may have been opened from either one.
     */
    private void closeKeyboardAction()
    {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(loginEditText.getWindowToken(), 0);
        manager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0 );
    }
    /**
     * Returns early if the banner is already visible, so a second error only changes the text set
     * by the caller and neither restarts the slide nor extends the five-second timer.
     */
    public void showErrorView()
    {
        if (errorLinearLayout.getVisibility() == View.VISIBLE)
            return;

        errorLinearLayout.setVisibility(View.VISIBLE);

        // A +58dp translation on a banner whose top margin is -59dp leaves its top edge at -1dp,
        // so almost the whole 58dp height comes into view over 300 ms.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();

        // Any earlier pending close is removed first, so only one auto close is ever queued; it
        // fires 5000 ms after the banner appears.
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        autoCloseHandler.postDelayed(autoCloseRunnable, 5000);
    }
    /**
     * Called by the timer, by the close icon and never while the banner is GONE; the pending
     * callback is cancelled first so a manual close and the timer do not both run.
     */
    public void closeErrorView()
    {
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        if (errorLinearLayout.getVisibility() == View.GONE)
            return;

        // With only an end value given, the animation starts from the current translation, so it
        // moves from +58dp to -58dp, 116dp upward, and ends above its starting spot.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
        // The listener is added after start(), but the end callback comes on a later frame, so it
        // still runs; the banner becomes GONE only once the slide has finished.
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

    /**
     * The caller fills login and password before startTask; doInBackground stores the server reply
     * in resultFlux for onPostExecute to read.
     */
    public class Connexion extends DOAsyncTask
    {
        public String login;
        public String password;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            // If this yields null, neither branch of onPostExecute runs, so the user sees only the
            // overlay disappear with no message.
            resultFlux = DOCompteWebServices.userLogin(login, password, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hidden first so the overlay never stays up, whether login succeeds, fails or returns
            // nothing.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            if (resultFlux != null && resultFlux.isSuccess()) {
                boolean temporaryPassword = false;
                try {
                    // Only temporaryPsw equal to 1 counts as temporary; a missing field or a JSON
                    // error leaves false and the normal login path runs.
                    temporaryPassword = resultFlux.getResultDict().getJSONObject("data").getInt("temporaryPsw") == 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String token = "";
                    if (temporaryPassword)
                    {
                        // A temporary password must be replaced before the user is logged in
                        try {
                            token = resultFlux.getResultDict().getJSONObject("data").getString("token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The token is stored before the new-password dialog is shown, so it is
                        // saved even if the user cancels.
                        DOAppPreferences preferences = new DOAppPreferences(activity);
                        preferences.setToken(token);
                        // Built in code rather than inflated; the password input type together
                        // with the transformation method masks the typed characters.
                        final EditText passwordInput = new EditText(activity);
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        AlertDialog builder = new AlertDialog.Builder(activity)
                                .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // This local password shadows the Connexion field, which
                                        // still holds the temporary password.
                                        String password = passwordInput.getText().toString();

                                        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        manager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0 );
                                        // An empty entry shows the error banner instead of
                                        // starting ResetPassword; the dialog closes either way, so
                                        // the user must log in again to retry.
                                        if (password.toString().length() != 0) {
                                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                            ResetPassword task = new ResetPassword();
                                            task.password = password;
                                            // login here is the enclosing Connexion's field, so
                                            // the reset is sent for the same account that just
                                            // signed in.
                                            task.login = login;
                                            task.startTask();
                                        }
                                        else
                                        {
                                            errorTextView.setText(getString(R.string.Empty_password));
                                            showErrorView();
                                        }
                                    }
                                }).setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setMessage(activity.getString(R.string.Entrez_votre_nouveau_mot_de_passe)).create();
                        // The input view is attached after create() but before show(), so it
                        // appears as the dialog's content under the message.
                        builder.setView(passwordInput);
                        builder.show();
                    }
                    else {
                        try {
                            token = resultFlux.getResultDict().getJSONObject("data").getString("token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Normal path: each profile field is read in its own try block, so one
                        // missing or mistyped field is skipped without stopping the rest.
                        DOAppPreferences preferences = new DOAppPreferences(activity);
                        preferences.setToken(token);
                        // The password is stored as typed on this screen, or as passed in by
                        // ResetPassword on a follow-up login.
                        preferences.setPwd(password);

                        try {
                            preferences.setLogin(resultFlux.getResultDict().getJSONObject("data").getString("login"));
                            // The same login value is sent as the OneSignal tag "login"; if
                            // reading it throws, both setLogin and the tag are skipped.
                            OneSignal.sendTag("login", resultFlux.getResultDict().getJSONObject("data").getString("login"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            preferences.setIdUser(resultFlux.getResultDict().getJSONObject("data").getInt("idUser"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            preferences.setEmail(resultFlux.getResultDict().getJSONObject("data").getString("email"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Stored as a boolean: 1 gives true and any other integer gives false.
                            preferences.setSecurity((resultFlux.getResultDict().getJSONObject("data").getInt("security")==1)
                                    ? true : false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (DOMainActivity.ISDEBUG)
                                System.out.println("LOGCLEM mSubscribedToABO "+resultFlux.getResultDict().getJSONObject("data").getString("codeExpiration"));

                            // The codeExpiration string is kept through setCompany and checked
                            // just below.
                            preferences.setCompany(resultFlux.getResultDict().getJSONObject("data").getString("codeExpiration"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The stored code date is parsed as yyyy-MM-dd at local midnight and
                        // compared with the current time. A date equal to today therefore parses
                        // to a moment before now and counts as expired. A future date hides the
                        // purchases layout, clears in_app_token and pm_date_transac and sets
                        // is_premium to "ok"; a past or unparsable date clears the stored value.
                        if ((preferences.getCompany()  != null) && (preferences.getCompany().length() > 0))
                        {
                            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                            Date compDate = null;
                            try {
                                compDate = dateformat.parse(preferences.getCompany());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            Date currentDate = new Date();

                            if ((compDate != null ) && (compDate.after(currentDate)))
                            {
                                DOAppPreferences preferences1 = new DOAppPreferences(activity);
                                // Looked up on the activity, not on this fragment's view, because
                                // the purchases layout lives in the activity's layout.
                                LinearLayout linLayout = (LinearLayout) activity.findViewById(R.id.mesAchatsLayout);
                                linLayout.setVisibility(View.GONE);

                                preferences1.saveVariable("in_app_token", null);
                                preferences1.saveVariable("pm_date_transac", null);
                                preferences1.saveVariable("is_premium", "ok");
                            }
                            else
                                preferences.setCompany(null);
                        }

                        try {
                            preferences.setNom(resultFlux.getResultDict().getJSONObject("data").getString("nom"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            preferences.setNomBateau(resultFlux.getResultDict().getJSONObject("data").getString("nomBateau"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            preferences.setLongueur(resultFlux.getResultDict().getJSONObject("data").getString("longueurBateau"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            preferences.setPort(resultFlux.getResultDict().getJSONObject("data").getString("port"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            preferences.setIdBateau(resultFlux.getResultDict().getJSONObject("data").getInt("idBateau"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            preferences.setTypeBateau(resultFlux.getResultDict().getJSONObject("data").getInt("idTypeBateau"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Called only after every field above has been written, and only on the
                        // non-temporary path.
                        activity.connexionOk();
                    }
            } else if (resultFlux != null && !resultFlux.isSuccess()) {
                // Server code E009 shows the E007_connexion message; any other or missing code
                // shows the generic error text.
                if (resultFlux.getCodeErreur() != null && resultFlux.getCodeErreur().equals("E009")) {
                    errorTextView.setText(activity.getString(R.string.E007_connexion));
                    showErrorView();
                }
                else
                {
                    errorTextView.setText(activity.getString(R.string.error_message));
                    showErrorView();
                }
            }
        }
    }

    /**
     * Sends the new password chosen after a temporary-password login, then logs in again with it.
     * The caller sets login and password before startTask.
     */
    public class ResetPassword extends DOAsyncTask
    {
        public String login;
        public String password;
        public DOResultFlux resultFlux;
        @Override
        protected Void doInBackground(Void... voids) {
            DOAppPreferences preferences = new DOAppPreferences(activity);
            // The access token is read from the stored variable "access_token" on the background
            // thread, just before the request.
            resultFlux = DOCompteWebServices.changePassword(password, preferences.getVariable("access_token"), login, activity);

            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The overlay shown by the dialog's button is hidden here and is not shown again for
            // the follow-up Connexion below.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux != null && resultFlux.isSuccess())
            {
                // Re-login runs the full Connexion flow with the new password; if the server again
                // reports temporaryPsw, the new-password dialog appears once more.
                Connexion connexion = new Connexion();
                connexion.login = login;
                connexion.password = password;
                connexion.startTask();
            }
            else if (resultFlux != null && !resultFlux.isSuccess())
            {
                // Error handling mirrors Connexion: E009 gets its specific message, any other
                // failure the generic one, and a null result shows nothing.
                if (resultFlux.getCodeErreur() != null && resultFlux.getCodeErreur().equals("E009")) {
                    errorTextView.setText(activity.getString(R.string.E007_connexion));
                    showErrorView();
                }
                else
                {
                    errorTextView.setText(activity.getString(R.string.error_message));
                    showErrorView();
                }
            }
        }
    }
}
