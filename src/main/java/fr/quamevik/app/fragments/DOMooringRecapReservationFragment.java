/*
 * Shows the recap of a mooring buoy reservation and starts its payment. When the host activity is
 * created, initViews fills the screen from the public bouee field and the stored boat size, adds
 * up the HT and TTC prices of the selected slots, and wires the back, validate and error-banner
 * buttons. Validate shows the loading overlay and runs InitiatePayment, which calls the web
 * service with the order id and then either opens DOMooringWebViewFragment with the TTC total in
 * cents or shows an expired-reservation dialog. PayOrder calls the pay-order service and shows the
 * server's message. showErrorView and closeErrorView slide an error banner in and out.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.models.DOCreneau;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class DOMooringRecapReservationFragment  extends Fragment{

    /**
     * Must be set by the caller before the fragment reaches onActivityCreated, because initViews
     * reads its name, coordinates, slots and order status without any null check.
     */
    public DOBouee bouee;
    private TextView errorFormTextView;
    private LinearLayout errorFormLinearLayout;

    /**
     * Set in onAttach by a cast, so hosting this fragment in any activity other than
     * DOMainActivity throws ClassCastException there.
     */
    private DOMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout_* attributes on the root of the XML layout
        // are not applied against the container.
        View view = inflater.inflate(R.layout.fragment_recap_reservation_mooring, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here because every lookup in initViews goes through getView(), which is non-null
        // only once onCreateView has returned the view.
        initViews();
    }


    private void initViews(){
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setColorFilter(Color.rgb(65, 88, 186));
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back is called twice, so tapping the arrow goes two steps back rather than one.
                activity.back(false);
                activity.back(false);
            }
        });

        TextView nomBoueTextView = getView().findViewById(R.id.nomBoueTextView);
        nomBoueTextView.setTypeface(DOFonts.getBarlowBold(activity));
        nomBoueTextView.setText(bouee.getName());

        TextView coordonnesTextView = getView().findViewById(R.id.coordonnesTextView);
        coordonnesTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        coordonnesTextView.setText(bouee.getLatitude() + " / " + bouee.getLongitude());

        TextView villeTextView = getView().findViewById(R.id.villeTextView);
        villeTextView.setTypeface(DOFonts.getBarlowBold(activity));
        villeTextView.setText(bouee.getCity());

        TextView sousTitreTextView = getView().findViewById(R.id.sousTitreTextView);
        sousTitreTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        sousTitreTextView.setText(bouee.getSousTitre());


        DOAppPreferences preferences = new DOAppPreferences(activity);

        TextView tailleBateauTextView = getView().findViewById(R.id.tailleBateauTextView);
        tailleBateauTextView.setTypeface(DOFonts.getBarlowBold(activity));
        // The boat size is not read from bouee but from the preference stored under
        // "size_mooring", appended to the label as it is.
        tailleBateauTextView.setText(getString(R.string.Taille_du_bateau_) + " " + preferences.getVariable("size_mooring"));



        TextView dateResaTextView = getView().findViewById(R.id.dateResaTextView);
        dateResaTextView.setTypeface(DOFonts.getBarlowBold(activity));
        // The first selected slot in list order gives the start and end dates shown in the "from
        // ... to" line.
        DOCreneau creneauSelected = null;
        for (DOCreneau creneau : bouee.getArrayOfCreneaux()){
            if (creneau.isSelect()){
                creneauSelected = creneau;
                break;
            }
        }
        int count = 0;
        for (DOCreneau creneau : bouee.getArrayOfCreneaux()){
            if (creneau.isSelect()){
                count++;
            }
        }
        // The slot dates must arrive in this exact pattern; if parsing fails, the matching Date
        // stays null and the exception is swallowed.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateStart = null;
        Date dateEnd = null;
        try {
            dateStart = simpleDateFormat.parse(creneauSelected.getDateStartCreneau());
        } catch (ParseException e) {
        }
        try {
            dateEnd = simpleDateFormat.parse(creneauSelected.getDateEndCreneau());
        } catch (ParseException e) {
        }
        // The quoted 'h' is a literal letter, so a time of 14:30 is shown as 14h30.
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd/MM/yyyy HH'h'mm");
        dateResaTextView.setText(String.format(getString(R.string.Du_au), simpleDateFormat1.format(dateStart), simpleDateFormat1.format(dateEnd)));

        TextView messageDateTextView = getView().findViewById(R.id.messageDateTextView);
        messageDateTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        messageDateTextView.setText(getString(R.string.Prevoyez_votre_depart));


        TextView priceResaTextView = getView().findViewById(R.id.priceResaTextView);
        priceResaTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // Every selected slot after the first one gets a 20% discount
        double prix = 0;
        double priceTTC = 0;
        // i counts the selected slots already added, so the full price goes to whichever selected
        // slot comes first in list order. For three selected slots at 50 HT each, prix is 50 + 40
        // + 40 = 130.
        int i = 0;
        for (DOCreneau creneau : bouee.getArrayOfCreneaux()){
            if (i > 0){
                if (creneau.isSelect()) {
                    prix = prix + (creneau.getPriceHT() * 0.8);
                    priceTTC = priceTTC + (creneau.getPriceTTC() * 0.8);
                    i++;
                }
            }else{
                if (creneau.isSelect()) {
                    prix = prix + (creneau.getPriceHT());
                    priceTTC = priceTTC + (creneau.getPriceTTC());
                    i++;
                }
            }
        }

        // String.format uses the device's default locale, so the decimal separator may be a comma.
        // The 20% VAT label is fixed text and is not derived from the HT and TTC prices.
        priceResaTextView.setText(getString(R.string.Prix) + " : " + String.format("%.2f",  prix) + "€ HT " + " " + getString(R.string.TVA) + " : 20%");

        TextView priceTotalTextView = getView().findViewById(R.id.priceTotalTextView);
        priceTotalTextView.setTypeface(DOFonts.getBarlowBold(activity));
        priceTotalTextView.setText(getString(R.string.TOTAL) + " : " +  String.format("%.2f",  priceTTC) + "€ TTC");

        TextView paiementCBTextView = getView().findViewById(R.id.paiementCBTextView);
        paiementCBTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        paiementCBTextView.setText(getString(R.string.Paiement_CB_uniquement));

        // A status of 1 blanks the card-payment line here and also hides the validate button
        // below, so the two checks should change together.
        if (bouee.getStatusOrder() == 1){
            paiementCBTextView.setText("");
        }

        TextView fraisAnnulationTextView = getView().findViewById(R.id.fraisAnnulationTextView);
        fraisAnnulationTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        fraisAnnulationTextView.setText(getString(R.string.frais_annulation));

        TextView validerTextView = getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validerAction();
            }
        });

        if (bouee.getStatusOrder() == 1){
            validerTextView.setVisibility(View.GONE);
        }

        errorFormTextView = getView().findViewById(R.id.errorFormTextView);
        errorFormLinearLayout = getView().findViewById(R.id.errorFormLinearLayout);
        RelativeLayout formLayout = getView().findViewById(R.id.generalFormLayout);

        // Posted so it runs after the first layout pass. The banner is 58dp tall and sits 59dp
        // above the form's top edge, which keeps it out of sight until showErrorView moves it
        // down.
        formLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DOUtils.getValueInDP(activity, 58));
                layoutParams.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                errorFormLinearLayout.setLayoutParams(layoutParams);
            }
        });

        ImageView closeErrorFormImageView = getView().findViewById(R.id.closeErrorFormImageView);
        closeErrorFormImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeErrorView();
            }
        });
    }
    /**
     * Returns early if the banner is already visible, so repeated calls neither restart the
     * animation nor queue another auto-close. Otherwise it animates translationY from its current
     * value to +58dp, one banner height, and closes itself after 5 seconds.
     */
    public void showErrorView() {
        if (errorFormLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        errorFormLinearLayout.setVisibility(View.VISIBLE);
        ObjectAnimator animatorHeightTop = ObjectAnimator.ofFloat(errorFormLinearLayout, "translationY",
                DOUtils.getValueInDP(activity, 58));
        animatorHeightTop.setDuration(300);
        animatorHeightTop.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    /**
     * Returns early when the banner is already GONE. It animates translationY to -58dp, not back
     * to 0, so the next show starts its slide from that position.
     */
    public void closeErrorView() {
        if (errorFormLinearLayout.getVisibility() == View.GONE) {
            return;
        }
        ObjectAnimator animatorHeightTop = ObjectAnimator.ofFloat(errorFormLinearLayout, "translationY",
                -DOUtils.getValueInDP(activity, 58));
        animatorHeightTop.setDuration(300);
        animatorHeightTop.start();

        // The listener is added right after start() but before any frame runs, so onAnimationEnd
        // still fires and hides the banner once the slide ends.
        animatorHeightTop.addListener(new Animator.AnimatorListener() {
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

    private void validerAction(){
        // The loading overlay stays up until InitiatePayment's onPostExecute hides it.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        InitiatePayment initiatePayment = new InitiatePayment();
        initiatePayment.startTask();
    }

    /**
     * Initiates payment for bouee's order: doInBackground stores the service result in resultFlux,
     * and onPostExecute reads it to choose the next screen.
     */
    public class InitiatePayment extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            DOAppPreferences sharedPref = new DOAppPreferences(activity);

            resultFlux = DOCompteWebServices.initiatePayment(activity, bouee.getOrderId());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            // When resultFlux is null, neither branch runs, so the overlay is hidden and no
            // message is shown.
            if (resultFlux != null && resultFlux.isSuccess()) {
                double prix = 0;
                int i = 0;
                // Repeats the discount rule of initViews on the TTC prices alone, so the amount
                // charged matches the total shown. Two selected slots at 60 TTC give 60 + 48 =
                // 108, sent as 10800.
                for (DOCreneau creneau : bouee.getArrayOfCreneaux()){
                    if (i > 0){
                        if (creneau.isSelect()) {
                            prix = prix + (creneau.getPriceTTC() * 0.8);
                            i++;
                        }
                    }else{
                        if (creneau.isSelect()) {
                            prix = prix + (creneau.getPriceTTC());
                            i++;
                        }
                    }
                }

                // Math.round is used rather than a plain cast because a product such as 108.0 *
                // 100 can land just under a whole number, and truncating it would lose a cent.
                DOMooringWebViewFragment fragment = new DOMooringWebViewFragment();
                // Amount in cents
                fragment.amount = (int) Math.round(prix * 100);
                fragment.bouee = bouee;
                activity.pushFragment(fragment, true);

            }else if (resultFlux != null && !resultFlux.isSuccess()){

                // Every unsuccessful result is shown as an expired reservation, and OK only closes
                // the dialog, leaving the recap screen in place.
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.Votre_reservation_est_expiree))
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                        .show();
            }

        }

    }

    /**
     * Pays bouee's order through the service. On success, the server's "message" is shown and OK
     * goes back two screens; any other failure shows the generic error text.
     */
    public class PayOrder extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            DOAppPreferences sharedPref = new DOAppPreferences(activity);

            resultFlux = DOCompteWebServices.payOrder(activity, bouee.getOrderId());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (resultFlux != null && resultFlux.isSuccess()) {
                try {
                    // If the result has no "message" string, getString throws a JSONException, the
                    // exception is swallowed and no dialog appears.
                    new AlertDialog.Builder(activity)
                            .setMessage(resultFlux.getResultDict().getString("message"))
                            .setPositiveButton(R.string.OK,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            activity.back(false);
                                            activity.back(false);
                                        }
                                    })
                            .show();

                } catch (JSONException e) {
                }

            }else if (resultFlux != null && !resultFlux.isSuccess()){
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                        .show();
            }

        }

    }

}
