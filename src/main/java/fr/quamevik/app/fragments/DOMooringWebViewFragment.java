package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.util.HashMap;
import java.util.Map;

/**
 * The card payment page of a mooring order, opened once initiatePayment has accepted the order.
 * The caller sets amount (in cents) and bouee (whose order id is paid). The page is served by the
 * mooring host; when the payment provider sends the browser back to the success address the order
 * is reported with payOrder, whose answer the server decides; the cancel address leaves the page.
 */
public class DOMooringWebViewFragment extends Fragment {

    public int amount;
    public DOBouee bouee;

    private static final String kPathPaiement = "/payment";
    private static final String kPathPaiementOk = "/payment/success";
    private static final String kPathPaiementAnnule = "/payment/cancel";

    private DOMainActivity activity;
    private boolean verrouPaiement;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mooring_webview, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titleTextView = getView().findViewById(R.id.titleTextView);
        titleTextView.setTypeface(DOFonts.getBarlowBold(activity));
        titleTextView.setText(bouee.getName());

        WebView paiementWebView = getView().findViewById(R.id.paiementWebView);
        paiementWebView.getSettings().setJavaScriptEnabled(true);
        paiementWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return checkUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                checkUrl(url);
            }
        });

        String url = DOWebServicesConstantes.kFluxHostMooring + kPathPaiement + "?order_id=" + bouee.getOrderId() + "&amount=" + amount;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + new DOAppPreferences(activity).getVariable("access_token"));
        paiementWebView.loadUrl(url, headers);
    }

    /**
     * True when the address is one of the two return addresses, which the page does not load.
     */
    private boolean checkUrl(String url) {
        if (url == null) return false;

        if (url.startsWith(DOWebServicesConstantes.kFluxHostMooring + kPathPaiementOk)) {
            // The provider may land on the return address through both callbacks: one report.
            if (!verrouPaiement) {
                verrouPaiement = true;
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                new PayOrder().startTask();
            }
            return true;
        }

        if (url.startsWith(DOWebServicesConstantes.kFluxHostMooring + kPathPaiementAnnule)) {
            if (!verrouPaiement) {
                verrouPaiement = true;
                activity.back(true);
            }
            return true;
        }

        return false;
    }

    /**
     * Reports the paid order. On success the server's "message" is shown and OK leaves the payment
     * page and the screen that opened it; otherwise the payment is reported as not done. OK leaves
     * only while the payment page is still the screen shown.
     */
    public class PayOrder extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            resultFlux = DOCompteWebServices.payOrder(activity, bouee.getOrderId());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (resultFlux != null && resultFlux.isSuccess()) {
                String message = resultFlux.getResultDict() != null ? resultFlux.getResultDict().optString("message", "") : "";
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (activity.getCurrentFragment() == DOMooringWebViewFragment.this) {
                                            activity.back(false);
                                            activity.back(false);
                                        }
                                    }
                                })
                        .show();
            } else {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.Paiement_non_abouti))
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (activity.getCurrentFragment() == DOMooringWebViewFragment.this) {
                                            activity.back(true);
                                        }
                                    }
                                })
                        .show();
            }
        }
    }
}
