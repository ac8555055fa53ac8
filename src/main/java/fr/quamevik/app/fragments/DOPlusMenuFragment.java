/*
 * Builds the "more" menu screen from the `fragment_plus_menu` layout. `initViews` gives each entry
 * row a click listener and sets the Barlow regular font on its label. Some entries push a new
 * fragment through the activity (SOS, legend, about, subscription). Others hand an ACTION_VIEW
 * intent to the system for the manual PDF, the partners page and the privacy page, and the back
 * arrow goes to the map. The language preference picks which manual and web page are opened. The
 * subscription entry is made visible only when the "is_premium" preference is not "ok".
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;

public class DOPlusMenuFragment extends Fragment {
    private DOMainActivity activity;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a `DOMainActivity`, because every listener below calls its navigation
        // methods.
        activity = (DOMainActivity) context;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plus_menu, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // `initViews` needs `getView()` to be non-null, which holds here because the view was
        // created before this callback.
        initViews();
    }

    private void initViews(){
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow jumps to the map screen through `goToMap` instead of calling
                // `back`.
                activity.goToMap();
            }
        });






        LinearLayout sosLayout = getView().findViewById(R.id.sosLayout);
        sosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DOSosFragment sosFragment = new DOSosFragment();
                // Each tap builds a fresh fragment instance, and every entry here pushes with the
                // same true flag.
                activity.pushFragment(sosFragment, true);
            }
        });

        TextView sosTextview = getView().findViewById(R.id.sosTextView);
        sosTextview.setTypeface(DOFonts.getBarlowRegular(activity));







        LinearLayout legendeLayout = getView().findViewById(R.id.legendeLayout);
        legendeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DOLegendeFragment legendeFragment = new DOLegendeFragment();
                activity.pushFragment(legendeFragment, true);
            }
        });

        TextView legendeTextview = getView().findViewById(R.id.legendeTextView);
        legendeTextview.setTypeface(DOFonts.getBarlowRegular(activity));








        // Declared final so the manual listener can capture it. The premium check at the end also
        // reads it, at setup time.
        final DOAppPreferences preferences = new DOAppPreferences(activity);

        LinearLayout modeEmploiLayout = getView().findViewById(R.id.modeEmploiLayout);
        modeEmploiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The PDF name is built at click time from the current language, so "fr" gives
                // mode_emploi_fr.pdf. The application/pdf type limits the chooser to apps that
                // accept PDFs.
                intent.setDataAndType(Uri.parse("https://mooring.harbour-app.example/uploads/mode-emploi/mode_emploi_"+preferences.language()+".pdf"), "application/pdf");
                Intent newIntent = Intent.createChooser(intent, "");
                // NEW_TASK is set on the chooser intent, which is the one actually started.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(newIntent);
            }
        });

        TextView modeEmploiTextiew = getView().findViewById(R.id.modeEmploiTextView);
        modeEmploiTextiew.setTypeface(DOFonts.getBarlowRegular(activity));









        LinearLayout aproposLayout = getView().findViewById(R.id.aProposLayout);
        aproposLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DOAProposFragment apropFragment = new DOAProposFragment();
                activity.pushFragment(apropFragment, true);
            }
        });

        TextView apropTextView = getView().findViewById(R.id.aProposTextView);
        apropTextView.setTypeface(DOFonts.getBarlowRegular(activity));


        LinearLayout partenairesLayout = getView().findViewById(R.id.partenairesLayout);
        partenairesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The language is read afresh on each tap. Only "fr", "en", "it" and "es" map to a
                // page, and any other value leaves the intent with no data set before it is
                // started.
                DOAppPreferences preferences = new DOAppPreferences(activity);
                if (preferences.language().equals("fr")) {
                    i.setData(Uri.parse("https://harbour-app.example/partenaires/"));
                } else if (preferences.language().equals("en")) {
                    i.setData(Uri.parse("https://harbour-app.example/en/partners/"));
                } else if (preferences.language().equals("it")) {
                    i.setData(Uri.parse("https://harbour-app.example/it/partners-it"));
                } else if (preferences.language().equals("es")) {
                    i.setData(Uri.parse("https://harbour-app.example/es/socios/"));
                }
                activity.startActivity(i);
            }
        });

        TextView partenaitesTextView = getView().findViewById(R.id.partenairesTextView);
        partenaitesTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        LinearLayout politiqueLayout = getView().findViewById(R.id.politiqueLayout);
        politiqueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Uses the same four-language mapping as the partners entry, but to the privacy
                // policy pages.
                DOAppPreferences preferences = new DOAppPreferences(activity);
                if (preferences.language().equals("fr")) {
                    i.setData(Uri.parse("https://harbour-app.example/politique-de-confidentialite/"));
                } else if (preferences.language().equals("en")) {
                    i.setData(Uri.parse("https://harbour-app.example/en/privacy-policy/"));
                } else if (preferences.language().equals("it")) {
                    i.setData(Uri.parse("https://harbour-app.example/it/politica-sulla-riservatezza/"));
                } else if (preferences.language().equals("es")) {
                    i.setData(Uri.parse("https://harbour-app.example/es/politica-de-privacidad/"));
                }
                activity.startActivity(i);
            }
        });


        TextView politiqueTextView = getView().findViewById(R.id.politiqueTextView);
        politiqueTextView.setTypeface(DOFonts.getBarlowRegular(activity));


        // offer the subscription entry only to non-premium users
        if (preferences.getVariable("is_premium") == null || !preferences.getVariable("is_premium").equals("ok")) {
            LinearLayout premiumLayout = getView().findViewById(R.id.premiumLayout);
            premiumLayout.setVisibility(View.VISIBLE);
            premiumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DOAbonnementFragment abonnement = new DOAbonnementFragment();
                    activity.pushFragment(abonnement, true);
                }
            });

            TextView premiumTextView = getView().findViewById(R.id.premiumTextView);
            premiumTextView.setTypeface(DOFonts.getBarlowRegular(activity));
            // This separator view is shown together with the subscription row, so both appear only
            // in the non-premium case.
            View premiumView = getView().findViewById(R.id.premiumView);
            premiumView.setVisibility(View.VISIBLE);
        }
    }




}
