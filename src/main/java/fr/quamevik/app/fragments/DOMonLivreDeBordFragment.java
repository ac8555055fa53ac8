/*
 * Shows the user's saved spots as a two-column list, with a filter panel that picks one spot type
 * at a time. Once the view exists, initViews wires the back button, the panel and five mutually
 * exclusive options. Each option stores a numeric code in type and calls reloadData. reloadData
 * updates the header label and starts a GetSpots task, which reads spots and their images for that
 * code in the background and then fills the list or shows the empty message. The host must be a
 * DOMainActivity, whose loading overlay, back and pushFragment methods this screen uses.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.DAO.DOSpotsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DOSpotDoubleAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;

import java.util.ArrayList;

public class DOMonLivreDeBordFragment extends Fragment {

    /**
     * Set in onAttach from the host context; every handler here reaches the loading overlay and
     * navigation through it, so attachment must happen before initViews runs.
     */
    public DOMainActivity activity;

    private ListView postsListView;
    private TextView emptyTextView;


    /**
     * Filter code passed to the DAO: 0 for Tous, 1 for Plongee, 2 for Peche, 3 for Mouillage and
     * -1 for Observations, matching the labels chosen in reloadData; initViews sets it to 0.
     */
    private int type;
    /**
     * Mirror which option shows the checked image. After any selection exactly one flag is true,
     * but unchecking an option can leave all five false while type keeps its last value.
     */
    private boolean tousChecked;
    private boolean mouillageChecked;
    private boolean pecheChecked;
    private boolean plongeeChecked;
    private boolean obsChecked;


    /**
     * Last list loaded; reloadData and refresh reset it to an empty list, and each finished task
     * replaces it with its own result.
     */
    private ArrayList<DOSpot> arrayOfSpots;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other kind of
        // activity.
        activity = (DOMainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned view is what getView() yields later, so initViews and reloadData can find
        // their widgets in it.
        return inflater.inflate(R.layout.fragment_livre_de_bord, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs before `initViews`. The refresh ends after the first `GetSpots` query, and
        // the activity then calls `refresh` while this fragment is shown.
        activity.refreshSpots();
        // Safe to look up widgets here because onCreateView has already returned the inflated
        // view.
        initViews();
    }

    private void initViews() {

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        TextView mesSpotsTitreTextView = (TextView) getView().findViewById(R.id.mesSpotsTitreTextView);
        mesSpotsTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));

        // Final so that the option handlers below can close the panel after a choice; tapping
        // selectSpotLayout opens it.
        final RelativeLayout filtresLayout = (RelativeLayout) getView().findViewById(R.id.filtresLayout);

        RelativeLayout selectSpotLayout = (RelativeLayout) getView().findViewById(R.id.selectSpotLayout);
        selectSpotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filtresLayout.setVisibility(View.VISIBLE);
            }
        });

        TextView typeTitleTextView = (TextView) getView().findViewById(R.id.typeTitleTextView);
        typeTitleTextView.setTypeface(DOFonts.getBarlowBold(activity));

        final ImageView tousImageView = (ImageView) getView().findViewById(R.id.tousImageView);
        final ImageView mouillageImageView = (ImageView) getView().findViewById(R.id.mouillageImageView);
        final ImageView pecheImageView = (ImageView) getView().findViewById(R.id.pecheImageView);
        final ImageView plongeeImageView = (ImageView) getView().findViewById(R.id.plongeeImageView);
        final ImageView obsImageView = (ImageView) getView().findViewById(R.id.obsImageView);

        TextView tousTextView = (TextView) getView().findViewById(R.id.tousTextView);
        tousTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView mouillageTextView = (TextView) getView().findViewById(R.id.mouillageTextView);
        mouillageTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView pecheTextView = (TextView) getView().findViewById(R.id.pecheTextView);
        pecheTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView plongeeTextView = (TextView) getView().findViewById(R.id.plongeeTextView);
        plongeeTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView obsTextView = (TextView) getView().findViewById(R.id.obsTextView);
        obsTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // Default state has Tous checked and type 0, so the first load asks for every type.
        tousImageView.setImageResource(R.drawable.btn_check_on);
        type = 0;
        LinearLayout tousLayout = (LinearLayout) getView().findViewById(R.id.tousLayout);
        LinearLayout mouillageLayout = (LinearLayout) getView().findViewById(R.id.mouillageLayout);
        LinearLayout pecheLayout = (LinearLayout) getView().findViewById(R.id.pecheLayout);
        LinearLayout plongeeLayout = (LinearLayout) getView().findViewById(R.id.plongeeLayout);
        LinearLayout obsLayout = (LinearLayout) getView().findViewById(R.id.obsLayout);

        tousChecked = true;
        tousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the checked option only clears its flag and image; type, the list and
                // the panel stay as they were. Tapping it again takes the else branch and
                // reapplies the choice.
                if (tousChecked) {
                    tousChecked = false;
                    tousImageView.setImageResource(R.drawable.btn_check_off);
                } else {
                    // Selecting clears the other four flags and images, closes the panel, sets the
                    // new code and reloads. The other four handlers follow the same pattern with
                    // their own code.
                    tousChecked = true;
                    mouillageChecked = false;
                    pecheChecked = false;
                    plongeeChecked = false;
                    obsChecked = false;
                    tousImageView.setImageResource(R.drawable.btn_check_on);
                    mouillageImageView.setImageResource(R.drawable.btn_check_off);
                    pecheImageView.setImageResource(R.drawable.btn_check_off);
                    plongeeImageView.setImageResource(R.drawable.btn_check_off);
                    obsImageView.setImageResource(R.drawable.btn_check_off);
                    filtresLayout.setVisibility(View.GONE);
                    type = 0;
                    reloadData();
                }
            }
        });
        mouillageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mouillageChecked) {
                    mouillageChecked = false;
                    mouillageImageView.setImageResource(R.drawable.btn_check_off);
                } else {
                    mouillageChecked = true;
                    tousChecked = false;
                    pecheChecked = false;
                    plongeeChecked = false;
                    obsChecked = false;
                    mouillageImageView.setImageResource(R.drawable.btn_check_on);
                    tousImageView.setImageResource(R.drawable.btn_check_off);
                    pecheImageView.setImageResource(R.drawable.btn_check_off);
                    plongeeImageView.setImageResource(R.drawable.btn_check_off);
                    obsImageView.setImageResource(R.drawable.btn_check_off);
                    filtresLayout.setVisibility(View.GONE);
                    type = 3;
                    reloadData();
                }
            }
        });
        pecheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pecheChecked) {
                    pecheChecked = false;
                    pecheImageView.setImageResource(R.drawable.btn_check_off);
                } else {
                    pecheChecked = true;
                    tousChecked = false;
                    mouillageChecked = false;
                    plongeeChecked = false;
                    obsChecked = false;
                    pecheImageView.setImageResource(R.drawable.btn_check_on);
                    tousImageView.setImageResource(R.drawable.btn_check_off);
                    mouillageImageView.setImageResource(R.drawable.btn_check_off);
                    plongeeImageView.setImageResource(R.drawable.btn_check_off);
                    obsImageView.setImageResource(R.drawable.btn_check_off);
                    filtresLayout.setVisibility(View.GONE);
                    type = 2;
                    reloadData();
                }
            }
        });
        plongeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (plongeeChecked) {
                    plongeeChecked = false;
                    plongeeImageView.setImageResource(R.drawable.btn_check_off);
                } else {
                    plongeeChecked = true;
                    tousChecked = false;
                    mouillageChecked = false;
                    pecheChecked = false;
                    obsChecked = false;
                    plongeeImageView.setImageResource(R.drawable.btn_check_on);
                    tousImageView.setImageResource(R.drawable.btn_check_off);
                    mouillageImageView.setImageResource(R.drawable.btn_check_off);
                    pecheImageView.setImageResource(R.drawable.btn_check_off);
                    obsImageView.setImageResource(R.drawable.btn_check_off);
                    filtresLayout.setVisibility(View.GONE);
                    type = 1;
                    reloadData();
                }
            }
        });
        obsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (obsChecked) {
                    obsChecked = false;
                    obsImageView.setImageResource(R.drawable.btn_check_off);
                } else {
                    obsChecked = true;
                    tousChecked = false;
                    mouillageChecked = false;
                    pecheChecked = false;
                    plongeeChecked = false;
                    obsImageView.setImageResource(R.drawable.btn_check_on);
                    tousImageView.setImageResource(R.drawable.btn_check_off);
                    mouillageImageView.setImageResource(R.drawable.btn_check_off);
                    pecheImageView.setImageResource(R.drawable.btn_check_off);
                    plongeeImageView.setImageResource(R.drawable.btn_check_off);
                    filtresLayout.setVisibility(View.GONE);
                    type = -1;
                    reloadData();
                }
            }
        });

        emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
        emptyTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        postsListView = (ListView) getView().findViewById(R.id.postsListView);

        // The overlay is hidden in GetSpots.onPostExecute. reloadData does not show it, so a later
        // filter change reloads with no overlay.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        reloadData();
    }

    /**
     * Runs the same query as reloadData with whatever type is current, but shows the loading
     * overlay and leaves the header label untouched.
     */
    public void refresh() {

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        arrayOfSpots = new ArrayList<>();

        new GetSpots().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first display this follows the reloadData at the end of initViews, so two GetSpots
        // tasks are started. On each later resume the list is queried again with the current type.
        reloadData();

    }

    /**
     * Needs the view to exist, since it finds the label through getView(). A type outside the five
     * codes leaves the label text as it was.
     */
    public void reloadData() {

        TextView selectSpotTextView = (TextView) getView().findViewById(R.id.selectSpotTextView);
        selectSpotTextView.setTypeface(DOFonts.getBarlowBold(activity));

        if (type == 0) {
            selectSpotTextView.setText(getString(R.string.Tous));
        } else if (type == 1) {
            selectSpotTextView.setText(getString(R.string.Plongee));
        } else if (type == 2) {
            selectSpotTextView.setText(getString(R.string.Peche));
        } else if (type == 3) {
            selectSpotTextView.setText(getString(R.string.Mouillage));
        } else if (type == -1) {
            selectSpotTextView.setText(getString(R.string.Observations));
        }


        // Cleared before the task starts; the task's own list replaces it in onPostExecute.
        arrayOfSpots = new ArrayList<>();
        new GetSpots().startTask();
    }

    /**
     * Public so that the list adapter, which receives this fragment, can reach it. The spot is set
     * on the new fragment's field before pushFragment, so it is already in place when the host
     * adds the fragment.
     */
    public void selectSpot(DOSpot currentSpot) {
        DODetailSpotFragment detailSpotFragment = new DODetailSpotFragment();
        detailSpotFragment.currentSpot = currentSpot;
        activity.pushFragment(detailSpotFragment, true);
    }


    /**
     * Runs the query for the current `type` off the main thread. It keeps its result in the task,
     * and `onPostExecute` then copies it to `arrayOfSpots` on the main thread.
     */
    public class GetSpots extends DOAsyncTask {

        public DOResultFlux resultFlux;
        /**
         * Read once when the task is constructed on the main thread, so changing the filter while
         * the query runs does not alter what this task loads.
         */
        private final int spotType = type;
        /**
         * Belongs to this task alone, so overlapping tasks never load into the same list.
         */
        private ArrayList<DOSpot> spots;

        @Override
        protected Void doInBackground(Void... params) {
            // One query for the spots, then one more per spot for its images, so n spots cost n +
            // 1 DAO calls.
            spots = DOSpotsDAO.getSpotsForType(activity, spotType);

            for (DOSpot spot : spots) {
                spot.setArrayOfImages(DOSpotsDAO.getImagesForSpot(activity, spot.getIdSpot()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            // Hidden before either branch, so the early return below still leaves the overlay
            // hidden.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            arrayOfSpots = spots;
            if (arrayOfSpots.size() != 0) {
                postsListView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.INVISIBLE);

                // Group spots two by two, one pair per list row
                ArrayList<ArrayList<DOSpot>> allSpots = new ArrayList<>();
                ArrayList<DOSpot> currentArrayOfSpots = null;
                // With five spots a to e, the loop yields [a, b] and [c, d], and [e] is added
                // after the loop, giving three rows. Any odd count leaves one single-spot row at
                // the end.
                for (DOSpot spot : arrayOfSpots) {

                    if (currentArrayOfSpots != null) {
                        currentArrayOfSpots.add(spot);
                        allSpots.add(currentArrayOfSpots);
                        currentArrayOfSpots = null;
                    } else {
                        currentArrayOfSpots = new ArrayList<>();
                        currentArrayOfSpots.add(spot);
                    }
                }
                if (currentArrayOfSpots != null) {
                    allSpots.add(currentArrayOfSpots);
                }

                DOSpotDoubleAdapter adapter = new DOSpotDoubleAdapter(activity, R.layout.row_spot_double, allSpots);
                // The adapter keeps a reference to this fragment, whose public selectSpot opens a
                // spot's detail screen.
                adapter.detailSpotFragment = DOMonLivreDeBordFragment.this;
                postsListView.setAdapter(adapter);
            } else {
                // The view can be gone if the screen closed while the query ran; in that case no
                // widget is touched.
                if (getView() == null) {
                    return;
                }
                // Shadows the field of the same name and is looked up under the same id in the
                // current view.
                TextView emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
                emptyTextView.setText(R.string.empty_spot);
                emptyTextView.setVisibility(View.VISIBLE);
                postsListView.setVisibility(View.INVISIBLE);
            }

        }
    }
}
