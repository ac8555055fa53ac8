/*
 * Shows nearby SOS posts and lets the user send a new one from a form in the same screen. Once the
 * view exists, initViews looks up the widgets, starts GetSos when the host activity already has a
 * location, and wires the buttons that swap between the list and the form. GetSos fills
 * arrayOfSos, which the cancel handler and AddSos later read to choose between showing the list or
 * the empty message. Both tasks clear the host's loading overlay when they finish, and AddSos also
 * records that an SOS was sent in the app preferences.
 */
package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.hbb20.CountryCodePicker;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DOSosAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOSos;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DOSosFragment extends Fragment {

    /**
     * Host activity, set in onAttach; the handlers and both tasks use it for location, the loading
     * overlay, fonts and dialogs.
     */
    private DOMainActivity activity;
	private ListView postsListView;
	private TextView emptyTextView;
	private TextView lancerSOSTextView;
	/**
	 * Posts loaded by GetSos; its size alone decides whether the list or the empty text is shown
	 * after the form closes.
	 */
	private ArrayList<DOSos> arrayOfSos;
    private CountryCodePicker countryCodePicker;
    private EditText messageEditText;
    private EditText telEditText;
    private LinearLayout formLayout;
	public int type;
    public boolean back;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the context, so the fragment can only be attached to a DOMainActivity; onAttach
        // runs before onActivityCreated, so activity is set before initViews uses it.
        activity = (DOMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager then adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_sos, null);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is non-null only after onCreateView has returned, so all lookups in initViews
		// must happen from here or later.
		initViews();
	}

	private void initViews() {
        ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
		postsListView = (ListView)getView().findViewById(R.id.postsListView);
        formLayout = (LinearLayout)getView().findViewById(R.id.formLayout);
        TextView titreSOSTextView = (TextView)getView().findViewById(R.id.titreSOSTextView);
        titreSOSTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView detailSOSTextView = (TextView)getView().findViewById(R.id.detailSOSTextView);
        detailSOSTextView.setTypeface(DOFonts.getBarlowRegular(activity));
		arrayOfSos = new ArrayList<>();
		emptyTextView = (TextView)getView().findViewById(R.id.emptyTextView);
        // The nearby search runs once, at setup, and only if a location is already known;
        // otherwise the empty message is shown and the list stays unloaded.
        if (activity.myLocation != null) {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            GetSos get = new GetSos();
            get.latitude = activity.myLocation.getLatitude();
            get.longitude = activity.myLocation.getLongitude();
            get.startTask();
        } else {
            emptyTextView.setTypeface(DOFonts.getBarlowRegular(activity));
            emptyTextView.setText(R.string.empty_sos);
            emptyTextView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list's space in the layout while the empty text
            // shows.
            postsListView.setVisibility(View.INVISIBLE);
        }
        messageEditText = (EditText)getView().findViewById(R.id.messageEditText);
        messageEditText.setTypeface(DOFonts.getBarlowRegular(activity));
        telEditText = (EditText)getView().findViewById(R.id.telEditText);
        telEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        countryCodePicker = (CountryCodePicker)getView().findViewById(R.id.countryCodePicker);
        // Preselects France, so the picker's prefix starts as +33 until the user picks another
        // country.
        countryCodePicker.setCountryForNameCode("fr");
        countryCodePicker.getTextView_selectedCountry().setTextSize(14);
        countryCodePicker.getTextView_selectedCountry().setTextColor(getResources().getColor(R.color.colorAccent));
        countryCodePicker.getTextView_selectedCountry().setTypeface(DOFonts.getBarlowRegular(getActivity()));
        lancerSOSTextView = (TextView)getView().findViewById(R.id.lancerSOSTextView);
        lancerSOSTextView.setTypeface(DOFonts.getBarlowBold(activity));
        lancerSOSTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the form hides the list, the empty text and this button together; the
                // cancel handler and a successful AddSos undo all four changes.
                formLayout.setVisibility(View.VISIBLE);
                postsListView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.GONE);
                lancerSOSTextView.setVisibility(View.GONE);
            }
        });
        TextView annulerTextView = (TextView)getView().findViewById(R.id.annulerTextView);
        annulerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        annulerTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                formLayout.setVisibility(View.GONE);
                postsListView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.VISIBLE);
                lancerSOSTextView.setVisibility(View.VISIBLE);

                // The two lines above set both views visible, and this check then hides one of
                // them: with no posts the empty text stays and the list becomes invisible,
                // otherwise the list stays and the empty text becomes invisible.
                if (arrayOfSos.size() == 0) {
                    emptyTextView.setVisibility(View.VISIBLE);
                    postsListView.setVisibility(View.INVISIBLE);
                } else {
                    postsListView.setVisibility(View.VISIBLE);
                    emptyTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
        TextView validerTextView = (TextView)getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the keyboard before any check, so it closes on every tap, including taps
                // that the checks below reject.
                closeKeyboardAction();
                // Checks run in order (location, message, phone); the first that fails shows its
                // dialog and returns, so only one error is shown per tap and no task starts.
                if (activity.myLocation == null) {
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.sos_gps_error))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();
                    return;
                }
                if (messageEditText.getText().toString().length() == 0) {
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.empty_message))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();
                    return;
                }
                if (telEditText.getText().toString().length() == 0) {
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.error_reservation_mooring_5))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();
                    return;
                }
                // The overlay is shown here and hidden by AddSos in onPostExecute, on success or
                // failure.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                // The empty-phone check above ensures there is at least one character, so
                // substring(0, 1) cannot fail here.
                if (telEditText.getText().toString().substring(0, 1).equals("0")) {
                    // Strips one leading zero from the national number and writes it back into the
                    // field; for example 0612345678 becomes 612345678.
                    telEditText.setText(telEditText.getText().toString().substring(1, telEditText.getText().toString().length()));
                }
                AddSos asyncTask = new AddSos();
                asyncTask.message = messageEditText.getText().toString();
                asyncTask.latitude = activity.myLocation.getLatitude();
                asyncTask.longitude = activity.myLocation.getLongitude();
                // Joins the country prefix and the trimmed number, so with +33 and 612345678 the
                // phone sent is +33612345678.
                asyncTask.phone = countryCodePicker.getSelectedCountryCodeWithPlus() + telEditText.getText().toString();
                asyncTask.startTask();
            }
        });
	}

    //region Utils

    private void closeKeyboardAction() {
        // Hides the keyboard for each of the two text fields, since either one may hold focus.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(telEditText.getWindowToken(), 0);
    }

    //endregion

    //region AsyncTask

    public class GetSos extends DOAsyncTask {

        /**
         * Set by doInBackground and read by onPostExecute; it may be null if the service call
         * returned nothing.
         */
        public DOResultFlux resultFlux;
        public double latitude;
        public double longitude;

        @Override
        protected Void doInBackground(Void... voids) {
            // Asks the service for posts around the coordinates copied from the activity's
            // location when the task was created.
            resultFlux = DOCompteWebServices.getSOSAround(activity, latitude, longitude);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The overlay is hidden before parsing, so it clears even when the response fails or
            // has no data.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict() != null) {
                JSONArray json = null;
                try {
                    // If the result object has no "data" array, the exception is logged and json
                    // stays null, so no items are added.
                    json = resultFlux.getResultDict().getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    for (int i=0; i<json.length(); i++) {
                        JSONObject objectItem = null;
                        try {
                            // An element that is not a JSON object is logged and skipped; the
                            // remaining elements are still parsed.
                            objectItem = (JSONObject)json.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (objectItem != null) {
                            // Each post is built from its JSON object; the activity is passed to
                            // the DOSos constructor along with it.
                            DOSos sos = new DOSos(objectItem, activity);
                            arrayOfSos.add(sos);
                        }
                    }
                }
            }

            // arrayOfSos is only appended to and never cleared, so a second run would add its
            // items after the existing ones. The views are only updated while getView() is still
            // non-null when the task finishes.
            if (getView() == null) {
                return;
            }
            if (arrayOfSos.size() == 0) {
                emptyTextView = (TextView)getView().findViewById(R.id.emptyTextView);
                emptyTextView.setText(R.string.empty_sos);
                emptyTextView.setVisibility(View.VISIBLE);
                postsListView.setVisibility(View.INVISIBLE);
            } else {
                postsListView.setVisibility(View.VISIBLE);
                // A new adapter is built over the whole list each time, so it shows every item in
                // arrayOfSos, not only those added by this run.
                DOSosAdapter adapter = new DOSosAdapter(activity, R.layout.row_sos, arrayOfSos);
                postsListView.setAdapter(adapter);
            }
        }
    }

    public class AddSos extends DOAsyncTask {

        /**
         * Holds the service response; null and unsuccessful responses both take the failure branch
         * in onPostExecute.
         */
        public DOResultFlux resultFlux;
        public double latitude;
        public double longitude;
        /**
         * Full phone number with country prefix, built in the send handler.
         */
        public String phone;
        public String message;

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends the new SOS with position, message and phone; the form fields are read on the
            // tap, not here.
            resultFlux = DOCompteWebServices.addSOS(activity, latitude, longitude, message, phone);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            // Only success matters here; the response body is not read.
            if (resultFlux != null && resultFlux.isSuccess()) {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.sos_ad_ok))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).show();
                DOAppPreferences preferences = new DOAppPreferences(activity);
                // Records in the app preferences that this user has sent an SOS.
                preferences.setSOS(true);
                // Closes the form in the same way as the cancel button, but the list is not
                // reloaded, so the new post is not added to arrayOfSos.
                formLayout.setVisibility(View.GONE);
                postsListView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.VISIBLE);
                lancerSOSTextView.setVisibility(View.VISIBLE);

                if (arrayOfSos.size() == 0) {
                    emptyTextView.setVisibility(View.VISIBLE);
                    postsListView.setVisibility(View.INVISIBLE);
                } else {
                    postsListView.setVisibility(View.VISIBLE);
                    emptyTextView.setVisibility(View.INVISIBLE);
                }
            } else {
                // On failure only the error dialog appears; the form stays open with its text, so
                // the user can send again.
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.sos_ad_ko))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).show();
            }
        }
    }

    //endregion
}
