/*
 * Builds the account menu once the host activity exists. Each row gets its font and a click
 * handler that creates a new screen fragment and pushes it on the host. The back arrow goes to the
 * map, and the last row logs out. The host must be DOMainActivity, because onAttach casts to it
 * and every handler and badge read goes through it. The two badge views are kept as fields so
 * refreshNotif can copy the host's counters into them, both at setup and on each later resume.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOFonts;

/**
 * The account menu. Each entry pushes its screen over this one; the badges repeat the activity's
 * account and message badges.
 */
public class DOCompteMenuFragment extends Fragment {

    /**
     * Set in onAttach by a cast, so attaching to any other activity throws ClassCastException.
     */
    private DOMainActivity activity;
    private TextView notifMesAmisTextView;
    private TextView notifMessagerieTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so the layout root's layout parameters are not resolved
        // against the container; the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_compte_menu, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here, not in onCreateView, because getView() returns the view only
        // after onCreateView has returned.
        initViews();
    }

    private void initViews() {
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns to the map directly rather than popping this fragment.
                activity.goToMap();
            }
        });

        TextView titleTextView = getView().findViewById(R.id.titleTextView);
        titleTextView.setTypeface(DOFonts.getBarlowBold(activity));

        LinearLayout monProfilLayout = getView().findViewById(R.id.monProfilLayout);
        monProfilLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DOMonProfilFragment monProfilFragment = new DOMonProfilFragment();
                // Each click builds a new fragment, so no state carries over from an earlier visit
                // to that screen.
                activity.pushFragment(monProfilFragment, true);
            }
        });

        TextView monProfilTextView = getView().findViewById(R.id.monProfilTextView);
        monProfilTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        LinearLayout mesAmisLayout = getView().findViewById(R.id.mesAmisLayout);
        mesAmisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DOMesAmisV2Fragment mesAmisFragment = new DOMesAmisV2Fragment();
                activity.pushFragment(mesAmisFragment, true);
            }
        });

        TextView mesAmisTextView = getView().findViewById(R.id.mesAmisTextView);
        mesAmisTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        notifMesAmisTextView = getView().findViewById(R.id.notifMenuMesAmisTextView);
        notifMesAmisTextView.setTypeface(DOFonts.getBarlowBold(activity));

        LinearLayout messagerieLayout = getView().findViewById(R.id.messagerieLayout);
        messagerieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DOMessagerieFragment messagerieFragment = new DOMessagerieFragment();
                activity.pushFragment(messagerieFragment, true);
            }
        });

        TextView messagerieTextView = getView().findViewById(R.id.messagerieTextView);
        messagerieTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        notifMessagerieTextView = getView().findViewById(R.id.notifMenuMessagerieTextView);
        notifMessagerieTextView.setTypeface(DOFonts.getBarlowBold(activity));

        LinearLayout livreDeBordLayout = getView().findViewById(R.id.livreDeBordLayout);
        livreDeBordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DOMonLivreDeBordFragment livreDeBordFragment = new DOMonLivreDeBordFragment();
                activity.pushFragment(livreDeBordFragment, true);
            }
        });

        TextView livreDeBordTextView = getView().findViewById(R.id.livreDeBordTextView);
        livreDeBordTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        LinearLayout niveauLayout = getView().findViewById(R.id.niveauLayout);
        niveauLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DOMonNiveauFragment niveauFragment = new DOMonNiveauFragment();
                activity.pushFragment(niveauFragment, true);
            }
        });

        TextView niveauTextView = getView().findViewById(R.id.niveauTextView);
        niveauTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        LinearLayout deconnexionLayout = getView().findViewById(R.id.deconnexionLayout);
        deconnexionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.logout();
            }
        });

        TextView deconnexionTextView = getView().findViewById(R.id.deconnexionTextView);
        deconnexionTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // Must come after both badge fields are assigned above; calling it earlier would
        // dereference null fields.
        refreshNotif();
    }

    /**
     * Copies the activity's badges: the account badge on "friends and messages", the message
     * badge on "messages".
     */
    private void refreshNotif() {
        // The host badge's visibility decides the outcome. For example, a visible host badge
        // reading "3" makes this row show "3", while a hidden host badge hides the copy here
        // whatever text it still holds.
        if (activity.notifCompteTextView.getVisibility() == View.VISIBLE) {
            notifMesAmisTextView.setText(activity.notifCompteTextView.getText());
            notifMesAmisTextView.setVisibility(View.VISIBLE);
        } else {
            notifMesAmisTextView.setVisibility(View.GONE);
        }

        if (activity.notifMessagerieTextView.getVisibility() == View.VISIBLE) {
            notifMessagerieTextView.setText(activity.notifMessagerieTextView.getText());
            notifMessagerieTextView.setVisibility(View.VISIBLE);
        } else {
            notifMessagerieTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // back() calls onResume by hand when this menu shows again: the badges may have changed.
        if (notifMesAmisTextView != null) {
            // Runs only once initViews has assigned the badge views, because the fields are null
            // before that.
            refreshNotif();
        }
    }
}
