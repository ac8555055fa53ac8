/*
 * Builds a detail screen for one anchorage spot. Once the host activity exists, it fills the
 * inflated layout's title and description from the public anchorageSpot field, then fills three
 * sections (spot data, nearby facilities, access conditions). It also adds a plan image, a wind
 * rose image and a photo grid, each only when its text is present. Data rows go through
 * addElementLine and addElementLineNote, which inflate one row per call and shade it grey or white
 * from the index passed in. Tapping any image builds an array of full image URLs and pushes a
 * DOPhotosDiaporamaFragment through the activity, opened at the tapped picture.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DOSpotAnchorageFragment extends Fragment {

    /**
     * Host activity, captured in onAttach; used as the Context for views, fonts and the image
     * loader, and for navigation.
     */
    private DOMainActivity activity;
    /**
     * Must be assigned by whoever creates this fragment before onActivityCreated runs, because
     * initViews reads it with no null check.
     */
    public DOAnchorageSpot anchorageSpot;
    public DOMapBoxFragment mapBoxFragment;
    /**
     * Process-wide ImageLoader singleton, configured at the start of initViews before any image is
     * requested.
     */
    private ImageLoader imageLoader;
    /**
     * Set in onActivityCreated before initViews, since every addElementLine and addElementLineNote
     * call inflates its row with it.
     */
    private LayoutInflater mInflater;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than DOMainActivity.
        this.activity = (DOMainActivity) context;
    }

    /**
     * Inflating with a null parent means the root view of fragment_spot_anchorage gets no layout
     * params from a container here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_spot_anchorage, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mInflater must exist before initViews, which adds rows through the two helper methods.
        mInflater = LayoutInflater.from(activity);
        initViews();
    }

    private void initViews(){

        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory for
        // the 180dp photo strips built below.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // A WeakMemoryCache lets the garbage collector reclaim decoded bitmaps; the disk cache is
        // capped at 100 * 1024 * 1024 = 104,857,600 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // getInstance returns the same loader object to every caller in the process, so this
        // configuration is shared with other users of ImageLoader.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation is delegated entirely to the activity.
                activity.back(true);
            }
        });

        TextView portTitreTextView = (TextView) getView().findViewById(R.id.portTitreTextView);
        portTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
        portTitreTextView.setText(anchorageSpot.getNom());

        LinearLayout portLayout = (LinearLayout) getView().findViewById(R.id.portLayout);

        // A 10dp spacer is added first; views added to portLayout later stack below it in the
        // order they are added.
        View view = new View(activity);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 10)));
        portLayout.addView(view);

        TextView idescriptionSpotTextView = (TextView) getView().findViewById(R.id.idescriptionSpotTextView);
        idescriptionSpotTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView descriptionSpotTextView = (TextView) getView().findViewById(R.id.descriptionSpotTextView);
        descriptionSpotTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // The name is set first and replaced just below when a description exists; when the
        // description is null or empty the view is GONE, so the name is not shown either.
        descriptionSpotTextView.setText(anchorageSpot.getNom());

        if(anchorageSpot.getDescriptionAnchorageSpot() != null && anchorageSpot.getDescriptionAnchorageSpot().length() > 0){
            descriptionSpotTextView.setText(anchorageSpot.getDescriptionAnchorageSpot());
            descriptionSpotTextView.setVisibility(View.VISIBLE);
        }
        else{
            descriptionSpotTextView.setVisibility(View.GONE);
        }

        // Appending "" turns each value into its string form whatever its type. Indices 0, 1 and 2
        // give latitude grey, longitude white and depth grey rows.
        addElementLine(getString(R.string.Latitude),anchorageSpot.getLatitude()+"", 0, portLayout);

        addElementLine(getString(R.string.Longitude),anchorageSpot.getLongitude()+"", 1, portLayout);

        addElementLine(getString(R.string.Profondeur),anchorageSpot.getProf()+"", 2, portLayout);

        // This row is added only for a non-empty value; index 3 keeps the grey/white alternation
        // after the depth row.
        if(anchorageSpot.getBiocenoses() != null && anchorageSpot.getBiocenoses().length() > 0){
            addElementLine(getString(R.string.Fonds_marins),anchorageSpot.getBiocenoses(), 3, portLayout);
        }

        // The plan counts as absent when it is null, empty or the four-character text "null".
        if(anchorageSpot.getPlan() != null && anchorageSpot.getPlan().length() > 0 && !anchorageSpot.getPlan().equals("null")){

            ImageView planImageView = new ImageView(activity);
            planImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
            planImageView.setLayoutParams(layoutParams);
            // The plan value is appended directly to kUrlImage, so it must be a path relative to
            // that base.
            imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + anchorageSpot.getPlan(), planImageView);
            portLayout.addView(planImageView);

            planImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The slideshow gets a one-element array and opens at index 0.
                    String[] arrayOfPhotosPlans = new String[1];
                    arrayOfPhotosPlans[0] = DOWebServicesConstantes.kUrlImage + anchorageSpot.getPlan();

                    DOPhotosDiaporamaFragment fragment = new DOPhotosDiaporamaFragment();
                    fragment.arrayOfPhotosPlans = arrayOfPhotosPlans;
                    fragment.currentIndex = 0;
                    activity.pushFragment(fragment, false);
                }
            });
        }

        // This 10dp spacer closes portLayout after the optional plan image.
        View view1 = new View(activity);
        view1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 10)));
        portLayout.addView(view1);

        TextView capaciteTitreTextView = (TextView) getView().findViewById(R.id.capaciteTitreTextView);
        capaciteTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));

        LinearLayout capaciteLayout = (LinearLayout) getView().findViewById(R.id.capaciteLayout);

        // The four facility rows use indices 0 to 3 in capaciteLayout, so they alternate grey,
        // white, grey, white.
        addElementLine(getString(R.string.Plage),anchorageSpot.getPlage()+"", 0, capaciteLayout);

        addElementLine(getString(R.string.Port),anchorageSpot.getPort()+"", 1, capaciteLayout);

        addElementLine(getString(R.string.Restaurant),anchorageSpot.getRestaurant()+"", 2, capaciteLayout);

        addElementLine(getString(R.string.Supermarche),anchorageSpot.getRavitaillement()+"", 3, capaciteLayout);

        // Trailing 10dp spacer for the facilities section.
        View view2 = new View(activity);
        view2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 10)));
        capaciteLayout.addView(view2);

        LinearLayout conditionsAccesLayout = (LinearLayout) getView().findViewById(R.id.conditionsAccesLayout);
        TextView conditionsAccesTitreTextView = (TextView) getView().findViewById(R.id.conditionsAccesTitreTextView);
        conditionsAccesTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));

        addElementLine(getString(R.string.Vent_dominant),anchorageSpot.getVentDominant()+"", 0, conditionsAccesLayout);

        // The exposition row joins getExposition and getExposition_txt with one space.
        addElementLine(getString(R.string.Exposition),anchorageSpot.getExposition()+" "+anchorageSpot.getExposition_txt(), 1, conditionsAccesLayout);

        // prevision vent
        String prevision1 = getString(R.string.Prevision)+" ";
        // Each of the three labels starts as the localized prefix plus a space, and gains a
        // weekday and day number only if the spot's date parses.
        String prevision2 = getString(R.string.Prevision)+" ";
        String prevision3 = getString(R.string.Prevision)+" ";
        // Only the first ten characters of getDate() are parsed, so a string that starts with a
        // yyyy-MM-dd stamp followed by a time still parses. getDate() must return at least ten
        // characters; only ParseException is caught here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dd = null;
        // On a ParseException dd stays null, and the three labels keep just the prefix.
        try {
            dd = sdf.parse(anchorageSpot.getDate().substring(0,10));
        } catch (ParseException e) {}

        if (dd != null){

            // "EEEE dd" gives the full weekday name and two-digit day of month in the default
            // locale.
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE dd");
            // The following days are added as calendar days, so a 23 or 25 hour local day still
            // moves to the next date.
            Calendar cal = Calendar.getInstance();
            // The same Calendar is advanced twice, so dd2 is one day after dd and dd3 two days
            // after it.
            cal.setTime(dd);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Date dd2 = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Date dd3 = cal.getTime();

            prevision1 += sdf2.format(dd);
            prevision2 += sdf2.format(dd2);
            prevision3 += sdf2.format(dd3);
        }
        // The 24, 48 and 72 hour notes go at indices 2, 3 and 4, continuing the alternation after
        // the two wind rows at 0 and 1.
        addElementLineNote(prevision1,anchorageSpot.getNote24(), 2, conditionsAccesLayout);

        addElementLineNote(prevision2,anchorageSpot.getNote48(), 3, conditionsAccesLayout);

        addElementLineNote(prevision3,anchorageSpot.getNote72(), 4, conditionsAccesLayout);

        // The unit suffix "ha" is appended to the surface value with no space.
        addElementLine(getString(R.string.Surface),anchorageSpot.getSurface()+"ha", 5, conditionsAccesLayout);

        // The same null, empty or literal "null" check as for the plan decides whether the wind
        // rose is shown.
        if(anchorageSpot.getImg_rose_vents() != null && anchorageSpot.getImg_rose_vents().length() > 0 && !anchorageSpot.getImg_rose_vents().equals("null")){

            TextView roseTitreTextView = new TextView(activity);
            roseTitreTextView.setTextSize(14);
            roseTitreTextView.setTextColor(Color.rgb(68, 88, 186));
            roseTitreTextView.setGravity(Gravity.LEFT);
            roseTitreTextView.setTypeface(DOFonts.getBarlowBold(activity));
            roseTitreTextView.setText(getString(R.string.Rose_des_vents_dominants));

            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 15dp left margin and 5dp top margin align the title with the rows above it.
            relativeLayoutParams.setMargins(DOUtils.getValueInDP(activity, 15),DOUtils.getValueInDP(activity, 5),0,0);
            roseTitreTextView.setLayoutParams(relativeLayoutParams);
            conditionsAccesLayout.addView(roseTitreTextView);

            ImageView roseImageView = new ImageView(activity);
            roseImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
            layoutParams.setMargins(0,DOUtils.getValueInDP(activity, 5),0,0);
            roseImageView.setLayoutParams(layoutParams);
            // Unlike the plan and photos, the wind rose URL inserts "uploads/" between kUrlImage
            // and the stored file name; the tap handler below must build the same URL.
            imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/"+anchorageSpot.getImg_rose_vents(), roseImageView);
            conditionsAccesLayout.addView(roseImageView);

            roseImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String[] arrayOfPhotosPlans = new String[1];
                    arrayOfPhotosPlans[0] = DOWebServicesConstantes.kUrlImage + "uploads/"+anchorageSpot.getImg_rose_vents();
                    DOPhotosDiaporamaFragment fragment = new DOPhotosDiaporamaFragment();
                    fragment.arrayOfPhotosPlans = arrayOfPhotosPlans;
                    fragment.currentIndex = 0;
                    activity.pushFragment(fragment, false);
                }
            });
        }

        LinearLayout photosLayout = (LinearLayout) getView().findViewById(R.id.photosLayout);

        // Photos arrive as one comma-separated string, with the same null, empty and "null" tests
        // as the images above.
        if(anchorageSpot.getPhotos() != null && anchorageSpot.getPhotos().length() > 0 && !anchorageSpot.getPhotos().equals("null")){

            photosLayout.setVisibility(View.VISIBLE);

            // String.split drops trailing empty strings, so "a,b," yields two entries. One entry
            // gives a single full-width image; two give a row of halves. Three or more give a
            // full-width first photo above a row holding the second and third.
            String[] photosPorts = anchorageSpot.getPhotos().split(",");

            if(photosPorts.length == 1){

                ImageView photoImageView = new ImageView(activity);
                photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                photoImageView.setLayoutParams(layoutParams);
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + photosPorts[0], photoImageView);
                photosLayout.addView(photoImageView);

                photoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String[] arrayOfPhotosPlans = new String[1];
                        arrayOfPhotosPlans[0] = DOWebServicesConstantes.kUrlImage+photosPorts[0];
                        DOPhotosDiaporamaFragment fragment = new DOPhotosDiaporamaFragment();
                        fragment.arrayOfPhotosPlans = arrayOfPhotosPlans;
                        fragment.currentIndex = 0;
                        activity.pushFragment(fragment, false);
                    }
                });
            }
            else if(photosPorts.length == 2){

                LinearLayout row1 = new LinearLayout(activity);
                row1.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                row1.setLayoutParams(layoutParams);
                photosLayout.addView(row1);

                ImageView photo1ImageView = new ImageView(activity);
                photo1ImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                // Both images share weight 1 in the same horizontal row, so each takes half the
                // row width.
                layoutParams1.weight = 1;
                photo1ImageView.setLayoutParams(layoutParams1);
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + photosPorts[0], photo1ImageView);
                row1.addView(photo1ImageView);

                photo1ImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String[] arrayOfPhotosPlans = new String[2];
                        arrayOfPhotosPlans[0] = DOWebServicesConstantes.kUrlImage+photosPorts[0];
                        arrayOfPhotosPlans[1] = DOWebServicesConstantes.kUrlImage+photosPorts[1];
                        DOPhotosDiaporamaFragment fragment = new DOPhotosDiaporamaFragment();
                        fragment.arrayOfPhotosPlans = arrayOfPhotosPlans;
                        // Both tap handlers pass the two URLs, and currentIndex opens the
                        // slideshow on the tapped photo: 0 here, 1 below.
                        fragment.currentIndex = 0;
                        activity.pushFragment(fragment, false);
                    }
                });

                ImageView photo2ImageView = new ImageView(activity);
                photo2ImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                layoutParams2.weight = 1;
                photo2ImageView.setLayoutParams(layoutParams2);
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + photosPorts[1], photo2ImageView);
                row1.addView(photo2ImageView);

                photo2ImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String[] arrayOfPhotosPlans = new String[2];
                        arrayOfPhotosPlans[0] = DOWebServicesConstantes.kUrlImage+photosPorts[0];
                        arrayOfPhotosPlans[1] = DOWebServicesConstantes.kUrlImage+photosPorts[1];
                        DOPhotosDiaporamaFragment fragment = new DOPhotosDiaporamaFragment();
                        fragment.arrayOfPhotosPlans = arrayOfPhotosPlans;
                        fragment.currentIndex = 1;
                        activity.pushFragment(fragment, false);
                    }
                });
            }
            else if(photosPorts.length > 2){

                ImageView photoImageView = new ImageView(activity);
                photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                photoImageView.setLayoutParams(layoutParams);
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + photosPorts[0], photoImageView);
                photosLayout.addView(photoImageView);

                photoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Every photo goes into the slideshow, not only the three on screen; this
                        // tap opens it at index 0.
                        String[] arrayOfPhotosPlans = new String[photosPorts.length];

                        int l = 0;
                        for (String photo : photosPorts){
                            arrayOfPhotosPlans[l] = DOWebServicesConstantes.kUrlImage+photo;
                            l ++;
                        }
                        DOPhotosDiaporamaFragment fragment = new DOPhotosDiaporamaFragment();
                        fragment.arrayOfPhotosPlans = arrayOfPhotosPlans;
                        fragment.currentIndex = 0;
                        activity.pushFragment(fragment, false);
                    }
                });

                LinearLayout row1 = new LinearLayout(activity);
                row1.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                row1.setLayoutParams(layoutParams1);
                photosLayout.addView(row1);

                ImageView photo1ImageView = new ImageView(activity);
                photo1ImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                layoutParams2.weight = 1;
                photo1ImageView.setLayoutParams(layoutParams2);
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + photosPorts[1], photo1ImageView);
                row1.addView(photo1ImageView);

                photo1ImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String[] arrayOfPhotosPlans = new String[photosPorts.length];

                        int l = 0;
                        for (String photo : photosPorts){
                            arrayOfPhotosPlans[l] = DOWebServicesConstantes.kUrlImage+photo;
                            l ++;
                        }
                        DOPhotosDiaporamaFragment fragment = new DOPhotosDiaporamaFragment();
                        fragment.arrayOfPhotosPlans = arrayOfPhotosPlans;
                        // The second photo on screen opens the slideshow at index 1.
                        fragment.currentIndex = 1;
                        activity.pushFragment(fragment, false);
                    }
                });

                // The third photo sits in a RelativeLayout so the "+N" counter added later can
                // overlay it.
                RelativeLayout photo2RelativeLayout = new RelativeLayout(activity);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                layoutParams3.weight = 1;
                photo2RelativeLayout.setLayoutParams(layoutParams3);
                row1.addView(photo2RelativeLayout);

                ImageView photo2ImageView = new ImageView(activity);
                photo2ImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                photo2ImageView.setLayoutParams(layoutParams4);
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + photosPorts[2], photo2ImageView);
                photo2RelativeLayout.addView(photo2ImageView);

                photo2ImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String[] arrayOfPhotosPlans = new String[photosPorts.length];

                        int l = 0;
                        for (String photo : photosPorts){
                            arrayOfPhotosPlans[l] = DOWebServicesConstantes.kUrlImage+photo;
                            l ++;
                        }
                        DOPhotosDiaporamaFragment fragment = new DOPhotosDiaporamaFragment();
                        fragment.arrayOfPhotosPlans = arrayOfPhotosPlans;
                        // The third photo opens the slideshow at index 2.
                        fragment.currentIndex = 2;
                        activity.pushFragment(fragment, false);
                    }
                });

                // With 5 photos the overlay reads "+" + (5 - 3) = "+2". Added after the image, it
                // is drawn on top of it in the RelativeLayout.
                if(photosPorts.length > 3) {

                    TextView moreTextView = new TextView(activity);
                    moreTextView.setTextSize(45);
                    moreTextView.setTextColor(Color.WHITE);
                    moreTextView.setGravity(Gravity.CENTER);
                    moreTextView.setText("+"+(photosPorts.length - 3));

                    RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 180));
                    moreTextView.setLayoutParams(layoutParams5);
                    photo2RelativeLayout.addView(moreTextView);
                }
            }
        }
        else{
               // With no usable photo string the whole photos section is hidden.
               photosLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one label/value row with parent passed but attachToRoot false, so the row gets the
     * parent's layout params and is added explicitly at the end. Even indices get a rgb(248, 248,
     * 248) background and odd ones white, so callers number rows from 0 within each section.
     */
    public void addElementLine(String libelleStr, String valueStr, int index, LinearLayout parent) {

        LinearLayout itemLayout = (LinearLayout) mInflater.inflate(R.layout.view_line_port, parent, false);

        TextView libelleTextView = (TextView) itemLayout.findViewById(R.id.libelleTextView);
        libelleTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView valueTextView = (TextView) itemLayout.findViewById(R.id.valueTextView);
        valueTextView.setTypeface(DOFonts.getBarlowBold(activity));

        LinearLayout lineLayout = (LinearLayout) itemLayout.findViewById(R.id.lineLayout);

        libelleTextView.setText(libelleStr);
        valueTextView.setText(valueStr);

        if (index % 2 == 0) {
            lineLayout.setBackgroundColor(Color.rgb(248, 248, 248));
        } else {
            lineLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        }

        parent.addView(itemLayout);
    }

    /**
     * Like addElementLine, but the value is an icon chosen from note. "bon", "moyen" and "mauvais"
     * map to the green, orange and red drawables, and any other text leaves the layout's default
     * image. note must be non-null, since equals is called on it.
     */
    public void addElementLineNote(String libelleStr, String note, int index, LinearLayout parent) {

        LinearLayout itemLayout = (LinearLayout) mInflater.inflate(R.layout.view_line_port_note, parent, false);

        TextView libelleTextView = (TextView) itemLayout.findViewById(R.id.libelleTextView);
        libelleTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        ImageView typeImageView = (ImageView) itemLayout.findViewById(R.id.typeImageView);
        LinearLayout lineLayout = (LinearLayout) itemLayout.findViewById(R.id.lineLayout);

        libelleTextView.setText(libelleStr);

        if(note.equals("bon")){
            typeImageView.setImageResource(R.drawable.spot_anchorage_vert);
        }
        else if (note.equals("moyen")){
            typeImageView.setImageResource(R.drawable.spot_anchorage_orange);
        }
        else if (note.equals("mauvais")){
            typeImageView.setImageResource(R.drawable.spot_anchorage_rouge);
        }

        // The same even-grey, odd-white rule as addElementLine, so both row types alternate
        // correctly within one section.
        if (index % 2 == 0) {
            lineLayout.setBackgroundColor(Color.rgb(248, 248, 248));
        } else {
            lineLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        }

        parent.addView(itemLayout);
    }
}
