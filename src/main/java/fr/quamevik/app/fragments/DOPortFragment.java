/*
 * Shows the detail screen of one port. onAttach keeps the host activity, and onActivityCreated
 * sets up the row inflater and calls initViews. initViews configures the shared image loader, sets
 * the title from the JSON in object, shows the activity's loading overlay and starts GetPort.
 * GetPort looks the port up by its id, stores it in the port field and, if the fragment is still
 * added, calls loadUI. loadUI fills the general list and eight themed sections with label/value
 * rows through addElementLine, hides sections left without rows, lays out the photo block and
 * wires the website, phone and mail actions.
 */
package fr.quamevik.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOPort;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the fields object and port and the activity reference across lifecycle callbacks, the
 * background task and click listeners, so all of these see the same state for one screen.
 */
public class DOPortFragment extends Fragment {
    // Variables
    private DOMainActivity activity;
    /**
     * Must hold "Nom_QUAMEVIK" (title) and "id_port" (port lookup) before onActivityCreated runs.
     * Nothing in this class assigns it.
     */
    public JSONObject object;
    /**
     * Written by GetPort.doInBackground and read by onPostExecute, loadUI and the click listeners.
     * It is null on a fresh instance until the lookup succeeds.
     */
    public DOPort port;
    /**
     * Filled in initViews with the library's shared singleton. loadUI calls displayImage on it, so
     * initViews must have run before loadUI.
     */
    private ImageLoader imageLoader;
    /**
     * Assigned in initViews. loadUI looks up the same view again into a local of the same name and
     * adds its rows to that local.
     */
    private LinearLayout portLayout;
    /**
     * Built from the activity in onActivityCreated. addElementLine inflates every row with it, so
     * it must be set before loadUI runs.
     */
    private LayoutInflater mInflater;
    public DOMapBoxFragment mapBoxFragment;

    /**
     * Android re-creates fragments through a public no-argument constructor, so inputs such as
     * object are set as fields after construction rather than passed in here.
     */
    public DOPortFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to DOMainActivity: attaching it to any other host throws
        // ClassCastException. Later code uses mainLoadingLayout, back and pushFragment on it.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is inflated without a parent, so the root's layout parameters are not resolved
        // against container. The returned view is what getView() returns in initViews and loadUI.
        View view = inflater.inflate(R.layout.fragment_port, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so getView() is already non-null when initViews looks up its
        // children.
        super.onActivityCreated(savedInstanceState);

        // The inflater must exist before GetPort finishes, because loadUI reaches addElementLine
        // through it.
        mInflater = LayoutInflater.from(activity);
        // initViews starts the port lookup, so everything it needs (activity, view, object) must
        // be ready by this point.
        initViews();
    }


    /**
     * Order matters here. The image loader is set up first because loadUI uses it once the port
     * arrives, the title is set from object, the overlay is shown, and only then is GetPort
     * started, whose completion hides the overlay again.
     */
    private void initViews() {
        // Display defaults for every image on this screen. Images are cached on disc and scaled to
        // fill their view exactly, and RGB_565 stores 2 bytes per pixel instead of the 4 of
        // ARGB_8888, halving bitmap memory.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The disc cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes. WeakMemoryCache keeps
        // decoded bitmaps only through weak references, so the garbage collector can reclaim them
        // under memory pressure.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();
        // getInstance returns one process-wide loader, so this configuration is shared with every
        // other screen that uses it.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // Boutons
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands navigation to the activity. The same method is called with false when the
                // port cannot be found.
                activity.back(true);
            }
        });

        // Titre
        TextView portTitreTextView = (TextView) getView().findViewById(R.id.portTitreTextView);
        // Section and title fonts come from DOFonts so this screen matches the rest of the app.
        portTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        try {
            // If "Nom_QUAMEVIK" is missing, the title keeps its layout text and only a stack trace is
            // printed.
            portTitreTextView.setText(object.getString("Nom_QUAMEVIK"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Loading
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        // The general list rows are appended to this container after the port arrives.
        portLayout = (LinearLayout) getView().findViewById(R.id.portLayout);

        // Load the port in the background
        GetPort getPort = new GetPort();
        // The overlay shown just above stays visible until GetPort.onPostExecute hides it.
        getPort.startTask();


    }

    /**
     * Resolves the port from the id in object, then, unless the user has already left the screen,
     * either builds the screen or leaves it.
     * resultFlux is not read in this class.
     */
    public class GetPort extends DOAsyncTask {
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // getInt throws JSONException when "id_port" is absent or not numeric. In that
                // case port keeps its previous value, which is null on a fresh fragment, and
                // onPostExecute then leaves the screen.
                port = DOPortsDAO.getPortForId(activity, object.getInt("id_port"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result travels through the port field, not through the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The overlay is hidden before the isAdded check, so it does not stay on screen when
            // the user has already left.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            // The user may have left the screen while the port loaded: nothing left to show.
            if (!isAdded()) {
                return;
            }
            // A null port means the lookup found nothing or the id could not be read. The screen
            // is then closed with back(false) instead of being built.
            if (port != null) {
                loadUI();
            } else {
                activity.back(false);
            }
        }
    }

    // Load UI
    public void loadUI() {

        TextView siteWebTextView = (TextView) getView().findViewById(R.id.siteWebTextView);
        siteWebTextView.setTypeface(DOFonts.getBarlowBold(activity));
        // Only null and empty are excluded here, not the "null" text. When there is no website,
        // the view keeps the visibility set in the layout.
        if (port.getWebsite() != null && port.getWebsite().length() > 0) {
            siteWebTextView.setVisibility(View.VISIBLE);
            siteWebTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read again at click time from port and opened as an ACTION_VIEW
                    // intent.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(port.getWebsite()));
                    try {
                        // ActivityNotFoundException is caught and ignored, so a device with no app
                        // for the URL does nothing on tap.
                        activity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
        }

        // Section titles
        TextView capaciteTitreTextView = (TextView) getView().findViewById(R.id.capaciteTitreTextView);
        capaciteTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView conditionsAccesTitreTextView = (TextView) getView().findViewById(R.id.conditionsAccesTitreTextView);
        conditionsAccesTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView carburantTitreTextView = (TextView) getView().findViewById(R.id.carburantTitreTextView);
        carburantTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView servicesPortuairesTitreTextView = (TextView) getView().findViewById(R.id.servicesPortuairesTitreTextView);
        servicesPortuairesTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView sanitairesTitreTextView = (TextView) getView().findViewById(R.id.sanitairesTitreTextView);
        sanitairesTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView transportTitreTextView = (TextView) getView().findViewById(R.id.transportTitreTextView);
        transportTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView tourismTitreTextView = (TextView) getView().findViewById(R.id.tourismTitreTextView);
        tourismTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView proximiteTitreTextView = (TextView) getView().findViewById(R.id.proximiteTitreTextView);
        proximiteTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        // The general list container. It is looked up again here and is the view every general row
        // below is added to.
        LinearLayout portLayout = (LinearLayout) getView().findViewById(R.id.portLayout);
        View viewMargin = new View(activity);
        // A 10 dp spacer at the top of the list. FILL_PARENT is the older name for MATCH_PARENT.
        // Each section below ends with the same spacer.
        viewMargin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DOUtils.getValueInDP(activity, 10)));
        portLayout.addView(viewMargin);

        // count is the position handed to addElementLine. For example, with no address but a phone
        // number, the phone row gets 0 (grey) and the VHF row gets 1 (white).
        int count = 0;
        String addressfinal = port.getAddress();
        // The same three-part emptiness test is used for almost every text field below: null,
        // empty string, or the text "null".
        if (addressfinal != null && port.getAddress().length() > 0 && !port.getAddress().equals("null")) {
            addElementLine(getString(R.string.Adresse), port.getAddress(), count, portLayout);
            count++;
        }

        String phonePortfinal = port.getPhone();
        if (phonePortfinal != null && phonePortfinal.length() > 0 && !phonePortfinal.equals("null")) {
            addElementLine(getString(R.string.Telephone_de_la_capitainerie), port.getPhone(), count, portLayout);
            count++;
        }

        // The VHF channel is always shown, whatever its value, and is turned into text by string
        // concatenation.
        addElementLine(getString(R.string.Canal_VHF), "" + port.getVhf(), count, portLayout);
        count++;

        String horaire_capitainerie_eteFinal = port.getSummerHour();
        if (horaire_capitainerie_eteFinal != null && horaire_capitainerie_eteFinal.length() > 0 && !horaire_capitainerie_eteFinal.equals("null")) {
            addElementLine(getString(R.string.Horaire_capitainerie_ete), port.getSummerHour(), count, portLayout);
            count++;
        }

        String horaire_capitainerie_hiverFinal = port.getWinterHours();
        if (horaire_capitainerie_hiverFinal != null && horaire_capitainerie_hiverFinal.length() > 0 && !horaire_capitainerie_hiverFinal.equals("null")) {
            addElementLine(getString(R.string.Horaire_capitainerie_hiver), port.getWinterHours(), count, portLayout);
            count++;
        }

        // The manager is tested only for null and empty, so a literal "null" value would be
        // displayed.
        if (port.getManager() != null && port.getManager().length() > 0) {
            addElementLine(getString(R.string.Maitre_de_port), port.getManager(), count, portLayout);
            count++;
        }

        String langueFinal = port.getLanguages();
        if (langueFinal != null && langueFinal.length() > 0 && !langueFinal.equals("null")) {
            addElementLine(getString(R.string.Langues_parlees), port.getLanguages(), count, portLayout);
            count++;
        }

        // Longitude and latitude are always shown, like the VHF channel, and always take the next
        // two positions.
        addElementLine(getString(R.string.Longitude), "" + port.getLongi(), count, portLayout);
        count++;
        addElementLine(getString(R.string.Latitude), "" + port.getLat(), count, portLayout);
        count++;


        // The plan image URL is built as kUrlImage + "uploads/" + the plan value. Tapping opens a
        // slideshow holding only that one image, at index 0.
        String planFinal = port.getPlan();
        if (planFinal != null && planFinal.length() > 0) {
            ImageView planImageView = new ImageView(activity);
            planImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            planImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180)));
            imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + port.getPlan(), planImageView);
            portLayout.addView(planImageView);
            planImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] planArray = {DOWebServicesConstantes.kUrlImage + "uploads/" + port.getPlan()};
                    DOPhotosDiaporamaFragment photosDiaporamaFragment = new DOPhotosDiaporamaFragment();
                    photosDiaporamaFragment.arrayOfPhotosPlans = planArray;
                    photosDiaporamaFragment.currentIndex = 0;
                    // The slideshow is configured through its public fields before being pushed.
                    // pushFragment receives false, as every push on this screen does.
                    activity.pushFragment(photosDiaporamaFragment, false);
                }
            });
        }

        // Closing spacer for the general list, added whether or not a plan image was shown.
        View viewMargin1 = new View(activity);
        viewMargin1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DOUtils.getValueInDP(activity, 10)));
        portLayout.addView(viewMargin1);

        // Capacité
        int countCapacite = 0;
        LinearLayout capaciteLayout = (LinearLayout) getView().findViewById(R.id.capaciteLayout);
        String residentFinal = port.getResidents();
        if (residentFinal != null && residentFinal.length() > 0 && !residentFinal.equals("null")) {
            addElementLine(getString(R.string.Places_residents_sur_pontons), port.getResidents(), countCapacite, capaciteLayout);
            countCapacite++;
        }

        String portasecFinal = port.getHarborSec();
        if (portasecFinal != null && portasecFinal.length() > 0 && !portasecFinal.equals("null")) {
            addElementLine(getString(R.string.Places_en_port_a_sec), port.getHarborSec(), countCapacite, capaciteLayout);
            countCapacite++;
        }

        String visiteurFinal = port.getVisitors();
        if (visiteurFinal != null && visiteurFinal.length() > 0 && !visiteurFinal.equals("null")) {
            addElementLine(getString(R.string.Place_visiteurs_sur_pontons), port.getVisitors(), countCapacite, capaciteLayout);
            countCapacite++;
        }

        String accueilFinal = port.getHome();
        if (accueilFinal != null && accueilFinal.length() > 0 && !accueilFinal.equals("null")) {
            addElementLine(getString(R.string.Ponton_d_accueil), port.getHome(), countCapacite, capaciteLayout);
            countCapacite++;
        }

        View viewMargin2 = new View(activity);
        viewMargin2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DOUtils.getValueInDP(activity, 10)));
        capaciteLayout.addView(viewMargin2);
        // The spacer was already added, but setting GONE on the section hides it along with
        // everything else.
        if (countCapacite == 0) {
            capaciteLayout.setVisibility(View.GONE);
        }

        // Photos
        LinearLayout photosLayout = (LinearLayout) getView().findViewById(R.id.photosLayout);
        // Photos are stored as one comma-separated string. For example, "a.jpg,b.jpg" splits into
        // two names, each loaded from kUrlImage + "uploads/" + name.
        if (port.getPhotos() != null && port.getPhotos().length() > 0 && !port.getPhotos().equals("null")) {
            photosLayout.setVisibility(View.VISIBLE);
            // String.split drops trailing empty strings, so "a.jpg," gives a single entry and
            // takes the one-photo branch.
            final String[] photosPorts = port.getPhotos().split(",");
            // One photo: a single full-width image 180 dp high, opening a one-image slideshow.
            if (photosPorts.length == 1) {
                ImageView imageViewPhotos = new ImageView(activity);
                imageViewPhotos.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViewPhotos.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180)));
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[0], imageViewPhotos);
                photosLayout.addView(imageViewPhotos);
                imageViewPhotos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] planArray = {DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[0]};
                        DOPhotosDiaporamaFragment photosDiaporamaFragment = new DOPhotosDiaporamaFragment();
                        photosDiaporamaFragment.arrayOfPhotosPlans = planArray;
                        photosDiaporamaFragment.currentIndex = 0;
                        activity.pushFragment(photosDiaporamaFragment, false);
                    }
                });
            } else if (photosPorts.length == 2) {
                LinearLayout photos2layout = new LinearLayout(activity);
                photos2layout.setOrientation(LinearLayout.HORIZONTAL);
                photos2layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180)));
                photosLayout.addView(photos2layout);

                ImageView imageViewPhotos = new ImageView(activity);

                imageViewPhotos.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                params1.weight = 1.0f;
                imageViewPhotos.setLayoutParams(params1);
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[0], imageViewPhotos);
                photos2layout.addView(imageViewPhotos);
                imageViewPhotos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both listeners build the same two-URL array and differ only in
                        // currentIndex.
                        String[] planArray = {DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[0], DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[1]};
                        DOPhotosDiaporamaFragment photosDiaporamaFragment = new DOPhotosDiaporamaFragment();
                        photosDiaporamaFragment.arrayOfPhotosPlans = planArray;
                        photosDiaporamaFragment.currentIndex = 0;
                        activity.pushFragment(photosDiaporamaFragment, false);
                    }
                });

                ImageView imageViewPhotos1 = new ImageView(activity);
                imageViewPhotos1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                params2.weight = 1.0f;
                imageViewPhotos1.setLayoutParams(params2);
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[1], imageViewPhotos1);
                photos2layout.addView(imageViewPhotos1);
                imageViewPhotos1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] planArray = {DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[0], DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[1]};
                        DOPhotosDiaporamaFragment photosDiaporamaFragment = new DOPhotosDiaporamaFragment();
                        photosDiaporamaFragment.arrayOfPhotosPlans = planArray;
                        photosDiaporamaFragment.currentIndex = 1;
                        activity.pushFragment(photosDiaporamaFragment, false);
                    }
                });
            } else if (photosPorts.length > 2) {
                ImageView imageViewPhotos = new ImageView(activity);
                imageViewPhotos.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViewPhotos.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180)));
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[0], imageViewPhotos);
                photosLayout.addView(imageViewPhotos);
                imageViewPhotos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = 0;
                        // Converts every photo name into its full URL in the original order, so
                        // the slideshow can page through photos not shown here.
                        String[] planArray = new String[photosPorts.length];
                        for (String photo : photosPorts) {
                            planArray[i] = DOWebServicesConstantes.kUrlImage + "uploads/" + photo;
                            i++;
                        }
                        DOPhotosDiaporamaFragment photosDiaporamaFragment = new DOPhotosDiaporamaFragment();
                        photosDiaporamaFragment.arrayOfPhotosPlans = planArray;
                        photosDiaporamaFragment.currentIndex = 0;
                        activity.pushFragment(photosDiaporamaFragment, false);
                    }
                });

                LinearLayout photos2layout = new LinearLayout(activity);
                photos2layout.setOrientation(LinearLayout.HORIZONTAL);
                photos2layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180)));
                photosLayout.addView(photos2layout);

                ImageView imageViewPhotos1 = new ImageView(activity);

                imageViewPhotos1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                params2.weight = 1.0f;
                imageViewPhotos1.setLayoutParams(params2);
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[1], imageViewPhotos1);
                photos2layout.addView(imageViewPhotos1);
                imageViewPhotos1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = 0;
                        String[] planArray = new String[photosPorts.length];
                        for (String photo : photosPorts) {
                            planArray[i] = DOWebServicesConstantes.kUrlImage + "uploads/" + photo;
                            i++;
                        }
                        DOPhotosDiaporamaFragment photosDiaporamaFragment = new DOPhotosDiaporamaFragment();
                        photosDiaporamaFragment.arrayOfPhotosPlans = planArray;
                        photosDiaporamaFragment.currentIndex = 1;
                        activity.pushFragment(photosDiaporamaFragment, false);
                    }
                });

                // The third photo is wrapped in a RelativeLayout so that the count text added
                // later can lie on top of it, since later children of a RelativeLayout are drawn
                // above earlier ones.
                RelativeLayout relativeLayout = new RelativeLayout(activity);
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                params3.weight = 1.0f;
                relativeLayout.setLayoutParams(params3);
                photos2layout.addView(relativeLayout);

                ImageView imageViewPhotos2 = new ImageView(activity);
                imageViewPhotos2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image fills the RelativeLayout at the same 180 dp height as its neighbour.
                RelativeLayout.LayoutParams params3ImageView = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                imageViewPhotos2.setLayoutParams(params3ImageView);
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + photosPorts[2], imageViewPhotos2);
                relativeLayout.addView(imageViewPhotos2);
                imageViewPhotos2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = 0;
                        String[] planArray = new String[photosPorts.length];
                        for (String photo : photosPorts) {
                            planArray[i] = DOWebServicesConstantes.kUrlImage + "uploads/" + photo;
                            i++;
                        }
                        DOPhotosDiaporamaFragment photosDiaporamaFragment = new DOPhotosDiaporamaFragment();
                        photosDiaporamaFragment.arrayOfPhotosPlans = planArray;
                        photosDiaporamaFragment.currentIndex = 2;
                        activity.pushFragment(photosDiaporamaFragment, false);
                    }
                });

                // The overlay shows how many photos are not visible. For example, 5 photos gives
                // "+" + (5 - 3) = "+2" over the third image.
                if (photosPorts.length > 3) {
                    TextView countPhotos = new TextView(activity);
                    // setTextSize(float) is in scaled pixels, so the 45 follows the user's
                    // font-size setting.
                    countPhotos.setTextSize(45);
                    countPhotos.setTextColor(Color.WHITE);
                    countPhotos.setGravity(Gravity.CENTER);
                    countPhotos.setText("+" + (photosPorts.length - 3));
                    // The text covers the full 180 dp cell, and Gravity.CENTER puts the count in
                    // its middle.
                    countPhotos.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180)));
                    relativeLayout.addView(countPhotos);
                }
            }
        } else {
            // With no usable photo string the whole photo block is removed from the layout.
            photosLayout.setVisibility(View.GONE);
        }

        // Conditions
        int countConditions = 0;
        LinearLayout conditionsAccesLayout = (LinearLayout) getView().findViewById(R.id.conditionsAccesLayout);
        String profondeurFinal = port.getDepth();
        if (profondeurFinal != null && profondeurFinal.length() > 0 && !profondeurFinal.equals("null")) {
            addElementLine(getString(R.string.Profondeur), port.getDepth(), countConditions, conditionsAccesLayout);
            countConditions++;
        }

        String amarrageFinal = port.getMooring();
        if (amarrageFinal != null && amarrageFinal.length() > 0 && !amarrageFinal.equals("null")) {
            addElementLine(getString(R.string.Amarrage), port.getMooring(), countConditions, conditionsAccesLayout);
            countConditions++;
        }

        String mouillageFinal = port.getAnchorage();
        if (mouillageFinal != null && mouillageFinal.length() > 0 && !mouillageFinal.equals("null")) {
            addElementLine(getString(R.string.Mouillage), port.getAnchorage(), countConditions, conditionsAccesLayout);
            countConditions++;
        }

        View viewMargin3 = new View(activity);
        viewMargin3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DOUtils.getValueInDP(activity, 10)));
        conditionsAccesLayout.addView(viewMargin3);
        if (countConditions == 0) {
            conditionsAccesLayout.setVisibility(View.GONE);
        }

        // Carburant
        int countCarburant = 0;
        LinearLayout carburantLayout = (LinearLayout) getView().findViewById(R.id.carburantLayout);
        String localisationCarburantFinal = port.getFuel();
        if (localisationCarburantFinal != null && localisationCarburantFinal.length() > 0 && !localisationCarburantFinal.equals("null")) {
            addElementLine(getString(R.string.Localisation_de_la_station_a_carburant), port.getFuel(), countCarburant, carburantLayout);
            countCarburant++;
        }

        String horaireCarburantFinal = port.getSchedule();
        if (horaireCarburantFinal != null && horaireCarburantFinal.length() > 0 && !horaireCarburantFinal.equals("null")) {
            addElementLine(getString(R.string.Horaire_de_la_station_a_carburant), port.getSchedule(), countCarburant, carburantLayout);
            countCarburant++;
        }

        String telephoneCarburantFinal = port.getFuelPhone();
        if (telephoneCarburantFinal != null && telephoneCarburantFinal.length() > 0 && !telephoneCarburantFinal.equals("null")) {
            addElementLine(getString(R.string.Telephone), port.getFuelPhone(), countCarburant, carburantLayout);
            countCarburant++;
        }

        View viewMargin4 = new View(activity);
        viewMargin4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DOUtils.getValueInDP(activity, 10)));
        carburantLayout.addView(viewMargin4);
        if (countCarburant == 0) {
            carburantLayout.setVisibility(View.GONE);
        }

        // Services Portuaires
        int countServicesPortuaires = 0;
        LinearLayout servicesPortuairesLayout = (LinearLayout) getView().findViewById(R.id.servicesPortuairesLayout);
        String intensiteBornesElectriquesFinal = port.getElecTerminal();
        if (intensiteBornesElectriquesFinal != null && intensiteBornesElectriquesFinal.length() > 0 && !intensiteBornesElectriquesFinal.equals("null")) {
            addElementLine(getString(R.string.Intensite_des_bornes_electriques), port.getElecTerminal(), countServicesPortuaires, servicesPortuairesLayout);
            countServicesPortuaires++;
        }

        String eauFinal = port.getWater();
        if (eauFinal != null && eauFinal.length() > 0 && !eauFinal.equals("null")) {
            addElementLine(getString(R.string.Eau_a_disposition), port.getWater(), countServicesPortuaires, servicesPortuairesLayout);
            countServicesPortuaires++;
        }

        String recyclingFinal = port.getRecycling();
        if (recyclingFinal != null && recyclingFinal.length() > 0 && !recyclingFinal.equals("null")) {
            addElementLine(getString(R.string.Recyclage), port.getRecycling(), countServicesPortuaires, servicesPortuairesLayout);
            countServicesPortuaires++;
        }

        String zoneTechniqueFinal = port.getTechArea();
        if (zoneTechniqueFinal != null && zoneTechniqueFinal.length() > 0 && !zoneTechniqueFinal.equals("null")) {
            addElementLine(getString(R.string.Zones_techniques_a_disposition), port.getTechArea(), countServicesPortuaires, servicesPortuairesLayout);
            countServicesPortuaires++;
        }

        String autresServicesFinal = port.getOtherServices();
        if (autresServicesFinal != null && autresServicesFinal.length() > 0 && !autresServicesFinal.equals("null")) {
            addElementLine(getString(R.string.Autres_services), port.getOtherServices(), countServicesPortuaires, servicesPortuairesLayout);
            countServicesPortuaires++;
        }

        String wifiFinal = port.getWifi();
        if (wifiFinal != null && wifiFinal.length() > 0 && !wifiFinal.equals("null")) {
            addElementLine(getString(R.string.Wifi), port.getWifi(), countServicesPortuaires, servicesPortuairesLayout);
            countServicesPortuaires++;
        }

        View viewMargin5 = new View(activity);
        viewMargin5.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DOUtils.getValueInDP(activity, 10)));
        servicesPortuairesLayout.addView(viewMargin5);
        if (countServicesPortuaires == 0) {
            servicesPortuairesLayout.setVisibility(View.GONE);
        }

        // Sanitaires
        int countSanitaires = 0;
        LinearLayout sanitairesLayout = (LinearLayout) getView().findViewById(R.id.sanitairesLayout);
        String wcFinal = port.getWc();
        if (wcFinal != null && wcFinal.length() > 0 && !wcFinal.equals("null")) {
            addElementLine(getString(R.string.WC), port.getWc(), countSanitaires, sanitairesLayout);
            countSanitaires++;
        }

        // The count rows take whichever position follows the optional rows before them, so the
        // alternating backgrounds stay consistent.
        addElementLine(getString(R.string.Nombre_de_WC), "" + port.getNbWC(), countSanitaires, sanitairesLayout);
        countSanitaires++;

        String douchesFinal = port.getShower();
        if (douchesFinal != null && douchesFinal.length() > 0 && !douchesFinal.equals("null")) {
            addElementLine(getString(R.string.Douches), port.getShower(), countSanitaires, sanitairesLayout);
            countSanitaires++;
        }

        addElementLine(getString(R.string.Nombre_de_douches), "" + port.getNbShower(), countSanitaires, sanitairesLayout);
        countSanitaires++;

        String bacsFinal = port.getBins();
        if (bacsFinal != null && bacsFinal.length() > 0 && !bacsFinal.equals("null")) {
            addElementLine(getString(R.string.Bac_vaisselle), port.getBins(), countSanitaires, sanitairesLayout);
            countSanitaires++;
        }

        String laverieFinal = port.getLaundry();
        if (laverieFinal != null && laverieFinal.length() > 0 && !laverieFinal.equals("null")) {
            addElementLine(getString(R.string.Laverie), port.getLaundry(), countSanitaires, sanitairesLayout);
            countSanitaires++;
        }

        String acces_pmrFinal = port.getPmr();
        if (acces_pmrFinal != null && acces_pmrFinal.length() > 0 && !acces_pmrFinal.equals("null")) {
            addElementLine(getString(R.string.Acces_pmr), port.getPmr(), countSanitaires, sanitairesLayout);
            countSanitaires++;
        }

        View viewMargin6 = new View(activity);
        viewMargin6.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DOUtils.getValueInDP(activity, 10)));
        sanitairesLayout.addView(viewMargin6);
        if (countSanitaires == 0) {
            sanitairesLayout.setVisibility(View.GONE);
        }

        // Transport
        int countTransport = 0;
        LinearLayout transportLayout = (LinearLayout) getView().findViewById(R.id.transportLayout);
        String aeroportFinal = port.getAirport();
        if (aeroportFinal != null && aeroportFinal.length() > 0 && !aeroportFinal.equals("null")) {
            addElementLine(getString(R.string.Aeroport), port.getAirport(), countTransport, transportLayout);
            countTransport++;
        }

        String gareFinal = port.getStation();
        if (gareFinal != null && gareFinal.length() > 0 && !gareFinal.equals("null")) {
            addElementLine(getString(R.string.Gare), port.getStation(), countTransport, transportLayout);
            countTransport++;
        }

        String taxiFinal = port.getTaxi();
        if (taxiFinal != null && taxiFinal.length() > 0 && !taxiFinal.equals("null")) {
            addElementLine(getString(R.string.Taxi), port.getTaxi(), countTransport, transportLayout);
            countTransport++;
        }

        View viewMargin7 = new View(activity);
        viewMargin7.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DOUtils.getValueInDP(activity, 10)));
        transportLayout.addView(viewMargin7);
        if (countTransport == 0) {
            transportLayout.setVisibility(View.GONE);
        }

        // Tourisme
        int countTourisme = 0;
        LinearLayout tourismLayout = (LinearLayout) getView().findViewById(R.id.tourismLayout);
        String telOfficeTourismeFinal = port.getTourism();
        if (telOfficeTourismeFinal != null && telOfficeTourismeFinal.length() > 0 && !telOfficeTourismeFinal.equals("null")) {
            addElementLine(getString(R.string.Telephone_de_l_office_de_tourisme), port.getTourism(), countTourisme, tourismLayout);
            countTourisme++;
        }

        View viewMargin8 = new View(activity);
        viewMargin8.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DOUtils.getValueInDP(activity, 10)));
        tourismLayout.addView(viewMargin8);
        if (countTourisme == 0) {
            tourismLayout.setVisibility(View.GONE);
        }

        // Proximité
        int countProximite = 0;
        LinearLayout proximiteLayout = (LinearLayout) getView().findViewById(R.id.proximiteLayout);
        String clubsFinal = port.getClubs();
        if (clubsFinal != null && clubsFinal.length() > 0 && !clubsFinal.equals("null")) {
            addElementLine(getString(R.string.Clubs), port.getClubs(), countProximite, proximiteLayout);
            countProximite++;
        }

        String shopsFinal = port.getShops();
        if (shopsFinal != null && shopsFinal.length() > 0 && !shopsFinal.equals("null")) {
            addElementLine(getString(R.string.Commerces), port.getShops(), countProximite, proximiteLayout);
            countProximite++;
        }

        View viewMargin9 = new View(activity);
        viewMargin9.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DOUtils.getValueInDP(activity, 10)));
        proximiteLayout.addView(viewMargin9);
        if (countProximite == 0) {
            proximiteLayout.setVisibility(View.GONE);
        }

        // Buttons
        ImageView phoneActionButton = (ImageView) getView().findViewById(R.id.phoneActionButton);
        // Uses the same phone value and the same test as the general list, so the call button
        // appears exactly when the phone row did.
        if (phonePortfinal != null && phonePortfinal.length() > 0 && !phonePortfinal.equals("null")) {
            phoneActionButton.setVisibility(View.VISIBLE);
            phoneActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the permission check returns false, the tap does nothing further.
                    // Whatever the helper does to obtain the permission happens inside DOUtils.
                    if (!DOUtils.checkPermissionPhone(activity)) {
                        return;
                    }
                    // Spaces are removed before building the tel: URI. For example, "01 23 45"
                    // becomes "tel:012345". ACTION_CALL places the call directly rather than
                    // opening the dialer.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phonePortfinal.replace(" ", "")));
                    activity.startActivity(intent);
                }
            });

        } else {
            phoneActionButton.setVisibility(View.GONE);
        }

        ImageView mailActionButton = (ImageView) getView().findViewById(R.id.mailActionButton);
        String mailPortFinal = port.getEmail();
        // Applies the same emptiness test as the text rows. Without a usable email address the
        // button is removed from the layout.
        if (mailPortFinal != null && mailPortFinal.length() > 0 && !mailPortFinal.equals("null")) {
            mailActionButton.setVisibility(View.VISIBLE);
            mailActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // EXTRA_EMAIL expects an array of recipients, here the port's single address,
                    // with an empty subject and body.
                    sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailPortFinal});
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    // The chooser, with an empty title, lets the user pick which app sends the
                    // message. FLAG_ACTIVITY_NEW_TASK is set on the chooser intent.
                    Intent intent = Intent.createChooser(sharingIntent, "");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            });
        } else {
            mailActionButton.setVisibility(View.GONE);
        }
    }

    // Add element line
    public void addElementLine(String libelleElement, String contentElement, int position, LinearLayout layoutOfElement) {
        // The row is inflated against its future parent so that its layout parameters match that
        // container type. attachToRoot is false, so it is added explicitly at the end, after it
        // has been filled in.
        LinearLayout elementLayout = (LinearLayout) mInflater.inflate(R.layout.view_line_port, layoutOfElement, false);

        TextView libelleTextView = (TextView) elementLayout.findViewById(R.id.libelleTextView);
        libelleTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView valueTextView = (TextView) elementLayout.findViewById(R.id.valueTextView);
        valueTextView.setTypeface(DOFonts.getBarlowBold(activity));

        // View
        LinearLayout lineLayout = (LinearLayout) elementLayout.findViewById(R.id.lineLayout);

        // Libelle
        libelleTextView.setText(libelleElement);

        // Content
        valueTextView.setText(contentElement);

        // Alternate the row background
        if (position % 2 == 0) {
            // rgb(248, 248, 248) is a very light grey. It alternates with pure white, so
            // neighbouring rows can be told apart.
            lineLayout.setBackgroundColor(Color.rgb(248, 248, 248));
        } else {
            lineLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        }

        // Add
        layoutOfElement.addView(elementLayout);
    }

}
