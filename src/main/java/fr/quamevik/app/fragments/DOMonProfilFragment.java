/*
 * Fills a profile screen from the values saved in the app preferences. A field whose preference is
 * null keeps its layout text. The login and email go into plain text views. The name and boat name
 * go into edit texts that are made non-focusable and kept public, so DOMesDonneesFragment, given a
 * reference to this fragment, can update them. The host must be DOMainActivity, which is used for
 * fonts, back navigation and pushing the edit screen.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;

/**
 * The user's profile as stored in the preferences, read only. "Modify" opens DOMesDonneesFragment,
 * which writes the saved name and boat name back into nomEditText and nomBateauEditText.
 */
public class DOMonProfilFragment extends Fragment {

    private DOMainActivity activity;
    /**
     * Public and assigned in initViews, so both stay null until onActivityCreated has run and must
     * not be written before then.
     */
    public EditText nomEditText;
    public EditText nomBateauEditText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mon_profil, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        // One preferences reader serves all four values below. Each value is read only at setup,
        // so later saves appear only through the two public edit texts.
        DOAppPreferences appPreferences = new DOAppPreferences(activity);

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        TextView titleTextView = getView().findViewById(R.id.titleTextView);
        titleTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView loginTextView = getView().findViewById(R.id.loginTextView);
        loginTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView loginValueTextView = getView().findViewById(R.id.loginValueTextView);
        loginValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // Each value is read twice, once for the null check and once to display it. A null value
        // leaves the layout's own text in place.
        if (appPreferences.getLogin() != null) {
            loginValueTextView.setText(appPreferences.getLogin());
        }

        TextView emailTextView = getView().findViewById(R.id.emailTextView);
        emailTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView emailValueTextView = getView().findViewById(R.id.emailValueTextView);
        emailValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        if (appPreferences.getEmail() != null) {
            emailValueTextView.setText(appPreferences.getEmail());
        }

        TextView nomTextView = getView().findViewById(R.id.nomTextView);
        nomTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        nomEditText = getView().findViewById(R.id.nomEditText);
        nomEditText.setTypeface(DOFonts.getBarlowRegular(activity));
        // Shown only: changes go through DOMesDonneesFragment.
        nomEditText.setFocusable(false);
        if (appPreferences.getNom() != null) {
            nomEditText.setText(appPreferences.getNom());
        }

        TextView nomBateauTextView = getView().findViewById(R.id.nomBateauTextView);
        nomBateauTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        nomBateauEditText = getView().findViewById(R.id.nomBateauEditText);
        nomBateauEditText.setTypeface(DOFonts.getBarlowRegular(activity));
        nomBateauEditText.setFocusable(false);
        if (appPreferences.getNomBateau() != null) {
            nomBateauEditText.setText(appPreferences.getNomBateau());
        }

        TextView modifierTextView = getView().findViewById(R.id.modifierTextView);
        modifierTextView.setTypeface(DOFonts.getBarlowBold(activity));
        modifierTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DOMesDonneesFragment mesDonneesFragment = new DOMesDonneesFragment();
                // Set before the push, so the edit screen already holds the reference when its own
                // lifecycle starts.
                mesDonneesFragment.monProfilFragment = DOMonProfilFragment.this;
                activity.pushFragment(mesDonneesFragment, true);
            }
        });
    }
}
