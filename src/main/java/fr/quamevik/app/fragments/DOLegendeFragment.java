/*
 * Shows the map legend screen. After the view is created, initViews sets the Barlow bold typeface
 * on the title and section headings and the regular one on each legend entry. It also wires the
 * close and back icons to the host activity. Finally it fills the AIS label with a list of vessel
 * type names built from string resources. The fragment holds no state other than the activity
 * reference taken in onAttach.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOFonts;

/**
 * Only the AIS label gets its text here; every other label keeps the text from the layout and only
 * has its typeface changed.
 */
public class DOLegendeFragment extends Fragment
{
    /**
     * Host activity, set in onAttach and used for the fonts and for both navigation actions.
     */
    private DOMainActivity activity;
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is added to any other activity.
        this.activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null root; the fragment manager adds the returned view to the container
        // afterwards.
        return inflater.inflate(R.layout.fragment_legende,null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the getView() calls in initViews return the inflated layout
        // rather than null.
        initViews();

    }

    /**
     * Each view is looked up by id and cast. An id absent from fragment_legende makes findViewById
     * return null, and the next call on it throws NullPointerException.
     */
    private void initViews()
    {
        ((ImageView)getView().findViewById(R.id.closeImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close leaves the legend for the map through the activity, rather than stepping
                // back one screen.
                activity.goToMap();
            }
        });
        ((ImageView)getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back delegates to the activity with true; unlike close, it returns to the
                // previous screen instead of going straight to the map.
                activity.back(true);
            }
        });

        ((TextView)getView().findViewById(R.id.fragmentTitleTextView)).setTypeface(DOFonts.getBarlowBold(activity));

        ((TextView)getView().findViewById(R.id.habitatsMarinTextView)).setTypeface(DOFonts.getBarlowBold(activity));

        ((TextView)getView().findViewById(R.id.herbierTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.sableTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.matteMorteTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.rocheTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.coralligeneTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.secRocheuxTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.isobathesTextView)).setTypeface(DOFonts.getBarlowRegular(activity));

        ((TextView)getView().findViewById(R.id.siteParticuliersTextView)).setTypeface(DOFonts.getBarlowBold(activity));

        ((TextView)getView().findViewById(R.id.plongeeTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.portTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.zoneMouillageTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.photographiesTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.zoneAncrageAbriteeTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.zoneSoumiseTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.zoneExposeeTextView)).setTypeface(DOFonts.getBarlowRegular(activity));

        ((TextView)getView().findViewById(R.id.reglementationTextView)).setTypeface(DOFonts.getBarlowBold(activity));

        ((TextView)getView().findViewById(R.id.cantonnementPecheTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.zoneNonPrelevementTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.aireMarineTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.zoneMouillageSecteurTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.zoneReglTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.zoneIntTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.mouillageIntTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.chasseIntTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.circuIntTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.plongeeIntTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.pecheIntTextView)).setTypeface(DOFonts.getBarlowRegular(activity));

        ((TextView)getView().findViewById(R.id.donneesAISTextView)).setTypeface(DOFonts.getBarlowBold(activity));
        ((TextView)getView().findViewById(R.id.enMerTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.ancreTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.utilQuamevikTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        // Kept in a variable because its text is also set further down, unlike the other labels,
        // which only get a typeface.
        TextView libelleDonneesAISVert =((TextView)getView().findViewById(R.id.libelleDonneesAISVert));
        libelleDonneesAISVert.setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.inconnuTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.autreTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.plaisanceTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.pecheTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.policeTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.cargoTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.petrolierTextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        // Joins four NAVTYPE strings with a comma and a space. With names A, B, C and D, the label
        // reads "A, B, C, D"; NAVTYPE_7 is not part of the list. Setting the text after the
        // typeface leaves the typeface in place.
        libelleDonneesAISVert.setText(getString(R.string.NAVTYPE_4)+", "
                +getString(R.string.NAVTYPE_5)+", "
                +getString(R.string.NAVTYPE_6)+", "
                +getString(R.string.NAVTYPE_8));



        ((TextView)getView().findViewById(R.id.regl1TextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.regl2TextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.regl3TextView)).setTypeface(DOFonts.getBarlowRegular(activity));
        ((TextView)getView().findViewById(R.id.regl4TextView)).setTypeface(DOFonts.getBarlowRegular(activity));
    }
}
