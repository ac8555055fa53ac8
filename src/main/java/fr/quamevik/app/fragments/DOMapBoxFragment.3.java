package fr.quamevik.app.fragments;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.hbb20.CountryCodePicker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import fr.quamevik.app.DAO.DOShomDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.bottomsheets.DOChoixReglementationBottomSheetFragment;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOReglementation;
import fr.quamevik.app.models.DOShom;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Map screen fragment. It holds the top bar animation, the personal-data and regulation popups,
 * and the SHOM chart overlay drawn as raster layers over the Mapbox map.
 */
public class DOMapBoxFragment extends Fragment {

    private DOMainActivity activity;
    public boolean verrouBoatASI = false;
    public boolean menuIsHidden = true;
    public MapboxMap mapboxMap;
    private ArrayList<RasterLayer> arrayOfLayersSHOM;
    private ArrayList<ImageSource> arrayOfSourcesSHOM;
    private boolean showShom;
    private boolean verrouShom = false;
    private ArrayList<DOReglementation> arrayOfReglementation;

    /**
     * Does nothing unless menuIsHidden is true. It animates the top bar height from 94 dp to 45 dp
     * over 300 ms.
     */
    public void expendTopBar(){
        if(!menuIsHidden){
            return;
        }
        menuIsHidden = false;
        final RelativeLayout topBarLayout = getView().findViewById(R.id.topBarLayout);

        ValueAnimator slideAnimator = ValueAnimator
                .ofInt(DOUtils.getValueInDP(activity, 94), DOUtils.getValueInDP(activity, 45))
                .setDuration(300);

        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Changing the params alone does not resize the view. requestLayout makes each
                // frame take effect.
                topBarLayout.getLayoutParams().height = value;
                topBarLayout.requestLayout();
            }
        });

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.play(slideAnimator);
        animationSet.start();

    }

    /**
     * Mirror of expendTopBar. It runs only when menuIsHidden is false and animates the height from
     * 45 dp back to 94 dp.
     */
    public void collapseTopBar(){
        if(menuIsHidden){
            return;
        }
        menuIsHidden = true;
        final RelativeLayout topBarLayout = getView().findViewById(R.id.topBarLayout);
        ValueAnimator slideAnimator = ValueAnimator
                .ofInt(DOUtils.getValueInDP(activity, 45), DOUtils.getValueInDP(activity, 94))
                .setDuration(300);

        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                topBarLayout.getLayoutParams().height = value;
                topBarLayout.requestLayout();
            }
        });

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.play(slideAnimator);
        animationSet.start();

    }

    public void refreshASI(){
        // While verrouBoatASI is set, refreshASI does nothing.
        if(verrouBoatASI){
            return;
        }
        deleteDonneesASI();
    }

    private EditText telEditText;
    private RelativeLayout formLayout;
    private TextView dateNaissanceTextView;
    /**
     * Stays null until a date is picked. The validate button refuses to send while it is null.
     */
    private Date dateNaissance;

    private CheckBox femmeCheckbox;
    private CheckBox hommeCheckbox;

    private CountryCodePicker countryCodePicker;


    public void showInfoDonneesPerso() {
        // Returns when there is no view yet, since every step below looks up child views.
        if(getView() == null){
            return;
        }
        formLayout = getView().findViewById(R.id.formLayout);
        formLayout.setVisibility(View.VISIBLE);
        LinearLayout contentLayout = getView().findViewById(R.id.contentFormLayout);
        // Swallows clicks so that tapping the form does not close the popup
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        TextView titreDonneesPersoTextView = getView().findViewById(R.id.titreDonneesPersoTextView);
        titreDonneesPersoTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView detailDonneesPersoTextView = getView().findViewById(R.id.detailDonneesPersoTextView);
        detailDonneesPersoTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        telEditText = getView().findViewById(R.id.telEditText);
        telEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));

        dateNaissanceTextView = getView().findViewById(R.id.dateNaissanceTextView);
        dateNaissanceTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        dateNaissanceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DOMapBoxFragment.DatePickerFragment datePickerFragment = new DOMapBoxFragment.DatePickerFragment();
                datePickerFragment.currentFragment = DOMapBoxFragment.this;
                datePickerFragment.show(activity.getSupportFragmentManager(), "datePickerEvenement");
            }
        });

        femmeCheckbox = getView().findViewById(R.id.femmeCheckbox);
        hommeCheckbox = getView().findViewById(R.id.hommeCheckbox);

        // Checking one box clears the other. Unchecking leaves both clear, which the validate
        // button rejects.
        femmeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(femmeCheckbox.isChecked()){
                    hommeCheckbox.setChecked(false);
                }
            }
        });
        hommeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hommeCheckbox.isChecked()){
                    femmeCheckbox.setChecked(false);
                }
            }
        });

        TextView femmeTextView = getView().findViewById(R.id.femmeTextView);
        femmeTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView hommeTextView = getView().findViewById(R.id.hommeTextView);
        hommeTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        countryCodePicker = getView().findViewById(R.id.countryCodePicker);
        countryCodePicker.setCountryForNameCode("fr");
        countryCodePicker.getTextView_selectedCountry().setTextSize(14);
        countryCodePicker.getTextView_selectedCountry().setTextColor(getResources().getColor(R.color.colorAccent));
        countryCodePicker.getTextView_selectedCountry().setTypeface(DOFonts.getBarlowRegular(getActivity()));

        TextView validerDonneesPersoTextView = getView().findViewById(R.id.validerDonneesPersoTextView);
        validerDonneesPersoTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView annulerDonnesTextView = getView().findViewById(R.id.annulerDonnesTextView);
        annulerDonnesTextView.setTypeface(DOFonts.getBarlowBold(activity));


        validerDonneesPersoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order (phone, birth date, sex), and only the first failure is
                // reported.
                if(telEditText.getText().length() == 0){
                    new AlertDialog.Builder(activity).setMessage(getString(R.string.error_reservation_mooring_5)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();
                    return;
                }
                if(dateNaissance == null){
                    new AlertDialog.Builder(activity).setMessage(getString(R.string.Merci_de_renseigner_votre_date_de_naissance)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();
                    return;
                }
                if(hommeCheckbox.isChecked() == false && femmeCheckbox.isChecked() == false){
                    new AlertDialog.Builder(activity).setMessage(getString(R.string.Merci_de_renseigner_votre_sexe)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();
                    return;
                }

                // The overlay is shown only after all three checks pass. An early return therefore
                // never leaves it up.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                // Drop the national leading 0, the country code is prepended below
                if(telEditText.getText().toString().substring(0, 1).equals("0")){
                    telEditText.setText(telEditText.getText().toString().substring(1, telEditText.getText().toString().length()));
                }

                // Sends the birth date as an ISO date, e.g. "1985-03-07".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                DOMapBoxFragment.UpdateUser updateUser = new DOMapBoxFragment.UpdateUser();
                updateUser.date = simpleDateFormat.format(dateNaissance);
                String numeroTelephone = countryCodePicker.getSelectedCountryCodeWithPlus() + telEditText.getText().toString();
                updateUser.tel = numeroTelephone;
                // Exactly one box is checked here: the checks above rule out neither, and the
                // click listeners rule out both. Homme sends 1, femme sends 0.
                updateUser.sexe = hommeCheckbox.isChecked() ? 1 : 0;
                updateUser.startTask();
            }
        });

        // Tapping the dimmed area around the form closes it like the cancel button.
        formLayout .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInfoDonneesPerso();
            }
        });
        annulerDonnesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInfoDonneesPerso();
            }
        });
    }

    public void hideInfoDonneesPerso() {
        // The "ok" flag is saved on cancel, on a tap outside the form and after the update. Any
        // way of closing the popup marks it as seen.
        new DOAppPreferences(activity).saveVariable("popup_donnees_perso", "ok");
        formLayout.setVisibility(View.GONE);
    }

    private RelativeLayout formRegLayout;
    public void showInfoReglementation() {
        if(getView() == null){
            return;
        }
        formRegLayout = getView().findViewById(R.id.formRegLayout);
        formRegLayout.setVisibility(View.VISIBLE);
        LinearLayout contentLayout = getView().findViewById(R.id.contentRegFormLayout);
        // Swallows clicks so that tapping the form does not close the popup
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        TextView titreReglTextView = getView().findViewById(R.id.titreReglTextView);
        titreReglTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView detailReglTextView = getView().findViewById(R.id.detailReglTextView);
        detailReglTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView validerReglTextView = getView().findViewById(R.id.validerReglTextView);
        validerReglTextView.setTypeface(DOFonts.getBarlowBold(activity));

        validerReglTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInfoReglementation();
            }
        });

        formRegLayout .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInfoReglementation();
            }
        });
    }

    public void hideInfoReglementation() {
        new DOAppPreferences(activity).saveVariable("popup_reglementation", "ok");
        formRegLayout.setVisibility(View.GONE);

        // arrayOfReglementation must be non-null here. One entry is shown directly with false.
        // Several entries open a chooser, and the picked one is shown with true. An empty list
        // shows nothing.
        if(arrayOfReglementation.size() == 1){
            DOReglementation reglementation = arrayOfReglementation.get(0);
            showReglementation(reglementation.getObject(), reglementation.getSelectLayer(), reglementation.getFeature(), false);
        }else if(arrayOfReglementation.size() > 0){
            final DOChoixReglementationBottomSheetFragment choixReglementationBottomSheetFragment = new DOChoixReglementationBottomSheetFragment();
            choixReglementationBottomSheetFragment.arrayOfReglementations = arrayOfReglementation;
            choixReglementationBottomSheetFragment.show(activity.getSupportFragmentManager(), choixReglementationBottomSheetFragment.getTag());
            choixReglementationBottomSheetFragment.setObsBottomSheetReglementationFragmentListener(new DOChoixReglementationBottomSheetFragment.OnChoixReglementationBottomSheetFragmentListener() {
                @Override
                public void selectReglBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment nsbs, DOReglementation reglementation) {
                    // The sheet is dismissed before the regulation is shown.
                    nsbs.dismiss();
                    showReglementation(reglementation.getObject(), reglementation.getSelectLayer(), reglementation.getFeature() , true);
                }
                @Override
                public void closeBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment nsbs) {
                }
            });
        }
    }

    private ImageView shomActionImageView;
    private LinearLayout bigValueLayout;
    private TextView bigValueTextView;
    private TextView bigValueUniteTextView;
    private int typeBig;

    /**
     * Safe to call before any chart load: null lists are skipped.
     */
    public void hideShom() {
        showShom = false;
        shomActionImageView.setVisibility(View.GONE);
        // Resets the minimum zoom to 0 so the map can be zoomed out freely once charts are hidden.
        mapboxMap.setMinZoomPreference(0);
        if(arrayOfLayersSHOM != null){
            for (RasterLayer rasterLayer : arrayOfLayersSHOM) {
                // Layers are removed before sources because Mapbox will not remove a source that a
                // layer still uses.
                mapboxMap.getStyle().removeLayer(rasterLayer);
            }
        }
        if(arrayOfSourcesSHOM != null){
            for (ImageSource imageSource : arrayOfSourcesSHOM) {
                mapboxMap.getStyle().removeSource(imageSource);
            }
        }
    }
    public void showShom() {
        showShom = true;
        // typeBig is set to -1 and the big value views are hidden while charts are shown.
        typeBig = -1;
        bigValueTextView.setVisibility(View.INVISIBLE);
        bigValueLayout.setVisibility(View.INVISIBLE);
        bigValueUniteTextView.setVisibility(View.INVISIBLE);
        shomActionImageView.setVisibility(View.VISIBLE);
        // The refresh button always re-zooms to 13 before reloading, even on tablets.
        shomActionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                CameraPosition oldPosition = new CameraPosition.Builder()
                        .zoom(13) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                mapboxMap.setCameraPosition(oldPosition);
                if(arrayOfLayersSHOM != null){
                    for (RasterLayer rasterLayer : arrayOfLayersSHOM) {
                        mapboxMap.getStyle().removeLayer(rasterLayer);
                    }
                }
                if(arrayOfSourcesSHOM != null){
                    for (ImageSource imageSource : arrayOfSourcesSHOM) {
                        if(mapboxMap.getStyle().getSource(imageSource.getId()) != null){
                            mapboxMap.getStyle().removeSource(imageSource);
                        }
                    }
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showShomLaunch();
                    }
                }, 1000);
            }
        });

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // Tablets load charts at zoom 14 and phones at zoom 13. This zoom sets how large an area
        // showShomLaunch queries.
        if (DOUtils.isTablet(activity)) {
            CameraPosition oldPosition = new CameraPosition.Builder()
                    .zoom(14) // Sets the zoom
                    .build(); // Creates a CameraPosition from the builder
            mapboxMap.setCameraPosition(oldPosition);
        }else{
            CameraPosition oldPosition = new CameraPosition.Builder()
                    .zoom(13) // Sets the zoom
                    .build(); // Creates a CameraPosition from the builder
            mapboxMap.setCameraPosition(oldPosition);
        }

        if(arrayOfLayersSHOM != null){
            for (RasterLayer rasterLayer : arrayOfLayersSHOM) {
                mapboxMap.getStyle().removeLayer(rasterLayer);
            }
        }
        if(arrayOfSourcesSHOM != null){
            for (ImageSource imageSource : arrayOfSourcesSHOM) {
                // Only sources still in the style are removed, so a list that was only partly
                // added is handled.
                if(mapboxMap.getStyle().getSource(imageSource.getId()) != null){
                    mapboxMap.getStyle().removeSource(imageSource);
                }
            }
        }
        // showShomLaunch reads the visible region, so it has to run after the zoom change above.
        // It runs 1000 ms later on the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showShomLaunch();
            }
        }, 1000);

    }

    public void showShomLaunch() {
        // While verrouShom is set, calls return without touching the map or the overlay.
        if(verrouShom){
            return;
        }
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // Both lists are replaced on every call, so the layers and sources from an earlier call
        // must already be removed from the style (showShom does this). Otherwise they are no
        // longer tracked and hideShom cannot remove them.
        arrayOfLayersSHOM = new ArrayList<>();
        arrayOfSourcesSHOM = new ArrayList<>();
        // The box is built from three corners: nearLeft gives the south edge, farLeft the north
        // and west edges, farRight the east edge. It matches the visible area only while the map
        // is north-up and untilted.
        double minLatitude = mapboxMap.getProjection().getVisibleRegion().nearLeft.getLatitude();
        double maxLatitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLatitude();
        double minLongitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLongitude();
        double maxLongitude = mapboxMap.getProjection().getVisibleRegion().farRight.getLongitude();
        ArrayList<DOShom> arrayOfShom = DOShomDAO.getShom(activity, minLatitude, maxLatitude, minLongitude, maxLongitude);
        // When nothing is found the loading overlay is hidden here. Otherwise it stays up while
        // the download task runs.
        if(arrayOfShom.size() == 0){
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            Toast.makeText(activity, getString(R.string.SHOM_EMPTY), Toast.LENGTH_LONG).show();
        }else{
            DOMapBoxFragment.DownloadShomImage downloadShomImage = new DOMapBoxFragment.DownloadShomImage();
            downloadShomImage.arrayOfShom = arrayOfShom;
            downloadShomImage.startTask();
        }
    }

    // --------------------------------------------------------------------------
    // Classe AsyncTask : MAJ User
    // --------------------------------------------------------------------------

    public class UpdateUser extends DOAsyncTask{

        public DOResultFlux resultFlux;
        public String date;
        public int sexe;
        public String tel;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread. date, sexe and tel must be set before startTask.
            resultFlux = DOCompteWebServices.updateUser(activity, sexe, date, tel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the request. It hides the overlay and the popup
            // whatever resultFlux holds.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            hideInfoDonneesPerso();
        }
    }

}
