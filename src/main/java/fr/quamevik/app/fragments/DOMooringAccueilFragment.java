/*
 * Runs the mooring search home screen, where the user picks a city, a date and a boat length and
 * then opens the mooring map with those choices. After the host activity attaches,
 * onActivityCreated wires the views and starts two background loads: GetProfil, which copies the
 * account profile into preferences, and GetCities. GetCities always starts GetSizes when it
 * finishes, and GetSizes hides the shared loading layout and shows any alert that sends the user
 * back to the map. The city and length pickers stay inert until those lists arrive, and
 * validerAction passes the current city, date and size on to DOMooringCarteFragment.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.onesignal.OneSignal;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOSizeMooring;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host-driven screen fragment whose public fields (cityParam, showReservations) are meant to be
 * set by the caller before it is shown, because initViews reads them only once.
 */
public class DOMooringAccueilFragment extends Fragment {

    /**
     * City chosen before the fragment was shown; when non-null it becomes the displayed and
     * current city instead of waiting for a pick in villeAction.
     */
    public String cityParam;
    /**
     * Earliest selectable day for the date picker, set to the moment initViews runs, so today
     * itself stays selectable.
     */
    public Date dateMin;
    public TextView dateValueTextView;
    /**
     * When true, initViews pushes the reservations screen right after starting the city load, so
     * this screen sits underneath it.
     */
    public boolean showReservations;
    /**
     * Date passed to the map screen; it starts as now and is replaced by
     * DatePickerFragment.onDateSet.
     */
    private Date currentDate;
    private String currentCity;
    /**
     * Index checked in the city dialog, starting at 0 and updated only by a tap in that dialog.
     */
    private int citySelect;
    /**
     * Index checked in the length dialog, kept in step with currentSizeMooring by the dialog's
     * click handler.
     */
    private int longueurSelect;
    /**
     * Null until GetCities finishes; villeAction does nothing while it is null.
     */
    private ArrayList<String> cities;
    private TextView villeTextView;
    private TextView longueurValueTextView;
    private DOMainActivity activity;
    /**
     * Null until GetSizes finishes; longueurAction does nothing while it is null.
     */
    private ArrayList<DOSizeMooring> arrayOfLongueurs;
    /**
     * Required before validerAction will open the map; null means no length has been chosen or
     * defaulted yet.
     */
    private DOSizeMooring currentSizeMooring;

    /**
     * Set by GetCities when the city response is missing, then read and cleared by GetSizes, which
     * shows the connection alert in its place.
     */
    public boolean erreurNetwork;

    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    public DOMooringAccueilFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast ties this fragment to DOMainActivity; every later call to goToMap, pushFragment
        // or mainLoadingLayout goes through this reference, so attaching to any other activity
        // throws here.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mooring_accueil, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must be wired before any task result arrives, because the task callbacks write
        // into villeTextView, the length lists and the loading layout.
        initViews();

        // Runs on its own and does not wait for the city and size chain started in initViews.
        new GetProfil().startTask();
    }

    /**
     * Sets fonts and click handlers, seeds the city and date labels, positions the hidden error
     * bar and starts the city load; it uses getView(), so it must run after onCreateView.
     */
    private void initViews() {
        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goToMap();
            }
        });

        TextView reservationsTextView = (TextView) getView().findViewById(R.id.reservationsTextView);
        reservationsTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        reservationsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reservationsAction();
            }
        });

        ((TextView) getView().findViewById(R.id.quamevikLogoTextView)).setTypeface(DOFonts.getMontSerratRegular(activity));
        ((TextView) getView().findViewById(R.id.mooringLogoTextView)).setTypeface(DOFonts.getMontSerratRegular(activity));

        ((TextView) getView().findViewById(R.id.responsableTextView)).setTypeface(DOFonts.getBarlowItalic(activity));
        ((TextView) getView().findViewById(R.id.questionOuTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((LinearLayout) getView().findViewById(R.id.villeLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                villeAction();
            }
        });
        villeTextView = (TextView) getView().findViewById(R.id.villeTextView);
        villeTextView.setTypeface(DOFonts.getBarlowBold(activity));

        // Only a preset city is shown here; without one the label keeps its layout text until
        // villeAction defaults to the first loaded city.
        if(cityParam != null) {
            villeTextView.setText(cityParam);
            currentCity = cityParam;
        }

        ((TextView) getView().findViewById(R.id.dateTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView) getView().findViewById(R.id.longueurTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((LinearLayout) getView().findViewById(R.id.dateLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateAction();
            }
        });
        dateValueTextView = (TextView) getView().findViewById(R.id.dateValueTextView);
        dateValueTextView.setTypeface(DOFonts.getBarlowBold(activity));
        // Initial label uses a two-digit year, while onDateSet later writes a four-digit year with
        // "dd/MM/yyyy".
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        dateMin = new Date();
        currentDate = new Date();
        dateValueTextView.setText(sdf.format(currentDate));

        ((LinearLayout) getView().findViewById(R.id.longueurLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                longueurAction();
            }
        });
        longueurValueTextView = (TextView) getView().findViewById(R.id.longueurValueTextView);
        longueurValueTextView.setTypeface(DOFonts.getBarlowBold(activity));
        ((TextView) getView().findViewById(R.id.disponibiliteTextView)).setTypeface(DOFonts.getBarlowRegular(activity));

        ((TextView) getView().findViewById(R.id.jourValueTextView)).setTypeface(DOFonts.getBarlowBold(activity));
        ((TextView) getView().findViewById(R.id.nuitValueTextView)).setTypeface(DOFonts.getBarlowBold(activity));

        CheckBox jourCheckBox = (CheckBox) getView().findViewById(R.id.jourCheckBox);
        CheckBox nuitCheckBox = (CheckBox) getView().findViewById(R.id.nuitCheckBox);

        TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validerAction();
            }
        });
        LinearLayout hotlineLayout = (LinearLayout) getView().findViewById(R.id.hotlineLayout);
        TextView hotlineTextView = (TextView) getView().findViewById(R.id.hotlineTextView);
        hotlineTextView.setTypeface(DOFonts.getBarlowBold(activity));
        hotlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call intent starts only when DOUtils.checkPermissionPhone returns true;
                // ACTION_CALL dials straight away and needs the phone-call permission, so nothing
                // happens without it.
                if(DOUtils.checkPermissionPhone(activity)) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0100000000"));
                    startActivity(callIntent);
                }
            }
        });


        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);

        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        ((RelativeLayout) getView().findViewById(R.id.generalLayout)).post(new Runnable() {
            @Override
            public void run() {
                // The bar is 58dp tall with a -59dp top margin, so it rests just above the top
                // edge until showErrorView slides it down.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        DOUtils.getValueInDP(activity, 58));
                params.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });
        ((ImageView) getView().findViewById(R.id.closeErrorImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeErrorView();
            }
        });

        // Get Cities Lists from server
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // The loading layout shown just before this stays visible until GetSizes.onPostExecute
        // hides it, after both lists have been requested.
        new GetCities().startTask();

        // The reservations screen is pushed after the data load has started, so the cities and
        // sizes still arrive while it covers this screen.
        if (showReservations) {
            reservationsAction();
        }
    }


    private void closeKeyboardAction() {
        InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Slides the error bar into view and schedules its own close after 5 seconds; a call while the
     * bar is already visible returns at once and posts no second timer.
     */
    public void showErrorView() {
        if(errorLinearLayout.getVisibility() == View.VISIBLE) return;

        errorLinearLayout.setVisibility(View.VISIBLE);

        // With the -59dp margin from initViews, a translation of +58dp leaves the bar's top edge
        // 1dp above the screen top, so the bar shows almost in full.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        // A new Handler on the calling thread's looper; closeErrorView's GONE check makes this
        // timed close harmless if the user already closed the bar.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                closeErrorView();
            }
        }, 5 * 1000);
    }

    /**
     * Slides the bar to -58dp, which with the -59dp margin puts it 117dp above the top, and marks
     * it GONE only when the animation ends.
     */
    public void closeErrorView() {
        if(errorLinearLayout.getVisibility() == View.GONE) return;

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        // The listener is added after start(), which still takes effect because the animation's
        // end is reported later on the UI thread.
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Setting GONE here, rather than before the animation, lets the slide-out stay
                // visible and lets the next showErrorView pass its visibility check.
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
     * Blocks with a message until a boat length exists, then stores the length label in
     * preferences and opens the map with date, size and city; the city is not checked and may
     * still be null if none was preset or picked.
     */
    public void validerAction() {
        if(currentSizeMooring == null) {
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(getString(R.string.Merci_de_selectionner_la_longueur_du_navire))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

            return;
        }

        DOAppPreferences appPreferences = new DOAppPreferences(activity);
        // The saved value is the display label from the server, not the numeric size id.
        appPreferences.saveVariable("size_mooring", currentSizeMooring.getLibelleSize());

        DOMooringCarteFragment mooringCarteFragment = new DOMooringCarteFragment();
        mooringCarteFragment.selectDate = currentDate;
        mooringCarteFragment.currentSizeMooring = currentSizeMooring;
        mooringCarteFragment.currentCity = currentCity;

        // Added as a new screen on top of this one rather than replacing it.
        activity.pushFragment(mooringCarteFragment, true);
    }

    public void reservationsAction() {
        DOMooringMesReservationsFragment mooringMesReservationsFragment = new DOMooringMesReservationsFragment();
        activity.pushFragment(mooringMesReservationsFragment, true);
    }

    /**
     * Builds a single-choice dialog of the loaded cities; each tap updates the label and current
     * city right away, and OK only closes the dialog.
     */
    public void villeAction() {
        if(cities == null) return;

        // When no city has been chosen yet, the first city is adopted before the dialog opens, so
        // closing it without a tap still leaves a city set; with an empty list nothing is adopted
        // and the dialog has no items.
        if(currentCity == null && cities != null && cities.size() > 0) {
            currentCity = cities.get(0);
            villeTextView.setText(currentCity);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.Ville_));

        final String[] citiesS = new String[cities.size()];
        int i = 0;
        for(String city : cities) {
            citiesS[i] = city;
            i++;
        }

        // citySelect decides which row appears checked; it is 0 until a tap, even when cityParam
        // named a different city.
        builder.setSingleChoiceItems(citiesS, citySelect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectVille = Arrays.asList(citiesS).get(which);
                villeTextView.setText(selectVille);
                citySelect = which;
                currentCity = selectVille;
            }
        });

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The picker is shown through the child fragment manager, which is what lets a recreated
     * picker find this fragment through getParentFragment.
     */
    public void dateAction() {
        DialogFragment newFragment = new DatePickerFragment();
        ((DatePickerFragment) newFragment).currentFragment = this;

        newFragment.show(getChildFragmentManager(), "datePickerEvenement");
    }

    /**
     * Date picker dialog that reads its start date and minimum from the owning
     * DOMooringAccueilFragment and writes the chosen date back into it.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private DatePickerDialog datepic;
        /**
         * Set by dateAction before show; after recreation it is null until onCreateDialog restores
         * it.
         */
        public DOMooringAccueilFragment currentFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Calendar c = Calendar.getInstance();
            // currentFragment is taken from the parent fragment when the dialog is recreated.
            if (currentFragment == null) {
                currentFragment = (DOMooringAccueilFragment) getParentFragment();
            }
            // Opens on the current chosen date, or on today if none exists.
            if (currentFragment.currentDate != null) {
                c.setTime(currentFragment.currentDate);
            }

            final int year = c.get(Calendar.YEAR);
            final int month = c.get(Calendar.MONTH);
            final int day = c.get(Calendar.DAY_OF_MONTH);

            Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            datepic = new DatePickerDialog(contextThemeWrapper, this, year, month, day);
            // Days before dateMin are greyed out in the picker. A recreated dialog can run before
            // the parent sets dateMin again, and then today is the first day.
            datepic.getDatePicker().setMinDate(currentFragment.dateMin != null ? currentFragment.dateMin.getTime() : new Date().getTime());

            return datepic;
        }

        /**
         * Receives the year, a zero-based month and the day of month from the DatePicker, builds a
         * Date with DOUtils.getDate, and writes it to the parent's currentDate and date label.
         */
        public void onDateSet(DatePicker view, int yearOfYaers, int monthOfYear, int dayOfMonth) {
            Date tmpDate = DOUtils.getDate(yearOfYaers, monthOfYear, dayOfMonth);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            currentFragment.currentDate = tmpDate;
            currentFragment.dateValueTextView.setText(sdf.format(tmpDate));
        }

        /**
         * Works only after onCreateDialog has run, because datepic is assigned there.
         */
        public void setMinimumDate(Calendar minDate) {
            datepic.getDatePicker().setMinDate(minDate.getTimeInMillis());
        }

        /**
         * Same precondition as setMinimumDate: datepic is null until the dialog has been created.
         */
        public void setMaximumDate(Calendar maxDate) {
            datepic.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        }

    }

    /**
     * Works like villeAction for boat lengths: it returns until sizes load, defaults to the first
     * size when none is set, and updates the label, index and currentSizeMooring on each tap.
     */
    public void longueurAction() {
        if(arrayOfLongueurs == null) return;

        // Defaulting here is what lets validerAction proceed after the user merely opens and
        // closes this dialog.
        if(currentSizeMooring == null && arrayOfLongueurs != null && arrayOfLongueurs.size() > 0) {
            currentSizeMooring = arrayOfLongueurs.get(0);
            longueurValueTextView.setText(currentSizeMooring.getLibelleSize());
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.Longueur_du_navire));

        final String[] longueurs = new String[arrayOfLongueurs.size()];
        int i = 0;
        for(DOSizeMooring sizeMooring : arrayOfLongueurs) {
            longueurs[i] = sizeMooring.getLibelleSize();
            i++;
        }

        builder.setSingleChoiceItems(longueurs, longueurSelect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectSizeCur = Arrays.asList(longueurs).get(which);

                longueurValueTextView.setText(selectSizeCur);
                longueurSelect = which;

                // The label array and arrayOfLongueurs are built in the same order, so the tapped
                // index picks the matching size object.
                currentSizeMooring = arrayOfLongueurs.get(which);
            }
        });

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    ///////// ASYNC TASK GET PROFIL
    public class GetProfil extends DOAsyncTask {

        /**
         * Set on the worker thread and read in onPostExecute; null or no result dictionary means
         * the preferences are left untouched.
         */
        public DOResultFlux resultFlux;

        protected Void doInBackground(Void... urls) {
            resultFlux = DOCompteWebServices.getProfil(activity);

            return null;
        }

        /**
         * Copies the profile's "data" object into preferences field by field, each in its own try,
         * so a missing or mistyped key skips only that field and keeps any value stored earlier.
         */
        protected void onPostExecute(Void v) {
            final DOAppPreferences sharedPreferences = new DOAppPreferences(activity);

            JSONObject dataDict = null;
            if (resultFlux != null && resultFlux.getResultDict() != null) {

                try {
                    dataDict = this.resultFlux.getResultDict().getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (dataDict != null) {

                    if (DOMainActivity.ISDEBUG) System.out.println("LOGDBG mSubscribedToABO " + dataDict.toString());
                    if (DOMainActivity.ISDEBUG) System.out.println("LOGDBG mSubscribedToABO " + dataDict.toString());

                    try {
                        sharedPreferences.setLogin(dataDict.getString("login"));

                        OneSignal.sendTag("login", this.resultFlux.getResultDict().getString("login"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        sharedPreferences.setIdUser(dataDict.getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        sharedPreferences.setEmail(dataDict.getString("email"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        sharedPreferences.setBirthdate(dataDict.getString("birthdate"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        sharedPreferences.setPhone(dataDict.getString("phone"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sharedPreferences.setSex(dataDict.getInt("sex"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sharedPreferences.setSecurity(dataDict.getInt("security") == 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Only an expiry date under company_code is stored; without that key the
                        // stored company value from an earlier run is kept and checked below.
                        if(dataDict.getJSONObject("company_code") != null && dataDict.getJSONObject("company_code").getString("expireat") != null) {
                            sharedPreferences.setCompany(dataDict.getJSONObject("company_code").getString("expireat"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A company expiry date (yyyy-MM-dd) still in the future counts as premium:
                    // the purchases entry is hidden, in-app token and transaction date are
                    // cleared, and is_premium is set to "ok". A past, current-day or unparsable
                    // date clears the company value.
                    if(sharedPreferences.getCompany() != null && sharedPreferences.getCompany().length() > 0) {
                        //control date company:
                        SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = null;
                        try {
                            date = dfDate_day.parse(sharedPreferences.getCompany());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // The parsed date falls at midnight, so an expiry on today's date is
                        // already before new Date() and takes the else branch.
                        if(date != null && (date.after(new Date()))) {
                            DOAppPreferences appPreferences = new DOAppPreferences(activity);
                            LinearLayout mesAchatsLayout = activity.findViewById(R.id.mesAchatsLayout);
                            mesAchatsLayout.setVisibility(View.GONE);
                            appPreferences.saveVariable("in_app_token", null);
                            appPreferences.saveVariable("pm_date_transac", null);
                            appPreferences.saveVariable("is_premium", "ok");
                        } else {
                            sharedPreferences.setCompany(null);
                        }
                    }
                    try {
                        sharedPreferences.setNom(dataDict.getString("nom"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        sharedPreferences.setNomBateau(dataDict.getJSONObject("boat").getString("nom"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sharedPreferences.setLongueur(dataDict.getJSONObject("boat").getString("longueur"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sharedPreferences.setPort(dataDict.getJSONObject("boat").getString("port"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sharedPreferences.setIdBateau(dataDict.getJSONObject("boat").getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sharedPreferences.setTypeBateau(dataDict.getJSONObject("boat").getInt("idTypeBateau"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        sharedPreferences.setActivite(dataDict.getInt("idActivite"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Defaults to visible, so a missing "visible" key stores the user as not
                    // invisible.
                    Boolean visible = true;
                    try {
                        visible = dataDict.getBoolean("visible");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sharedPreferences.setInvisible(!visible);

                    String email = null;
                    try {
                        email = dataDict.getString("email");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(email != null) {
                        sharedPreferences.setEmail(email);
                    }

                    // Falls back to activity 1 when idActivite is missing, and this later write
                    // replaces whatever the earlier setActivite call left.
                    int activite = 1;
                    try {
                        activite = dataDict.getInt("idActivite");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sharedPreferences.setActivite(activite);


                }
            }

        }
    }


    ////// ASYNC TASK GET CITIES

    public class GetCities extends DOAsyncTask {

        /**
         * Holds the city response between the worker thread and onPostExecute.
         */
        public DOResultFlux resultFlux;

        protected Void doInBackground(Void... urls) {
            resultFlux = DOCompteWebServices.getCities(activity);

            return null;
        }

        /**
         * Always replaces cities with a new list, so after this the city dialog opens even when
         * the list is empty.
         */
        protected void onPostExecute(Void v) {
            cities = new ArrayList<String>();


            // A missing response or results array is flagged as a network error for GetSizes to
            // report; entries that cannot be read are simply left out.
            if (resultFlux != null && resultFlux.getResultsArray() != null) {
                for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {

                    String city = null;
                    try {
                        city = (String) resultFlux.getResultsArray().get(i);
                    } catch (JSONException e) {
                    }

                    if(city != null) {
                        cities.add(city);
                    }
                }
            } else {
                erreurNetwork = true;
            }

            // Started in both branches, so GetSizes always runs and hides the loading layout
            // whatever the city result.
            new GetSizes().startTask();
        }
    }

    public class GetSizes extends DOAsyncTask {

        public DOResultFlux resultFlux;

        protected Void doInBackground(Void... urls) {
            resultFlux = DOCompteWebServices.getSizes(activity);

            return null;
        }

        /**
         * Hides the loading layout, builds the size list, then reports at most one problem: a
         * flagged city failure first, otherwise an empty size or city list.
         */
        protected void onPostExecute(Void v) {
            arrayOfLongueurs = new ArrayList<DOSizeMooring>();

            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (resultFlux != null && resultFlux.getResultsArray() != null) {
                for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
                    JSONObject sizeRow = null;
                    try {
                        sizeRow = (JSONObject) resultFlux.getResultsArray().get(i);

                    } catch (JSONException e) {
                    }

                    // Unreadable rows are skipped; a row missing only id or title is still added
                    // with that field left unset.
                    if(sizeRow == null) continue;

                    DOSizeMooring sizeMooring = new DOSizeMooring();

                    try {
                        sizeMooring.setIdSize(sizeRow.getInt("id"));
                    } catch (JSONException e) {
                    }

                    try {
                        sizeMooring.setLibelleSize(sizeRow.getString("title"));
                    } catch (JSONException e) {
                    }

                    arrayOfLongueurs.add(sizeMooring);
                }
            }

            if(erreurNetwork) {
                // Cleared before the alert so a later load starts without a stale error.
                erreurNetwork = false;
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setMessage(activity.getString(R.string.pb_connexion_mooring))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.goToMap();
                            }
                        })
                        .show();
                return;
            }

            // Reached without a network flag; a failed size request also ends here, since it only
            // yields an empty list. Both alerts can only be dismissed through OK, which returns to
            // the map.
            if(arrayOfLongueurs.size() == 0 || cities.size() == 0) {
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setMessage(activity.getString(R.string.bouees_empty_init))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.goToMap();
                            }
                        })
                        .show();

            }

        }
    }
}
