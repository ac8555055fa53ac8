/*
 * Runs the fourth registration screen, where the user picks a subscription, enters a company code
 * or continues. onActivityCreated calls initViews once the view exists; initViews sets the fonts
 * and wires each control. The two subscription buttons hand this fragment to the host activity and
 * call its purchase methods. The code link opens a dialog that starts a CodeCompagnie task, and
 * Continue opens an acceptance dialog that ends in activity.connexionOk(). CodeCompagnie sends the
 * code through DOCompteWebServices and, back on the UI thread, either stores the company expiry
 * and premium values in DOAppPreferences or fills errorTextView. showErrorView and closeErrorView
 * slide that shared error banner in and out.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class DOInscriptionEtape4Fragment extends Fragment
{
    /**
     * Host activity, set in onAttach; every handler and the task go through it, so the fragment
     * must be attached to a DOMainActivity before initViews runs.
     */
    private DOMainActivity activity;
    public DOUserRegister userRegister;
    private LinearLayout bottomButtonsLayout;
    /**
     * Banner text and its container, both found in initViews; onPostExecute and the code dialog
     * write errorTextView and then call showErrorView.
     */
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        this.activity = (DOMainActivity) context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null root, so the XML root's layout_ attributes are not turned into
        // parameters here; the fragment manager adds the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_inscription_etape4,null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews calls getView(), which is non-null only after onCreateView has returned the
        // inflated layout.
        initViews();
    }

    /**
     * Sends one company code. codeCompagnie must be set before startTask, because doInBackground
     * reads it and writes resultFlux, which onPostExecute reads afterwards; the dialog makes a new
     * instance for each submission.
     */
    public class CodeCompagnie extends DOAsyncTask
    {
        public String codeCompagnie ;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // executed in background in a thread

            DOAppPreferences preferences = new DOAppPreferences(activity);

            // If the call gives null, resultFlux stays null and onPostExecute only hides the
            // loading layout.
            resultFlux = DOCompteWebServices.saveCodeCompagnie(codeCompagnie, activity);

            return null;
        } // execute the WS call

        protected void onPostExecute(Void params) {
            // executed on UI thread
            activity.mainLoadingLayout.setVisibility(View.GONE);
            DOAppPreferences preferences = new DOAppPreferences(activity);
            // A null resultFlux matches neither branch, so no message is shown in that case.
            if (resultFlux != null && resultFlux.isSuccess()) {
                try {
                    // Each JSON field is read in its own try, so a missing codeExpiration does not
                    // stop the security value from being stored.
                    preferences.setCompany(resultFlux.getResultDict().getJSONObject("data").getString("codeExpiration"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Stores true only when the server sends 1; any other integer stores false.
                    preferences.setSecurity(resultFlux.getResultDict().getJSONObject("data").getInt("security") == 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The popup below sits inside this test, so it appears whenever a company value is
                // present, even when that value is then cleared as expired.
                if (preferences.getCompany() != null && preferences.getCompany().length() > 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date dateExpiration = null;
                    try {
                        // Expects yyyy-MM-dd; text that fails to parse leaves dateExpiration null,
                        // which the next test handles like an expired code.
                        dateExpiration = dateFormat.parse(preferences.getCompany());

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Example: a date after now hides the purchases layout, clears the two stored
                    // purchase values and sets is_premium to "ok". Today's own date parses to its
                    // midnight, which is already past, so it takes the else branch.
                    if (dateExpiration != null && dateExpiration.after(new Date())) {
                        if (DOMainActivity.ISDEBUG)
                            System.out.println("LOGCLEM set company not ended");
                        activity.findViewById(R.id.mesAchatsLayout).setVisibility(View.GONE);
                        preferences.saveVariable("in_app_token", null);
                        preferences.saveVariable("pm_date_transac", null);
                        preferences.saveVariable("is_premium", "ok");

                    } else {
                        if (DOMainActivity.ISDEBUG)
                            System.out.println("LOGCLEM set company to null");
                        // An expired or unreadable date removes the stored company value.
                        preferences.setCompany(null);
                    }
                    try {
                        // Shown with an empty title and the message and image from the data
                        // object; if either field is missing, the popup is skipped.
                        activity.showPopup("", resultFlux.getResultDict().getJSONObject("data").getString("message"), resultFlux.getResultDict().getJSONObject("data").getString("image"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else if (resultFlux != null && !resultFlux.isSuccess())
            {
                // The E005 messages need both codeErreur and champ. When both are set but match
                // neither case, control falls through to the generic message.
                if(resultFlux.getCodeErreur()!=null && resultFlux.getChamp()!=null)
                {
                    if(resultFlux.getCodeErreur().equals("E005")&& resultFlux.getChamp().equals("login"))
                    {
                        errorTextView.setText(activity.getString(R.string.E005_login));
                        showErrorView();
                        return;
                    }
                    else if(resultFlux.getCodeErreur().equals("E005")&&resultFlux.getChamp().equals("email"))
                    {
                        errorTextView.setText(activity.getString(R.string.E005_email));
                        showErrorView();
                        return;
                    }
                }
                else if(resultFlux.getCodeErreur()!=null&&resultFlux.getCodeErreur().equals("E007"))
                {
                    errorTextView.setText(activity.getString(R.string.E007_company));
                    showErrorView();
                    return;
                }
                // Fallback for every other failure, including a null codeErreur.
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();

            }
        }
    }

    private void initViews()
    {
        errorTextView=(TextView)getView().findViewById(R.id.errorTextView);
        errorLinearLayout=(LinearLayout)getView().findViewById(R.id.errorLinearLayout);

        ((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(DOFonts.getBarlowBold(activity));
        RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so the parameters are applied after generalLayout has been laid out.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                // hide the error banner above the top edge
                RelativeLayout.LayoutParams errorHeaderParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity,58 ));
                // A height of 58dp with a -59dp top margin puts the banner just above
                // generalLayout's top edge; showErrorView's +58dp translation then brings its top
                // edge to -1dp.
                errorHeaderParam.setMargins(0,  -DOUtils.getValueInDP(activity,59), 0, 0);
                errorLinearLayout.setLayoutParams(errorHeaderParam);
            }
        });
        ((TextView) getView().findViewById(R.id.aboTitle1TextView)).setTypeface(DOFonts.getBarlowBold(activity));
        ((TextView) getView().findViewById(R.id.aboTitle2TextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView) getView().findViewById(R.id.carteBathyTextView)).setTypeface(DOFonts.getBarlowBold(activity));
        ((TextView) getView().findViewById(R.id.carteBathy2TextView)).setTypeface(DOFonts.getBarlowBold(activity));
        ((TextView) getView().findViewById(R.id.carteBathy3TextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView) getView().findViewById(R.id.shomTextView)).setTypeface(DOFonts.getBarlowBold(activity));
        ((TextView) getView().findViewById(R.id.shom2TextView)).setTypeface(DOFonts.getBarlowBold(activity));
        ((TextView) getView().findViewById(R.id.shom3TextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView) getView().findViewById(R.id.choixOffreTextView)).setTypeface(DOFonts.getBarlowRegular(activity));

        ((TextView)getView().findViewById(R.id.conditionsTextView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both links open DOAProposFragment with back set to true; this one also sets cgv,
                // so it opens on the PDF.
                DOAProposFragment fragment = new DOAProposFragment();
                fragment.back = true;
                fragment.cgv = true;
                activity.pushFragment(fragment, true);
            }
        });
        ((TextView)getView().findViewById(R.id.politqueTextView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DOAProposFragment fragment = new DOAProposFragment();
                fragment.back = true;
                activity.pushFragment(fragment, true);
            }
        });

        TextView btn1=(TextView)getView().findViewById(R.id.abonnementMoisTextView);
        btn1.setTypeface(DOFonts.getBarlowRegular(activity));
        btn1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stores this fragment on the activity before the purchase starts, so the activity
                // holds the screen that began it.
                activity.inscriptionEtape4Fragment =DOInscriptionEtape4Fragment.this;
                activity.buyMensuel();
            }
        });

        TextView btn2=(TextView)getView().findViewById(R.id.abonnementAnneeTextView );
        btn2.setTypeface(DOFonts.getBarlowRegular(activity));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hand-off as the other subscription button, then activity.buy().
                activity.inscriptionEtape4Fragment =DOInscriptionEtape4Fragment.this;
                activity.buy();
            }
        });
        ((TextView) getView().findViewById(R.id.bottomTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.codePremiumTextView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Built in code and attached as the dialog's content by alert.setView below.
                final EditText edittext = new EditText(activity);
                edittext.setInputType(InputType.TYPE_CLASS_TEXT);

                AlertDialog alert = new AlertDialog.Builder(activity)
                        .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String codeCompagnie = edittext.getText().toString();
                                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edittext.getWindowToken(), 0);

                                // Only an empty string is refused; text made only of spaces passes
                                // and is sent as typed.
                                if (codeCompagnie.toString().length() == 0)
                                {
                                    errorTextView.setText(getString(R.string.Votre_code_compagnie_est_vide));
                                    showErrorView();
                                    return;


                                }
                                // The loading layout shown here is hidden again in
                                // CodeCompagnie.onPostExecute.
                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                DOInscriptionEtape4Fragment.CodeCompagnie task = new DOInscriptionEtape4Fragment.CodeCompagnie();
                                task.codeCompagnie =codeCompagnie;
                                task.startTask();
                            }
                        }).setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setMessage(getString(R.string.Entrez_votre_code_compagnie)).create();
                alert.setView(edittext);
                alert.show();

            }


        });
        TextView btn3=(TextView)getView().findViewById(R.id.continueTextView);
        btn3.setTypeface(DOFonts.getBarlowRegular(activity));
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                continueAction();

            }
        });
    }



    public void continueAction()
    {
        // Final so the positive-button listener can save alert_shom through it.
        final DOAppPreferences preferences = new DOAppPreferences(activity);

        // The shom_alert layout supplies the checkbox that the dialog shows.
        View checkBoxView = View.inflate(activity, R.layout.shom_alert, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            }
        });
        checkBox.setText(getString(R.string.Je_ne_souhaite_plus_voir_ce_message));


        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.shom);

        // Not cancelable, so back presses and outside taps do not dismiss it. The J_accepte button
        // stores alert_shom as "ok" when the box is ticked, then calls connexionOk.
        new AlertDialog.Builder(activity)
                .setMessage("")
       .setView(checkBoxView).setCancelable(false).setPositiveButton(getString(R.string.J_accepte), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (checkBox.isChecked()) {
                    preferences.saveVariable("alert_shom", "ok");
                }
                activity.connexionOk();
            }
        }).show();
    }
    /**
     * Slides the banner down to +58dp over 300 ms and schedules closeErrorView 5000 ms later.
     * Returning early while the banner is visible stops a second error from restarting the
     * animation or adding another timer. The new text still replaces the old one, and the first
     * timer closes it.
     */
    public void showErrorView()
    {   if(errorLinearLayout.getVisibility() == View.VISIBLE)
        return;
        errorLinearLayout.setVisibility(View.VISIBLE);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(errorLinearLayout, View.TRANSLATION_Y,DOUtils.getValueInDP(activity,58 ));
        translationY.setDuration(300);
        translationY.start();
        // new Handler() binds to the calling thread's looper; every caller here runs on the UI
        // thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                closeErrorView();
            }
        },5000);
    }

    /**
     * Animates translation from its current value to -58dp, so from the shown +58dp the banner
     * moves 116dp up. It is set GONE at the end of the animation, which lets showErrorView run
     * again.
     */
    public void closeErrorView()
    {
        if(errorLinearLayout.getVisibility()==View.GONE)
        return;
        ObjectAnimator translationY = ObjectAnimator.ofFloat(errorLinearLayout, View.TRANSLATION_Y,-DOUtils.getValueInDP(activity,58 ));
        translationY.setDuration(300);
        translationY.start();
        // Added after start() but still notified, because onAnimationEnd only fires when the 300
        // ms run finishes.
        translationY.addListener(new Animator.AnimatorListener() {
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


}
