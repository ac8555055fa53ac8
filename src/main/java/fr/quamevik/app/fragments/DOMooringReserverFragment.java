/*
 * Handles the form for reserving a mooring buoy. initViews binds and styles the fields, fills the
 * boat name and email from preferences, and shows the optional service rows according to the
 * buoy's flags. The validate button runs validerAction, which checks the fields in a fixed order
 * and shows the first failure in a sliding banner. When every check passes, it fills a
 * ValiderAction task that sends the order with the chosen slots. On success the order id and
 * status are stored on the buoy and, after the server message is dismissed, a recap fragment is
 * pushed. Callers must set bouee and creneauSelected before the view is built, because initViews
 * reads bouee and the task reads creneauSelected.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.hbb20.CountryCodePicker;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONException;

public class DOMooringReserverFragment extends Fragment {
    /**
     * Set in onAttach; the cast means the host must be a DOMainActivity, otherwise attaching
     * throws ClassCastException.
     */
    private DOMainActivity activity;

    private EditText nomBateauEditText, prenomEditText, nomEditText, mailEditText, telEditText, adresseEditText, codePostalEditText, villeEditText, paysEditText;
    private CheckBox cgvAccepteCheckbox, collecteDechetsCheckbox, aideAmarrageCheckbox;
    private TextView errorFormTextView;
    private LinearLayout errorFormLinearLayout;
    private CountryCodePicker countryCodePicker;
    /**
     * showErrorView and closeErrorView share this handler and runnable; using one runnable
     * instance lets removeCallbacks cancel a pending auto-close before a new one is posted.
     */
    private final Handler autoCloseHandler = new Handler();
    private final Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closeErrorView();
        }
    };

    /**
     * Slots sent unchanged to makerOrder; the caller must assign them before the form is
     * validated.
     */
    public ArrayList<String> creneauSelected;
    /**
     * Drives which service rows are visible and receives the order id and status returned by the
     * server; passed on to the recap screen.
     */
    public DOBouee bouee;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mooring_reserver, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because getView() is only non-null once onCreateView has returned the inflated
        // layout.
        initViews();
    }

    private void initViews() {
        ImageView dateImageView = getView().findViewById(R.id.backImageView);
        dateImageView.setColorFilter(Color.rgb(65, 88,186));
        dateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back arrow delegates navigation to the host activity's back(true).
                activity.back(true);
            }
        });

        DOAppPreferences appPreferences = new DOAppPreferences(activity);

        ((TextView) getView().findViewById(R.id.nomBateauTextView)).setTypeface(DOFonts.getBarlowBold(getActivity()));
        nomBateauEditText = getView().findViewById(R.id.nomBateauEditText);
        nomBateauEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        // Prefill only when a value is stored; with null the field keeps the layout's default
        // text.
        if (appPreferences.getNomBateau() != null) {
            nomBateauEditText.setText(appPreferences.getNomBateau());
        }

        ((TextView) getView().findViewById(R.id.coordonnesFactTextView)).setTypeface(DOFonts.getBarlowBold(getActivity()));

        ((TextView) getView().findViewById(R.id.prenomTextView)).setTypeface(DOFonts.getBarlowRegular(getActivity()));
        prenomEditText = getView().findViewById(R.id.prenomEditText);
        prenomEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));

        ((TextView) getView().findViewById(R.id.nomTextView)).setTypeface(DOFonts.getBarlowRegular(getActivity()));
        nomEditText = getView().findViewById(R.id.nomEditText);
        nomEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));

        ((TextView) getView().findViewById(R.id.mailTextView)).setTypeface(DOFonts.getBarlowRegular(getActivity()));
        mailEditText = getView().findViewById(R.id.mailEditText);
        mailEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        if (appPreferences.getEmail() != null) {
            mailEditText.setText(appPreferences.getEmail());
        }

        ((TextView) getView().findViewById(R.id.telTextView)).setTypeface(DOFonts.getBarlowRegular(getActivity()));
        telEditText = getView().findViewById(R.id.telEditText);
        telEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));

        countryCodePicker = getView().findViewById(R.id.countryCodePicker);
        // Defaults the dial code to France; validerAction later puts the picker's selected code
        // with a plus in front of the typed number.
        countryCodePicker.setCountryForNameCode("fr");
        countryCodePicker.getTextView_selectedCountry().setTextSize(14.0f);
        countryCodePicker.getTextView_selectedCountry().setTextColor(getResources().getColor(R.color.colorAccent));
        countryCodePicker.getTextView_selectedCountry().setTypeface(DOFonts.getBarlowRegular(getActivity()));

        ((TextView) getView().findViewById(R.id.adresseTextView)).setTypeface(DOFonts.getBarlowRegular(getActivity()));
        adresseEditText = getView().findViewById(R.id.adresseEditText);
        adresseEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));

        ((TextView) getView().findViewById(R.id.codePostalTextView)).setTypeface(DOFonts.getBarlowRegular(getActivity()));
        codePostalEditText = getView().findViewById(R.id.codePostalEditText);
        codePostalEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));

        ((TextView) getView().findViewById(R.id.villeETextView)).setTypeface(DOFonts.getBarlowRegular(getActivity()));
        villeEditText = getView().findViewById(R.id.villeEditText);
        villeEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));

        ((TextView) getView().findViewById(R.id.paysTextView)).setTypeface(DOFonts.getBarlowRegular(getActivity()));
        paysEditText = getView().findViewById(R.id.paysEditText);
        paysEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));

        cgvAccepteCheckbox = getView().findViewById(R.id.cgvAccepteCheckbox);
        ((TextView) getView().findViewById(R.id.cgvAccepteTextView)).setTypeface(DOFonts.getBarlowBold(getActivity()));

        collecteDechetsCheckbox = getView().findViewById(R.id.collecteDechetsCheckbox);
        ((TextView) getView().findViewById(R.id.collecteDechetsTextView)).setTypeface(DOFonts.getBarlowBold(getActivity()));

        aideAmarrageCheckbox = getView().findViewById(R.id.aideAmarrageCheckbox);
        ((TextView) getView().findViewById(R.id.aideAmarrageTextView)).setTypeface(DOFonts.getBarlowBold(getActivity()));

        LinearLayout aideAmarrageLayout = getView().findViewById(R.id.aideAmarrageLayout);
        LinearLayout collecteDechetsLayout = getView().findViewById(R.id.collecteDechetsLayout);

        // Each optional service row appears only when the buoy offers that service, so the user
        // can tick only offered services.
        if (bouee.isMooringAssistance()) {
            aideAmarrageLayout.setVisibility(View.VISIBLE);
        } else {
            aideAmarrageLayout.setVisibility(View.GONE);
        }
        if (bouee.isWasteCollection()) {
            collecteDechetsLayout.setVisibility(View.VISIBLE);
        } else {
            collecteDechetsLayout.setVisibility(View.GONE);
        }

        TextView cgvTextView = getView().findViewById(R.id.cgvTextView);
        cgvTextView.setTypeface(DOFonts.getBarlowBold(getActivity()));
        cgvTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cgvAction();
            }
        });

        TextView validerTextView = getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(DOFonts.getBarlowBold(getActivity()));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validerAction();
            }
        });

        errorFormTextView = getView().findViewById(R.id.errorFormTextView);
        errorFormLinearLayout = getView().findViewById(R.id.errorFormLinearLayout);

        RelativeLayout layout = getView().findViewById(R.id.generalFormLayout);
        // Posted so it runs after the first layout pass. It sizes the banner to 58 units and gives
        // it a top margin of -59, which puts it just above the form. showErrorView then slides it
        // down by 58, leaving its top edge one unit above the form's top.
        layout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 58));
                params.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                errorFormLinearLayout.setLayoutParams(params);
            }
        });

        ImageView closeErrorFormImageView = getView().findViewById(R.id.closeErrorFormImageView);
        closeErrorFormImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual close; it also cancels the pending five-second auto-close.
                closeErrorView();
            }
        });
    }

    /**
     * Hides the soft keyboard through each field's window token, so the error banner or loading
     * layout that follows appears with the keyboard closed.
     */
    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nomBateauEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(prenomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(telEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(adresseEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(codePostalEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(paysEditText.getWindowToken(), 0);
    }

    public void showErrorView() {
        // If the banner is already showing, this returns before restarting the timer. A second
        // error only changes the text, and the banner still closes at the first error's
        // five-second deadline.
        if (errorFormLinearLayout.getVisibility() == View.VISIBLE) return;

        errorFormLinearLayout.setVisibility(View.VISIBLE);

        // With a single target value, the animator runs from the current translationY to 58,
        // whether that is 0 on the first show or -58 after a previous close.
        ObjectAnimator progressAnim = ObjectAnimator.ofFloat(errorFormLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
        progressAnim.setDuration(300);
        progressAnim.start();

        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        // Schedules the automatic close 5000 ms after the banner appears.
        autoCloseHandler.postDelayed(autoCloseRunnable, 5000);
    }

    public void closeErrorView() {
        // Removes the pending auto-close first, so a manual close is not followed by a second
        // animation later. It then returns if the banner is already hidden.
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        if (errorFormLinearLayout.getVisibility() == View.GONE) return;

        // Slides the banner to -58, above its resting offset. The next showErrorView animates from
        // there back down to +58.
        ObjectAnimator progressAnim = ObjectAnimator.ofFloat(errorFormLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
        progressAnim.setDuration(300);
        progressAnim.start();

        // The listener is added after start(), but the end callback still fires because the
        // animation finishes on a later frame. Only the end event is used, to mark the banner GONE
        // once it is out of view.
        progressAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorFormLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void cgvAction() {
        DOAppPreferences appPreferences = new DOAppPreferences(activity);

        Intent target = new Intent(Intent.ACTION_VIEW);
        // The PDF file name includes the language code from preferences, so each language opens
        // its own terms document.
        target.setDataAndType(Uri.parse("https://terms.example/cgv/mooring/cgv-mooring-" + appPreferences.language() + ".pdf"), "application/pdf");
        // Wrapping in a chooser lets the user pick a PDF viewer. FLAG_ACTIVITY_NEW_TASK is set on
        // the chooser intent itself.
        Intent intent = Intent.createChooser(target, "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
    }

    private void validerAction() {
        // Checks run top to bottom, and only the first failure is shown. For example, an empty
        // first name and an invalid email show only the first-name message.
        closeKeyboardAction();

        if (nomBateauEditText.getText().length() == 0) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_1));
            showErrorView();
            return;
        }

        if (prenomEditText.getText().length() == 0) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_2));
            showErrorView();
            return;
        }

        if (nomEditText.getText().length() == 0) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_3));
            showErrorView();
            return;
        }

        // An empty email is caught here with its own message. The next check only reports a
        // malformed address such as "abc@" under the generic email message.
        if (mailEditText.getText().length() == 0) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_4));
            showErrorView();
            return;
        }

        if (mailEditText.getText().toString().length() == 0 || (!Patterns.EMAIL_ADDRESS.matcher(mailEditText.getText()).matches())) {
            errorFormTextView.setText(getString(R.string.empty_email));
            showErrorView();
            return;
        }

        if (telEditText.getText().length() == 0) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_5));
            showErrorView();
            return;
        }

        if (adresseEditText.getText().length() == 0) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_6));
            showErrorView();
            return;
        }

        if (codePostalEditText.getText().length() == 0) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_7));
            showErrorView();
            return;
        }

        // The postal code may be at most 10 characters; an 11-character entry stops here.
        if (codePostalEditText.getText().length() > 10) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_10));
            showErrorView();
            return;
        }

        if (villeEditText.getText().length() == 0) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_8));
            showErrorView();
            return;
        }

        if (paysEditText.getText().length() == 0) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_9));
            showErrorView();
            return;
        }

        // Accepting the terms is required; the two service checkboxes are optional and only
        // forwarded.
        if (!cgvAccepteCheckbox.isChecked()) {
            errorFormTextView.setText(getString(R.string.error_reservation_mooring_11));
            showErrorView();
            return;
        }

        // Shown before the task starts and hidden again at the start of onPostExecute, whatever
        // the result.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        // Safe because the phone field was checked as non-empty above. One leading zero is removed
        // from the field itself. For example, "0612345678" becomes "612345678", and with France
        // selected the number sent is "+33612345678". Only a single zero is removed.
        if (telEditText.getText().toString().substring(0, 1).equals("0")) {
            telEditText.setText(telEditText.getText().toString().substring(1, telEditText.getText().toString().length()));
        }

        boolean mooringAssistanceService = aideAmarrageCheckbox.isChecked();
        boolean wasteCollectionService = collecteDechetsCheckbox.isChecked();

        // Every value is copied from the views here on the UI thread, so the background work reads
        // plain strings and booleans rather than widgets.
        ValiderAction validerAction = new ValiderAction();
        validerAction.prenom = prenomEditText.getText().toString();
        validerAction.nom = nomEditText.getText().toString();
        validerAction.email = mailEditText.getText().toString();
        validerAction.tel = countryCodePicker.getSelectedCountryCodeWithPlus() + telEditText.getText().toString();
        validerAction.adresse = adresseEditText.getText().toString();
        validerAction.codePostal = codePostalEditText.getText().toString();
        validerAction.ville = villeEditText.getText().toString();
        validerAction.pays = paysEditText.getText().toString();
        validerAction.nomBateau = nomBateauEditText.getText().toString();
        validerAction.mooringAssistance = mooringAssistanceService;
        validerAction.wasteCollection = wasteCollectionService;
        validerAction.startTask();
    }

    /**
     * Carries one order submission. validerAction fills the public fields before startTask.
     * doInBackground makes the web call and stores resultFlux, and onPostExecute reads it to
     * update the buoy and the UI.
     */
    public class ValiderAction extends DOAsyncTask {
        public String prenom, nom, email, tel, adresse, codePostal, ville, pays, nomBateau;
        public boolean mooringAssistance;
        public boolean wasteCollection;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            new DOAppPreferences(activity);

            // Sends the contact details, boat name, the fragment's selected slots and both service
            // flags. The result can be null, which onPostExecute treats as "no response" and shows
            // nothing.
            resultFlux = DOCompteWebServices.makerOrder(activity, prenom, nom, email, tel, adresse, codePostal, ville, pays, nomBateau, creneauSelected, wasteCollection, mooringAssistance);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Each value is read in its own try. A missing order id therefore does not stop the
            // status from being stored or the message from being shown. If "message" is absent, no
            // dialog appears and no navigation happens.
            if (resultFlux != null && resultFlux.isSuccess()) {
                try {
                    bouee.setOrderId(resultFlux.getResultDict().getJSONObject("order").getInt("id"));
                } catch (JSONException e) {
                }

                try {
                    bouee.setStatusOrder(resultFlux.getResultDict().getJSONObject("order").getInt("status"));
                } catch (JSONException e) {
                }

                try {
                    new AlertDialog.Builder(activity)
                            .setMessage(resultFlux.getResultDict().getString("message"))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The recap screen gets the same buoy object, now carrying the
                                    // order id and status set just above.
                                    DOMooringRecapReservationFragment mooringRecapReservationFragment = new DOMooringRecapReservationFragment();
                                    mooringRecapReservationFragment.bouee = bouee;
                                    activity.pushFragment(mooringRecapReservationFragment, true);
                                }
                            }).show();
                } catch (JSONException e) {
                }
            } else if (resultFlux != null && !resultFlux.isSuccess()) {
                try {
                    new AlertDialog.Builder(activity)
                            .setMessage(resultFlux.getResultDict().getString("message"))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                } catch (JSONException e) {
                }
            }
        }
    }
}
