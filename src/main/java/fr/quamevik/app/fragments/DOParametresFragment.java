/*
 * Builds the settings screen: app version, a language spinner, a live GPS readout (accuracy,
 * latitude, longitude, bearing, speed), a toggle and 10/30 choice for the prediction arrow,
 * coordinate and speed unit choices, and an entry to the blocked-accounts screen. All views are
 * wired once in initViews, and each choice is written straight to DOAppPreferences as it is made.
 * The fragment registers itself on the host DOMainActivity in onActivityCreated and clears that
 * reference in onDestroy. refreshPosition redraws the GPS block from the activity's myLocation and
 * arrayOfLocations, using the unit codes stored under "unites_coordonnees" and "unites_vitesse",
 * so a unit change shows at once.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;
import java.util.List;

public class DOParametresFragment extends Fragment{

    /**
     * Host activity, set in onAttach; it supplies the location data, navigation and language
     * change used throughout.
     */
    private DOMainActivity activity;
    /**
     * Guard that swallows the first onItemSelected call, which a Spinner delivers for its initial
     * selection once the listener is attached; without it, opening the screen would call
     * changeLanguage and reload the language.
     */
    private boolean verrouSpinner;
    /**
     * The value views below are kept as fields because refreshPosition updates them after
     * initViews returns; they stay null until initViews has run, so refreshPosition must not be
     * called earlier.
     */
    private ImageView signalImageView;
    private TextView qualiteValueTextView;
    private TextView latitudeValueTextView;
    private TextView longitudeValueTextView;
    private TextView capValueTextView;
    private TextView vitesseValueTextView;

    private TextView satelitteTextView;
    private Switch satelitteSwitch;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast ties this fragment to DOMainActivity; attaching it to any other host throws
        // ClassCastException here.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_parametres, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Exposes this instance to the activity so it can reach refreshPosition; the reference is
        // reset to null in onDestroy.
        activity.parametresFragment = this;

        // Runs here rather than in onCreateView because initViews relies on getView(), which is
        // only non-null once onCreateView has returned.
        initViews();
    }

    private void initViews(){

        // retour
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        TextView titleTextView = (TextView) getView().findViewById(R.id.paramTextView);
        titleTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView versionTextView = (TextView) getView().findViewById(R.id.versionTextView);
        versionTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // The version label is built from the installed package's versionName; if the lookup
        // fails, the label keeps its layout text.
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = pInfo.versionName;
            versionTextView.setText(getString(R.string.Version)+" "+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView languageTextView = (TextView) getView().findViewById(R.id.langueTextView);
        languageTextView.setTypeface(DOFonts.getBarlowBold(activity));

        final Spinner spinner = (Spinner) getView().findViewById(R.id.langueSpinner);

        // The order of this list fixes the index-to-language mapping shared by setSelection below
        // and the listener, e.g. "it" is index 2 both ways; adding a language means updating all
        // three places together.
        List<String> types = new ArrayList<>();
        types.add(getString(R.string.Francais));
        types.add(getString(R.string.Anglais));
        types.add(getString(R.string.Italien));
        types.add(getString(R.string.Espagnol));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, types);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        final DOAppPreferences pref = new DOAppPreferences(activity);

        // A stored code other than the four listed leaves the spinner on its default position 0,
        // which then shows Francais without changing the saved language.
        if(pref.language().equals("fr")){
            spinner.setSelection(0);
        }else if(pref.language().equals("en")){
            spinner.setSelection(1);
        }else if(pref.language().equals("it")){
            spinner.setSelection(2);
        }else if(pref.language().equals("es")){
            spinner.setSelection(3);
        }

        // Armed just before the listener is attached, so only the initial selection callback is
        // ignored and every later user choice goes through.
        verrouSpinner = true;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if(verrouSpinner){
                    verrouSpinner = false;
                }else{
                    // Example: picking the second entry (index 1) calls
                    // activity.changeLanguage("en"); an index outside 0 to 3 does nothing.
                    if(i==0){
                        activity.changeLanguage("fr");
                    }else if(i==1){
                        activity.changeLanguage("en");
                    }else if(i==2){
                        activity.changeLanguage("it");
                    }else if(i==3){
                        activity.changeLanguage("es");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        TextView gpsTextView = (TextView) getView().findViewById(R.id.gpsTextView);
        gpsTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView qualiteTextView = (TextView) getView().findViewById(R.id.qualiteTextView);
        qualiteTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView latitudeTextView = (TextView) getView().findViewById(R.id.latitudeTextView);
        latitudeTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView longitudeTextView = (TextView) getView().findViewById(R.id.longitudeTextView);
        longitudeTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView capTextView = (TextView) getView().findViewById(R.id.capTextView);
        capTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView vitesseTextView = (TextView) getView().findViewById(R.id.vitesseTextView);
        vitesseTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        signalImageView = (ImageView) getView().findViewById(R.id.signalImageView);
        // Starts on the weakest signal image; refreshPosition replaces it only when a location is
        // available.
        signalImageView.setImageResource(R.drawable.signal_gps_0);

        qualiteValueTextView = (TextView) getView().findViewById(R.id.qualiteValueTextView);
        qualiteValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        latitudeValueTextView = (TextView) getView().findViewById(R.id.latitudeValueTextView);
        latitudeValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        longitudeValueTextView = (TextView) getView().findViewById(R.id.longitudeValueTextView);
        longitudeValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        capValueTextView = (TextView) getView().findViewById(R.id.capValueTextView);
        capValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        vitesseValueTextView = (TextView) getView().findViewById(R.id.vitesseValueTextView);
        vitesseValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView flecheTextView = (TextView) getView().findViewById(R.id.flecheTextView);
        flecheTextView.setTypeface(DOFonts.getBarlowBold(activity));

        // Called before the unit checkboxes are set up, which works because refreshPosition reads
        // the unit codes from preferences, not from the checkboxes.
        refreshPosition();

        final Switch afficherFlecheSwitch = (Switch) getView().findViewById(R.id.afficherFlecheSwitch);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write the preference back.
        afficherFlecheSwitch.setChecked(pref.isPredictionAfficher());

        TextView typeAffTextView = (TextView) getView().findViewById(R.id.typeAffTextView);
        typeAffTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        afficherFlecheSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stores the new switch state as is, so the preference always matches what the
                // switch shows.
                if(b){
                    pref.setPredictionAfficher(true);
                }else{
                    pref.setPredictionAfficher(false);
                }
            }
        });

        final CheckBox fleche10CheckBox = (CheckBox) getView().findViewById(R.id.fleche10CheckBox);
        fleche10CheckBox.setTypeface(DOFonts.getBarlowRegular(activity));
        final CheckBox fleche30CheckBox = (CheckBox) getView().findViewById(R.id.fleche30CheckBox);
        fleche30CheckBox.setTypeface(DOFonts.getBarlowRegular(activity));

        // Any stored value other than 30 is shown as 10; e.g. a stored 0 checks the 10 box, but
        // nothing is saved until the user taps.
        if(pref.getFlechePrediction()==30){
            fleche30CheckBox.setChecked(true);
            fleche10CheckBox.setChecked(false);
        }else{
            fleche10CheckBox.setChecked(true);
            fleche30CheckBox.setChecked(false);
        }

        // The two boxes act as a radio pair: tapping the checked 10 box unchecks it, so the 30 box
        // is checked and 30 is saved, keeping exactly one box checked and the preference at 10 or
        // 30.
        fleche10CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fleche10CheckBox.isChecked()){
                    fleche30CheckBox.setChecked(false);
                    pref.setFlechePrediction(10);
                }else{
                    fleche30CheckBox.setChecked(true);
                    pref.setFlechePrediction(30);
                }
            }
        });

        // Mirror of the 10 box handler: unchecking 30 falls back to 10, and checking it clears the
        // 10 box.
        fleche30CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fleche30CheckBox.isChecked()){
                    fleche10CheckBox.setChecked(false);
                    pref.setFlechePrediction(30);
                }else{
                    fleche10CheckBox.setChecked(true);
                    pref.setFlechePrediction(10);
                }
            }
        });

        TextView unitesCoordonneesMesuresTextView = (TextView) getView().findViewById(R.id.gestionsUnitesTextView);
        unitesCoordonneesMesuresTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView coordonneesTextView = (TextView) getView().findViewById(R.id.coordonneesTextView);
        coordonneesTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        final CheckBox ddCheckBox = (CheckBox) getView().findViewById(R.id.ddCheckBox);
        ddCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));
        final CheckBox dmdCheckBox = (CheckBox) getView().findViewById(R.id.dmdCheckBox);
        dmdCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));
        final CheckBox dmsCheckBox = (CheckBox) getView().findViewById(R.id.dmsCheckBox);
        dmsCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));

        // The three coordinate boxes form a radio group: the tapped box is forced checked even if
        // it was already checked, the others are cleared, and the code ("1" here, "2" and "3"
        // below) is saved before refreshPosition reformats the latitude and longitude.
        ddCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ddCheckBox.setChecked(true);
                dmdCheckBox.setChecked(false);
                dmsCheckBox.setChecked(false);

                pref.saveVariable("unites_coordonnees", "1");
                refreshPosition();
            }
        });

        dmdCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ddCheckBox.setChecked(false);
                dmdCheckBox.setChecked(true);
                dmsCheckBox.setChecked(false);

                pref.saveVariable("unites_coordonnees", "2");
                refreshPosition();
            }
        });

        dmsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ddCheckBox.setChecked(false);
                dmdCheckBox.setChecked(false);
                dmsCheckBox.setChecked(true);

                pref.saveVariable("unites_coordonnees", "3");
                refreshPosition();
            }
        });

        // Restores the saved coordinate format; a stored value outside "1" to "3" leaves all three
        // boxes unchecked, and refreshPosition then leaves the latitude and longitude text
        // unchanged.
        if(pref.getVariable("unites_coordonnees").equals("1")){
            ddCheckBox.setChecked(true);
            dmdCheckBox.setChecked(false);
            dmsCheckBox.setChecked(false);
        }else if(pref.getVariable("unites_coordonnees").equals("2")){
            ddCheckBox.setChecked(false);
            dmdCheckBox.setChecked(true);
            dmsCheckBox.setChecked(false);
        }else if(pref.getVariable("unites_coordonnees").equals("3")){
            ddCheckBox.setChecked(false);
            dmdCheckBox.setChecked(false);
            dmsCheckBox.setChecked(true);
        }

        TextView uniteVitesseMesuresTextView = (TextView) getView().findViewById(R.id.vitesseUniteTextView);
        uniteVitesseMesuresTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        final CheckBox kmhCheckBox = (CheckBox) getView().findViewById(R.id.kmhCheckBox);
        kmhCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));
        final CheckBox ktCheckBox = (CheckBox) getView().findViewById(R.id.ktCheckBox);
        ktCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));
        final CheckBox msCheckBox = (CheckBox) getView().findViewById(R.id.msCheckBox);
        msCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));
        final CheckBox mphCheckBox = (CheckBox) getView().findViewById(R.id.mphCheckBox);
        mphCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));

        // Speed codes are "1" km/h, "2" knots, "3" m/s and "4" mph, the same codes that
        // refreshPosition reads; any other value leaves all four boxes unchecked.
        if(pref.getVariable("unites_vitesse").equals("1")){
            kmhCheckBox.setChecked(true);
            ktCheckBox.setChecked(false);
            msCheckBox.setChecked(false);
            mphCheckBox.setChecked(false);
        }else if(pref.getVariable("unites_vitesse").equals("2")){
            kmhCheckBox.setChecked(false);
            ktCheckBox.setChecked(true);
            msCheckBox.setChecked(false);
            mphCheckBox.setChecked(false);
        }else if(pref.getVariable("unites_vitesse").equals("3")){
            kmhCheckBox.setChecked(false);
            ktCheckBox.setChecked(false);
            msCheckBox.setChecked(true);
            mphCheckBox.setChecked(false);
        }else if(pref.getVariable("unites_vitesse").equals("4")){
            kmhCheckBox.setChecked(false);
            ktCheckBox.setChecked(false);
            msCheckBox.setChecked(false);
            mphCheckBox.setChecked(true);
        }

        // Same radio-group pattern as the coordinate boxes: force this box on, clear the other
        // three, save the code, then redraw the speed at once.
        kmhCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kmhCheckBox.setChecked(true);
                ktCheckBox.setChecked(false);
                msCheckBox.setChecked(false);
                mphCheckBox.setChecked(false);
                pref.saveVariable("unites_vitesse", "1");
                refreshPosition();
            }
        });

        ktCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kmhCheckBox.setChecked(false);
                ktCheckBox.setChecked(true);
                msCheckBox.setChecked(false);
                mphCheckBox.setChecked(false);
                pref.saveVariable("unites_vitesse", "2");
                refreshPosition();
            }
        });

        msCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kmhCheckBox.setChecked(false);
                ktCheckBox.setChecked(false);
                msCheckBox.setChecked(true);
                mphCheckBox.setChecked(false);
                pref.saveVariable("unites_vitesse", "3");
                refreshPosition();
            }
        });

        mphCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kmhCheckBox.setChecked(false);
                ktCheckBox.setChecked(false);
                msCheckBox.setChecked(false);
                mphCheckBox.setChecked(true);
                pref.saveVariable("unites_vitesse", "4");
                refreshPosition();
            }
        });

        TextView comptesBloquesTextView = (TextView) getView().findViewById(R.id.compteBloquesTextView);
        comptesBloquesTextView.setTypeface(DOFonts.getBarlowBold(activity));

        LinearLayout comptesBloquesLayout = (LinearLayout) getView().findViewById(R.id.comptesBloquesLayout);

        // Each tap pushes a fresh DOComptesBloquesFragment through the activity's own navigation.
        comptesBloquesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DOComptesBloquesFragment comptesBloquesFragment = new DOComptesBloquesFragment();

                activity.pushFragment(comptesBloquesFragment, true);
            }
        });
    }

    /**
     * Does nothing while activity.myLocation is null, so the GPS block keeps its previous or
     * initial text and images until a fix arrives.
     */
    public void refreshPosition(){

        if(activity.myLocation != null){

            // Preferences are read again on each call, so the formatting follows the latest unit
            // choice saved by the checkbox handlers.
            DOAppPreferences pref = new DOAppPreferences(activity);

            if(pref.getVariable("unites_coordonnees").equals("1")){
                latitudeValueTextView.setText(DOUtils.getDDLatitude(activity.myLocation.getLatitude()));
                longitudeValueTextView.setText(DOUtils.getDDLongitude(activity.myLocation.getLongitude()));

            }else if(pref.getVariable("unites_coordonnees").equals("2")){
                latitudeValueTextView.setText(DOUtils.getDMDLatitude(activity.myLocation.getLatitude()));
                longitudeValueTextView.setText(DOUtils.getDMDLongitude(activity.myLocation.getLongitude()));

            }else if(pref.getVariable("unites_coordonnees").equals("3")){
                latitudeValueTextView.setText(DOUtils.getDMSLatitude(activity.myLocation.getLatitude()));
                longitudeValueTextView.setText(DOUtils.getDMSLongitude(activity.myLocation.getLongitude()));

            }

            if(pref.getVariable("unites_vitesse").equals("1")){
                // Location.getSpeed() is in m/s; multiplying by 1.9438 gives knots, which are
                // passed to DOUtils.convertKtToKmh, and the result is truncated by the int cast.
                vitesseValueTextView.setText((int)DOUtils.convertKtToKmh(activity.myLocation.getSpeed()*1.9438) + " KM/H");
            }else if(pref.getVariable("unites_vitesse").equals("2")){
                // Example: 10 m/s gives 19.438, truncated to "19 KT".
                vitesseValueTextView.setText((int)(activity.myLocation.getSpeed()*1.9438) + " KT");
            }else if(pref.getVariable("unites_vitesse").equals("3")){
                // Raw m/s truncated toward zero, e.g. 3.7 m/s shows "3 M.S".
                vitesseValueTextView.setText((int)(activity.myLocation.getSpeed()) + " M.S");
            }else if(pref.getVariable("unites_vitesse").equals("4")){
                // Example: 10 m/s times 2.237 is 22.37, shown as "22.37 MPH"; String.format uses
                // the default locale, so a French locale shows "22,37".
                vitesseValueTextView.setText(String.format("%.2f", (activity.myLocation.getSpeed()*2.237)) + " MPH");
            }

            // getAccuracy() is a radius in metres, truncated here, e.g. 12.8 becomes "12 m".
            qualiteValueTextView.setText((int)(activity.myLocation.getAccuracy()) + " m");

            // Each 5 m band of accuracy lowers the image by one step, from signal_gps_9 under 5 m
            // down to signal_gps_1 under 45 m; e.g. 12 m fails the 5 and 10 tests and matches
            // under 15, giving signal_gps_7, and any accuracy of 45 m or more shows signal_gps_0.
            if(activity.myLocation.getAccuracy() < 5){
                signalImageView.setImageResource(R.drawable.signal_gps_9);
            }else if(activity.myLocation.getAccuracy() < 10){
                signalImageView.setImageResource(R.drawable.signal_gps_8);
            }else if(activity.myLocation.getAccuracy() < 15){
                signalImageView.setImageResource(R.drawable.signal_gps_7);
            }else if(activity.myLocation.getAccuracy() < 20){
                signalImageView.setImageResource(R.drawable.signal_gps_6);
            }else if(activity.myLocation.getAccuracy() < 25){
                signalImageView.setImageResource(R.drawable.signal_gps_5);
            }else if(activity.myLocation.getAccuracy() < 30){
                signalImageView.setImageResource(R.drawable.signal_gps_4);
            }else if(activity.myLocation.getAccuracy() < 35){
                signalImageView.setImageResource(R.drawable.signal_gps_3);
            }else if(activity.myLocation.getAccuracy() < 40){
                signalImageView.setImageResource(R.drawable.signal_gps_2);
            }else if(activity.myLocation.getAccuracy() < 45){
                signalImageView.setImageResource(R.drawable.signal_gps_1);
            }else if(activity.myLocation.getAccuracy() < 50){
                signalImageView.setImageResource(R.drawable.signal_gps_0);
            }else{
                signalImageView.setImageResource(R.drawable.signal_gps_0);
            }

            // The bearing comes from the last entry of arrayOfLocations, not from myLocation; with
            // an empty list the bearing text is left as it was.
            if(activity.arrayOfLocations.size() > 0){
                Location candidate = activity.arrayOfLocations.get(activity.arrayOfLocations.size()-1);

                // The int cast truncates, e.g. a bearing of 271.8 shows "271°".
                capValueTextView.setText((int)(candidate.getBearing()) + "°");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference set in onActivityCreated, so the activity does not keep pointing at
        // a destroyed fragment or its views.
        activity.parametresFragment = null;
    }
}
