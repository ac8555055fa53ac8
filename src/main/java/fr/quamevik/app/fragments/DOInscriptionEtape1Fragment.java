/*
 * First step of account sign-up: it collects a login, email, password and birth date, checks them
 * locally when "Suivant" is tapped, then runs CheckRegister to ask DOCompteWebServices whether the
 * login or email is already taken. With no conflict reported, it fills a DOUserRegister and pushes
 * DOInscriptionEtape2Fragment through the host activity. Errors appear in a banner that slides in
 * and hides itself after five seconds. The nested DatePickerFragment writes dateNaissance and its
 * text view, which the validation and CheckRegister read. onAttach must set activity before
 * onActivityCreated calls initViews, because every listener and the banner methods use the fields
 * initViews assigns.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fluxmodels.DOUserRegister;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DOInscriptionEtape1Fragment extends Fragment
{
    /**
     * Host activity, cast in onAttach; it supplies back(), pushFragment(), mainLoadingLayout, and
     * the Context used for fonts, dp values, preferences and dialogs.
     */
    private DOMainActivity activity;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;
    private EditText loginEditText;
    private EditText passwordEditText;
    private EditText emailEditText;
    private ImageView showHideImageView;
    private TextView dateNaissanceTextView;
    private CheckBox conditionsCheckbox;
    /**
     * Stays null until a date is picked; the "Suivant" check refuses to continue while it is null,
     * and only DatePickerFragment.onDateSet assigns it.
     */
    private Date dateNaissance;

    /**
     * True while the password is shown in clear; initViews resets it to false, and each tap on
     * showHideImageView flips it.
     */
    private boolean showHide;

    public DOInscriptionEtape1Fragment()
    {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than DOMainActivity.
        this.activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_inscription_etape1, null);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews runs here because getView() is only non-null once onCreateView has returned
        // the inflated layout.
        initViews();
    }

    /*
     * Methode qui initialise l'affichage de la vue
     */
    private void initViews()
    {
        // On gere le clic sur le retour
        LinearLayout backLinearLayout = (LinearLayout) getView().findViewById(R.id.backLayout);
        backLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        // On affecte les fonts
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView donneesPersoTextView = (TextView) getView().findViewById(R.id.donneesPersoTextView);
        donneesPersoTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView pseudoTextView = (TextView) getView().findViewById(R.id.pseudoTextView);
        pseudoTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView emailTextView = (TextView) getView().findViewById(R.id.emailTextView);
        emailTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView motDePasseTextView = (TextView) getView().findViewById(R.id.motDePasseTextView);
        motDePasseTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView dateNaissTextView = (TextView) getView().findViewById(R.id.dateNaissTextView);
        dateNaissTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        this.errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        this.errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posting defers the change until generalLayout has been laid out. The banner gets a
        // height of 58 dp and a top margin of -59 dp, which places it above the visible top edge
        // so that showErrorView can slide it down.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 58));
                layoutParam.setMargins(0,-DOUtils.getValueInDP(activity,59),0,0);
                errorLinearLayout.setLayoutParams(layoutParam);
            }
        });

        // On gere les champs editables
        this.loginEditText = (EditText) getView().findViewById(R.id.loginEditText);
        this.loginEditText.setTypeface(DOFonts.getBarlowRegular(activity));

        this.passwordEditText = (EditText) getView().findViewById(R.id.passwordEditText);
        this.passwordEditText.setTypeface(DOFonts.getBarlowRegular(activity));

        this.emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
        this.emailEditText.setTypeface(DOFonts.getBarlowRegular(activity));

        this.showHideImageView = (ImageView) getView().findViewById(R.id.showHideImageView);
        this.showHide = false;
        this.showHideImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap swaps both the transformation method and the icon, so the icon always
                // matches the current state of the password field.
                if(showHide)
                {
                    showHide = false;
                    // PasswordTransformationMethod masks the characters;
                    // HideReturnsTransformationMethod, set in the other branch, shows them as
                    // typed.
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showHideImageView.setImageResource(R.drawable.password_hide);
                }
                else
                {
                    showHide = true;
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showHideImageView.setImageResource(R.drawable.password_show);
                }
            }
        });

        this.dateNaissanceTextView = (TextView) getView().findViewById(R.id.dateNaissanceTextView);
        this.dateNaissanceTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        this.dateNaissanceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog. currentFragment is set before show() so that
                // onDateSet can write the date back to this fragment.
                DOInscriptionEtape1Fragment.DatePickerFragment datePicker = new DOInscriptionEtape1Fragment.DatePickerFragment();
                datePicker.currentFragment = DOInscriptionEtape1Fragment.this;
                // Showing through the child fragment manager makes this fragment the dialog's
                // parent, which lets onCreateDialog recover it with getParentFragment() after the
                // dialog is recreated.
                datePicker.show(getChildFragmentManager(), "datePickerEvenement");
            }
        });

        this.conditionsCheckbox = (CheckBox) getView().findViewById(R.id.conditionsCheckbox);
        this.conditionsCheckbox.setHighlightColor(Color.WHITE);

        TextView conditionsTextView = (TextView) getView().findViewById(R.id.conditionsTextView);
        conditionsTextView.setTypeface(DOFonts.getBarlowBold(activity));

        // On gere l'affichage et le clic sur la Consulter les conditions generales d'utilisation
        String htmlLabel = "<u>" + getString(R.string.Consulter_les_conditions_generales_d_utilisation) + "</u>";
        TextView consulterTextView = (TextView) getView().findViewById(R.id.consulterTextView);
        consulterTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        consulterTextView.setText(Html.fromHtml(htmlLabel));
        consulterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboardAction();

                DOAppPreferences prefs = new DOAppPreferences(activity);
                // The stored language preference picks which PDF document is opened.
                String language = prefs.language();

                String newPDF="https://mooring.example/cgv/service/cgv-service-"+language+".pdf";
                // Pairing the PDF MIME type with the address lets the chooser list apps that
                // declare they can view PDFs.
                Intent viewDPIntent=new Intent(Intent.ACTION_VIEW);
                viewDPIntent.setDataAndType(Uri.parse(newPDF),"application/pdf");
                Intent j= Intent.createChooser(viewDPIntent, "");
                // FLAG_ACTIVITY_NEW_TASK starts the chooser in a separate task from this activity.
                j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(j);
            }
        });

        // On gere le clic sur le bouton "Suivant"
        TextView suivantTextView = (TextView) getView().findViewById(R.id.suivantTextView);
        suivantTextView.setTypeface(DOFonts.getBarlowBold(activity));
        suivantTextView.setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View v)
            {
                closeKeyboardAction();

                // On verifie si l'appareil est connecte a Internet
                if(DOUtils.isOnline(activity))
                {
                    // On verifie si le login est bien rempli
                    if (loginEditText.getText().toString().length() < 3) {
                        errorTextView.setText(getString(R.string.login_error_size));
                        showErrorView();
                        return;
                    }

                    if (loginEditText.getText().toString().length() > 12) {
                        errorTextView.setText(getString(R.string.login_error_size2));
                        showErrorView();
                        return;
                    }

                    // On verifie que l'email rempli est valide
                    if (emailEditText.getText().toString().length() != 0 && !android.util.Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches())
                    {
                        errorTextView.setText(getString(R.string.empty_email));
                        showErrorView();
                        return;
                    }

                    // On verifie si l'email est bien rempli
                    if(emailEditText.getText().toString().length() == 0)
                    {
                        errorTextView.setText(getString(R.string.empty_email));
                        showErrorView();
                        return;
                    }


                    // On verifie si le mot de passe est bien rempli
                    if (passwordEditText.getText().toString().length() < 8) {
                        errorTextView.setText(getString(R.string.password_error_size));
                        showErrorView();
                        return;
                    }

                    if (passwordEditText.getText().toString().length() > 99) {
                        errorTextView.setText(getString(R.string.password_error_size2));
                        showErrorView();
                        return;
                    }

                    // On verifie si la date de naissance est bien rempli
                    if (dateNaissance == null) {
                        errorTextView.setText(getString(R.string.Merci_de_renseigner_votre_date_de_naissance));
                        showErrorView();
                        return;
                    }

                    // On verifie si les conditions generales on ete acceptees
                    if (!conditionsCheckbox.isChecked()) {
                        errorTextView.setText(getString(R.string.checked_conditions));
                        showErrorView();
                        return;
                    }

                    // On va tester l'utilisation du login et de l'email rempli
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                    // Login and email are read from the views here, on the UI thread, and stored
                    // in the task so the background step works from plain strings.
                    CheckRegister checkRegister = new CheckRegister();
                    checkRegister.email = emailEditText.getText().toString();
                    checkRegister.login = loginEditText.getText().toString();
                    checkRegister.startTask();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getString(R.string.Vous_devez_etre_connecte_a_Internet_pour_vous_inscrire));
                    // The button has an empty handler; tapping it just closes the dialog.
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Colors every non-overlapping occurrence of texttomatch by resuming the search after each
     * match. For example, "aa" in "aaaa" gets spans on [0,2) and [2,4). The spanned copy then
     * replaces the view's text.
     */
    private void fontcolor(String texttomatch, int color, TextView textview) {
        Spannable str = new SpannableString(textview.getText());

        int indexStart = TextUtils.indexOf(str, texttomatch);

        while (indexStart >= 0) {
            str.setSpan(new ForegroundColorSpan(color), indexStart, indexStart + texttomatch.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            indexStart = TextUtils.indexOf(str, texttomatch, indexStart + texttomatch.length());
        }

        textview.setText(str);
    }

    private void closeKeyboardAction()
    {
        // The keyboard is dismissed through each field's window token, so the call works whichever
        // of the three fields has focus.
        final InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(loginEditText.getWindowToken(), 0); // hide
        inputManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0); // hide
        inputManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0); // hide
    }

    public void showErrorView()
    {
        // Returning early while the banner is visible means a new error only replaces the text;
        // the banner still closes on the timer started when it first appeared.
        if(this.errorLinearLayout.getVisibility() == View.VISIBLE)
        {
            return;
        }

        this.errorLinearLayout.setVisibility(View.VISIBLE);

        // With a single value, ObjectAnimator animates from the view's current translationY to 58
        // dp, over 300 ms.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", DOUtils.getValueInDP(activity,58));
        animation.setDuration(300);
        animation.start();

        // The handler is created on the calling thread; both callers run on the UI thread, so
        // closeErrorView runs there five seconds later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView()
    {
        // Returning early when the banner is already GONE keeps a late timer or a second call from
        // animating a hidden banner.
        if(this.errorLinearLayout.getVisibility() == View.GONE)
        {
            return;
        }

        // Slides the banner up to -58 dp. The visibility change to GONE waits for onAnimationEnd,
        // so the banner stays visible while it moves.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", - DOUtils.getValueInDP(activity,58));
        animation.setDuration(300);
        animation.start();
        // The listener is added after start(), but the animation only advances on later frames, so
        // onAnimationEnd still fires.
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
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

    /*
     * Class qui permet d'afficher une fenetre pour selectionner la date
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        /**
         * Set in onCreateDialog; setMinimumDate and setMaximumDate use it, so they only work after
         * the dialog has been created.
         */
        private DatePickerDialog datepic;

        /**
         * Fragment whose dateNaissance and dateNaissanceTextView are read and written by this
         * dialog; it must be non-null by the time onCreateDialog's null fallback has run.
         */
        public DOInscriptionEtape1Fragment currentFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the already chosen date, or else the current date, as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // currentFragment is set by the caller just before show(), or taken from the parent
            // fragment when the dialog is recreated. This reads its birth date
            // and, in onDateSet, writes its date and text view.
            if (this.currentFragment == null)
            {
                this.currentFragment = (DOInscriptionEtape1Fragment) getParentFragment();
            }
            // Reopening the picker starts on the date chosen earlier instead of today.
            if (this.currentFragment.dateNaissance != null)
            {
                c.setTime(this.currentFragment.dateNaissance);
            }

            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based (0 is January), which matches what DatePickerDialog
            // expects.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            datepic = new DatePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), this, year, month, day);
            // The upper limit is the current moment, so a future birth date cannot be picked.
            datepic.getDatePicker().setMaxDate(new Date().getTime());
            return datepic;
        }

        // updates the date in the birth date textview.
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // month arrives zero-based from the picker and is passed unchanged to DOUtils.getDate.
            Date newDate = DOUtils.getDate(year,month,day);

            // The pattern shows day, month and four-digit year: 5 March 2001 is displayed as
            // "05/03/2001".
            SimpleDateFormat simple = new SimpleDateFormat("dd/MM/yyyy");
            this.currentFragment.dateNaissance = newDate;
            this.currentFragment.dateNaissanceTextView.setText(simple.format(newDate));
        }

        public void setMinimumDate(Calendar minimumDate) {
            this.datepic.getDatePicker().setMinDate(minimumDate.getTimeInMillis());
        }

        public void setMaximumDate(Calendar maximumDate) {
            this.datepic.getDatePicker().setMaxDate(maximumDate.getTimeInMillis());
        }
    }

    /**
     * Classe qui va faire la tache asynchrone
     */
    public class CheckRegister extends DOAsyncTask
    {
        public String login;
        public String email;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... args)
        {
            // The web service call runs in the background step; only its result is kept here for
            // onPostExecute.
            this.resultFlux = DOCompteWebServices.checkRegister(this.login, this.email, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            // The overlay is hidden before any branch, so it disappears whatever the outcome.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(this.resultFlux != null && this.resultFlux.getResultDict() != null)
            {
                try
                {
                    // getJSONObject throws JSONException when "errors" is missing or is not an
                    // object. The empty catch then lets control fall through to building the
                    // registration, exactly as when no conflict is reported.
                    JSONObject jsonErrors = this.resultFlux.getResultDict().getJSONObject("errors");

                    boolean isLogin = false;
                    boolean isEmail = false;

                    if(jsonErrors != null)
                    {
                        isLogin = jsonErrors.has("login");
                        isEmail = jsonErrors.has("email");
                    }

                    // Login conflicts are checked before email conflicts; when both are reported,
                    // only the login message is shown.
                    if(isLogin)
                    {
                        errorTextView.setText(activity.getString(R.string.Le_login_est_deja_utilise));
                        showErrorView();
                        return;
                    }

                    if(isEmail)
                    {
                        errorTextView.setText(activity.getString(R.string.L_email_est_deja_utilise));
                        showErrorView();
                        return;
                    }
                }
                catch (JSONException e)
                {
                }

                    // On cree l'object DOUserRegister
                    DOUserRegister userRegister = new DOUserRegister();
                    // Password, email and login are re-read from the views, while the birth date
                    // comes from dateNaissance; the name, boat, port and company fields start as
                    // empty strings.
                    userRegister.setLogin(loginEditText.getText().toString());
                    userRegister.setPassword(passwordEditText.getText().toString());
                    userRegister.setEmail(emailEditText.getText().toString());
                    userRegister.setNom("");
                    userRegister.setDateNaissance(dateNaissance);
                    userRegister.setNomBateau("");
                    userRegister.setLongueurBateau("");
                    userRegister.setNomPort("");
                    userRegister.setCodeCompany("");

                    // On affiche la vue suivante
                    DOInscriptionEtape2Fragment inscriptionEtape2Fragment = new DOInscriptionEtape2Fragment();
                    // The registration object is handed over through a public field before the
                    // next step is pushed with the flag set to true.
                    inscriptionEtape2Fragment.userRegister = userRegister;
                    activity.pushFragment(inscriptionEtape2Fragment, true);
            }
            else if(this.resultFlux != null && !this.resultFlux.isSuccess())
            {
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            }
        }
    }
}
