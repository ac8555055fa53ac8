/*
 * Shows a bottom sheet for one mooring buoy with two panels: a booking panel that draws the slots
 * of the day before, the current day and the day after as scaled columns, and a detail panel with
 * the buoy's name, city, photo, description and coordinates. setupDialog inflates the layout,
 * wires the buttons and calls reloadDateView. reloadDateView rebuilds the slot columns and the
 * price from creneauSelected whenever the day changes or a slot is tapped. selectCreneau adds a
 * tapped available slot with every slot between it and the nearest selected one, or drops a tapped
 * selected slot with the smaller side of the selection. Booking passes the buoy and the selected
 * ids to DOMooringReserverFragment; booking, opening the photos and cancelling each call the
 * OnBottomSheetBoueeFragmentListener, which must be set beforehand.
 */
package fr.quamevik.app.bottomsheets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fragments.DOMooringReserverFragment;
import fr.quamevik.app.fragments.DOPhotosDiaporamaFragment;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.models.DOCreneau;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds the booking state for one buoy: the selected slot ids, the three day buckets last drawn,
 * and the counter that limits how far an empty view skips forward.
 */
public class DOMooringBoueeBottomSheet extends BottomSheetDialogFragment {

    /**
     * activity, currentBouee and currentDate must be set before the dialog is set up.
     * reloadDateView and loadBoueeLayout read them straight away; a sheet rebuilt without its
     * buoy closes before they run.
     */
    public DOMainActivity activity;

    /**
     * Saved in onAttach and used to inflate the layout and to build the image loader
     * configuration, so setupDialog relies on onAttach having run first.
     */
    private Context context;

    /**
     * Root of the inflated sheet; every findViewById here goes through it, so it must be set in
     * setupDialog before loadResaLayout and loadBoueeLayout run.
     */
    private View contentView;

    public DOBouee currentBouee;

    public Date currentDate;

    private boolean noData;

    /**
     * Ids of the selected slots, stored as strings (id + "") and checked with contains on that
     * string form; reloadDateView copies this set onto each slot's select flag, and reserverAction
     * passes this list to the booking fragment.
     */
    private ArrayList<String> creneauSelected;

    /**
     * Slot list of the buoy as last read by reloadDateView; selectCreneau walks it in order to
     * find neighbours and runs, which works because slot views, and so slot taps, only exist after
     * a draw has filled it.
     */
    private ArrayList<DOCreneau> allCreneauArray;

    /**
     * Slots whose start string begins with the current day's yyyy-MM-dd form, rebuilt on each
     * reload; nextCreneauArray and prevCreneauArray below hold the following and preceding days
     * the same way.
     */
    private ArrayList<DOCreneau> currentCreneauArray;

    private ArrayList<DOCreneau> nextCreneauArray;

    private ArrayList<DOCreneau> prevCreneauArray;

    /**
     * Shared Universal Image Loader instance, set up in setupDialog and used to load the buoy's
     * first photo.
     */
    private ImageLoader imageLoader;

    /**
     * Counts successive reloadDateView calls; it is reset to 0 once a call finds slots to draw, or
     * when the fourth call in a row gives up.
     */
    public int nbReload;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // A sheet the system rebuilds (rotation, restored process) has neither its buoy nor its
        // listener, so it closes.
        if (currentBouee == null) {
            dismiss();
            return;
        }

        // Get the content View
        this.contentView = View.inflate(this.context, R.layout.fragment_bottom_sheet_bouee, null);
        dialog.setContentView(this.contentView);

        // Images are cached on disc, stretched to the target view and decoded as RGB_565, which
        // takes two bytes per pixel instead of four.
        DisplayImageOptions options =
                new DisplayImageOptions.Builder().cacheOnDisc()
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

        // Weak references let the in-memory cache drop bitmaps under memory pressure; the disc
        // cache is capped at 100 * 1024 * 1024 = 104857600 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // init is called on the process-wide singleton each time a sheet is set up.
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(config);

        // Set transparent background
        ((View)contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        // Each set-up starts with an empty selection, so a new sheet never carries slots over from
        // an earlier one.
        this.creneauSelected = new ArrayList<>();

        // Both panels are looked up here because retourResaAction and plusDinfosAction switch
        // between them by visibility.
        this.detailBoueeLayout = this.contentView.findViewById(R.id.detailBoueeLayout);
        this.detailResaLayout = this.contentView.findViewById(R.id.detailResaLayout);

        // dateCenterLayout has to be assigned before loadResaLayout, whose last step,
        // reloadDateView, clears and fills it.
        this.dateCenterLayout = this.contentView.findViewById(R.id.dateCenterLayout);

        // loadResaLayout draws the slots first; loadBoueeLayout then fills the detail panel from
        // currentBouee.
        this.loadResaLayout();
        this.loadBoueeLayout();
    }

    private RelativeLayout dateCenterLayout;

    /**
     * Styles the booking panel, wires the book, more-info and day-arrow buttons, and ends by
     * drawing the slot columns for currentDate.
     */
    private void loadResaLayout() {
        TextView infoBoueeResaTextView = this.contentView.findViewById(R.id.infoBoueeResaTextView);
        infoBoueeResaTextView.setTypeface(DOFonts.getBarlowBold(this.getActivity()));

        TextView reserverTextView = this.contentView.findViewById(R.id.reserverTextView);
        reserverTextView.setTypeface(DOFonts.getBarlowBold(this.getActivity()));
        reserverTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reserverAction();
            }
        });

        TextView tarifTextView = this.contentView.findViewById(R.id.tarifTextView);
        tarifTextView.setTypeface(DOFonts.getBarlowRegular(this.getActivity()));
        tarifTextView.setText(this.getString(R.string.Tarif) + " :");

        TextView tarifValueTextView = this.contentView.findViewById(R.id.tarifValueTextView);
        tarifValueTextView.setTypeface(DOFonts.getBarlowBold(this.getActivity()));
        // Shown until reloadDateView writes the computed total, which happens in this same set-up
        // unless the slot search gives up and hides the price row.
        tarifValueTextView.setText("- HT");

        TextView plusDinfosTextView = this.contentView.findViewById(R.id.plusDinfosTextView);
        plusDinfosTextView.setTypeface(DOFonts.getBarlowBold(this.getActivity()));
        plusDinfosTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusDinfosAction();
            }
        });

        // The previous-day arrow goes through prevAction, which refuses to move back from today.
        RelativeLayout prevDateLayout = this.contentView.findViewById(R.id.prevDateLayout);
        prevDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevAction();
            }
        });

        // The next-day arrow moves one day forward and redraws.
        RelativeLayout nextDateLayout = this.contentView.findViewById(R.id.nextDateLayout);
        nextDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });

        this.reloadDateView();
    }

    /**
     * Fills the detail panel from currentBouee and makes the first photo open a full-screen
     * slideshow.
     */
    private void loadBoueeLayout() {
        TextView retourResaTextView = this.contentView.findViewById(R.id.retourResaTextView);
        retourResaTextView.setTypeface(DOFonts.getBarlowBold(this.getActivity()));
        retourResaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retourResaAction();
            }
        });

        TextView nomBoueTextView = this.contentView.findViewById(R.id.nomBoueTextView);
        nomBoueTextView.setTypeface(DOFonts.getBarlowBold(this.getActivity()));
        nomBoueTextView.setText(this.currentBouee.getName());

        TextView villeTextView = this.contentView.findViewById(R.id.villeTextView);
        villeTextView.setTypeface(DOFonts.getBarlowBold(this.getActivity()));
        villeTextView.setText(this.currentBouee.getCity());

        TextView sousTitreTextView = this.contentView.findViewById(R.id.sousTitreTextView);
        sousTitreTextView.setTypeface(DOFonts.getBarlowRegular(this.getActivity()));
        sousTitreTextView.setText(this.currentBouee.getSousTitre());

        final ImageView boueeImageView = this.contentView.findViewById(R.id.boueeImageView);

        // Only the first image is loaded here, its relative path prefixed with
        // DOWebServicesConstantes.kUrlImageMooring; a null or empty list leaves the view hidden
        // and without a click handler.
        if(this.currentBouee.getImages() != null && this.currentBouee.getImages().size() > 0) {
            String imageUrl = this.currentBouee.getImages().get(0);

            imageUrl = DOWebServicesConstantes.kUrlImageMooring + imageUrl;

            this.imageLoader.displayImage(imageUrl, boueeImageView);

            boueeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URLs are built at tap time for every image in list order, and the
                    // slideshow starts at the first one.
                    String[] photosPlansArray = new String[currentBouee.getImages().size()];

                    int i = 0;

                    for(String urlImage : currentBouee.getImages()) {
                        photosPlansArray[i] = DOWebServicesConstantes.kUrlImageMooring + urlImage;

                        i++;
                    }

                    // The sheet is closed and the listener told before the slideshow fragment is
                    // pushed on the activity.
                    dismiss();
                    bottomSheetBoueeFragmentListener.closeBottomSheetBouee(DOMooringBoueeBottomSheet.this);

                    DOPhotosDiaporamaFragment photosPlansFragment = new DOPhotosDiaporamaFragment();
                    photosPlansFragment.arrayOfPhotosPlans = photosPlansArray;
                    photosPlansFragment.currentIndex = 0;
                    activity.pushFragment(photosPlansFragment, false);
                }
            });


        }
        else {
            boueeImageView.setVisibility(View.GONE);
        }

        TextView descriptionTextView = this.contentView.findViewById(R.id.descriptionTextView);
        descriptionTextView.setTypeface(DOFonts.getBarlowRegular(this.getActivity()));
        descriptionTextView.setText(this.currentBouee.getDescription());

        TextView latTextView = this.contentView.findViewById(R.id.latTextView);
        latTextView.setTypeface(DOFonts.getBarlowRegular(this.getActivity()));

        TextView latValueTextView = this.contentView.findViewById(R.id.latValueTextView);
        latValueTextView.setTypeface(DOFonts.getBarlowRegular(this.getActivity()));
        // Latitude, depth and longitude are shown through string concatenation, with no rounding
        // or unit.
        latValueTextView.setText(this.currentBouee.getLatitude() + "");

        TextView profTextView = this.contentView.findViewById(R.id.profTextView);
        profTextView.setTypeface(DOFonts.getBarlowRegular(this.getActivity()));

        TextView profValueTextView = this.contentView.findViewById(R.id.profValueTextView);
        profValueTextView.setTypeface(DOFonts.getBarlowRegular(this.getActivity()));
        profValueTextView.setText(this.currentBouee.getDepth() + "");

        TextView lonTextView = this.contentView.findViewById(R.id.lonTextView);
        lonTextView.setTypeface(DOFonts.getBarlowRegular(this.getActivity()));

        TextView lonValueTextView = this.contentView.findViewById(R.id.lonValueTextView);
        lonValueTextView.setTypeface(DOFonts.getBarlowRegular(this.getActivity()));
        lonValueTextView.setText(this.currentBouee.getLongitude() + "");
    }

    /**
     * Rebuilds the booking panel for currentDate: syncs select flags with creneauSelected, writes
     * the price, splits slots by day and draws three day columns plus hour labels. If the
     * three-day window holds no slot, it moves currentDate one day ahead and calls itself;
     * nbReload stops this after three empty windows. Example: starting on day 10 it checks days 9
     * to 11, 10 to 12 and 11 to 13, and the fourth call hides the day view, the arrows and the
     * price.
     */
    private void reloadDateView() {
        this.nbReload = this.nbReload + 1;

        // The fourth call in a row ends the search; the counter goes back to 0 and currentDate
        // keeps the three days it was moved.
        if(this.nbReload == 4) {
            this.nbReload = 0;

            // The day view, both arrows and the price row are hidden and the info text is cleared,
            // so only the detail-panel link stays usable.
            this.noData = true;

            this.dateCenterLayout.setVisibility(View.GONE);

            TextView infoBoueeResaTextView = this.contentView.findViewById(R.id.infoBoueeResaTextView);
            infoBoueeResaTextView.setText("");

            RelativeLayout nextDateLayout = this.contentView.findViewById(R.id.nextDateLayout);
            nextDateLayout.setVisibility(View.GONE);

            RelativeLayout prevDateLayout = this.contentView.findViewById(R.id.prevDateLayout);
            prevDateLayout.setVisibility(View.GONE);

            LinearLayout tarifResaLayout = this.contentView.findViewById(R.id.tarifResaLayout);
            tarifResaLayout.setVisibility(View.GONE);
        }
        else {
            // Old columns are removed first, since each draw adds four new column views to
            // dateCenterLayout.
            this.dateCenterLayout.removeAllViews();

            // allCreneauArray is refreshed from currentBouee on every draw, so selectCreneau works
            // on the list as last shown.
            this.allCreneauArray = this.currentBouee.getArrayOfCreneaux();

            // Select flags are rewritten from creneauSelected on each reload, which makes
            // creneauSelected the only source of selection; between reloads the flags show the
            // state of the last draw.
            for(DOCreneau creneau : this.allCreneauArray) {
                if(this.creneauSelected.contains(creneau.getIdCreneau() + "")) {
                    creneau.setSelect(true);
                } else {
                    creneau.setSelect(false);
                }
            }

            // i counts selected slots seen so far in list order: the first selected slot is
            // charged at full price and each later one at 80 %. Example: three selected slots at
            // 50.00 HT give 50 + 40 + 40 = 130.00.
            int i = 0;

            double totalResa = 0.0;

            for(DOCreneau creneau : this.currentBouee.getArrayOfCreneaux()) {
                if(i > 0) {
                    if(creneau.isSelect()) {
                        totalResa = totalResa + (creneau.getPriceHT() * 0.80);

                        i++;
                    }
                }
                else {
                    if(creneau.isSelect()) {
                        totalResa = totalResa + creneau.getPriceHT();

                        i++;
                    }
                }
            }

            TextView tarifValueTextView = this.contentView.findViewById(R.id.tarifValueTextView);
            // String.format uses the default locale, so the decimal separator follows the device,
            // e.g. 130,00 under a French locale.
            tarifValueTextView.setText(String.format("%.2f", totalResa) + "€ HT");

            // Neighbour days come from Calendar.add, so month and year boundaries roll over
            // correctly.
            Calendar cal = Calendar.getInstance();
            cal.setTime(this.currentDate);
            cal.add(Calendar.DATE, -1);
            Date previousDate = cal.getTime();

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(this.currentDate);
            cal2.add(Calendar.DATE, 1);
            Date nextDate = cal2.getTime();

            // Slots are bucketed by comparing the first 10 characters of their start string with
            // this yyyy-MM-dd form, so each start string must begin with a date in that form.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            this.prevCreneauArray = new ArrayList<>();

            for(DOCreneau creneau : this.currentBouee.getArrayOfCreneaux()) {
                // Each of the three loops scans the full slot list once, so a slot lands only in
                // the bucket whose day string matches its start.
                String dateCreneauString = creneau.getDateStartCreneau().substring(0, 10);

                if(dateCreneauString.equals(format.format(previousDate))) {
                    this.prevCreneauArray.add(creneau);
                }
            }

            this.currentCreneauArray = new ArrayList<>();

            for(DOCreneau creneau : this.currentBouee.getArrayOfCreneaux()) {
                String dateCreneauString = creneau.getDateStartCreneau().substring(0, 10);

                if(dateCreneauString.equals(format.format(this.currentDate))) {
                    this.currentCreneauArray.add(creneau);
                }
            }

            this.nextCreneauArray = new ArrayList<>();

            for(DOCreneau creneau : this.currentBouee.getArrayOfCreneaux()) {
                String dateCreneauString = creneau.getDateStartCreneau().substring(0, 10);

                if(dateCreneauString.equals(format.format(nextDate))) {
                    this.nextCreneauArray.add(creneau);
                }
            }

            // An empty window moves currentDate one day ahead and recurses, with nbReload carrying
            // the count of tries into the next call.
            if(this.prevCreneauArray.size() == 0 && this.nextCreneauArray.size() == 0 && this.currentCreneauArray.size() == 0) {
                currentDate = nextDate;

                this.reloadDateView();
            }
            else {
                // Scenes créneaux

                this.nbReload = 0;

                // Minutes-to-height factor: 292 units of column height, minus a 4-unit gap between
                // each pair of slots, spread over the total minutes of the first non-empty day
                // among previous, current and next; the same factor then sizes all three columns.
                // Example: two 144-minute slots give (292 - 4) / 288 = 1.0, so both are 144 high,
                // with tops at 40 and 188, and the second ends at 332, inside the 340-high column.
                double convertNbMToPx;

                if (this.prevCreneauArray.size() > 0) {
                    // Calcul temps total

                    int totalTime = 0;

                    for (DOCreneau creneau : this.prevCreneauArray) {
                        totalTime = totalTime + creneau.getNbMinutes();
                    }

                    convertNbMToPx = (292.0 -  ((this.prevCreneauArray.size() - 1) * 4)) / totalTime;
                } else {
                    if (this.currentCreneauArray.size() > 0) {
                        // Calcul temps total

                        int totalTime = 0;

                        for (DOCreneau creneau : this.currentCreneauArray) {
                            totalTime = totalTime + creneau.getNbMinutes();
                        }

                        convertNbMToPx = (292.0 - ((this.currentCreneauArray.size() - 1) * 4)) / totalTime;
                    } else {
                        if (this.nextCreneauArray.size() > 0) {
                            // Calcul temps total

                            int totalTime = 0;

                            for (DOCreneau creneau : this.nextCreneauArray) {
                                totalTime = totalTime + creneau.getNbMinutes();
                            }

                            convertNbMToPx = (292.0 - ((this.nextCreneauArray.size() - 1) * 4)) / totalTime;
                        } else {
                            convertNbMToPx = 0;
                        }
                    }
                }

                // Four columns sit side by side by left margin: previous day at 0, current at 76,
                // next at 152 and hour labels at 228, each 68 wide and 340 high, all sizes passed
                // through DOUtils.getValueInDP.
                RelativeLayout prevLayout = new RelativeLayout(this.activity);
                RelativeLayout.LayoutParams prevLayoutParams = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 68), DOUtils.getValueInDP(this.activity, 340));
                prevLayout.setLayoutParams(prevLayoutParams);
                prevLayout.setBackgroundResource(R.drawable.border_date_mooring);
                this.dateCenterLayout.addView(prevLayout);

                SimpleDateFormat formatterDay = new SimpleDateFormat("dd");

                TextView prevTextView = new TextView(this.activity);
                // The first 30 units of each column hold the day label, and slots start at top 40,
                // below it.
                RelativeLayout.LayoutParams lParamsPrev = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 68), DOUtils.getValueInDP(this.activity, 30));
                prevTextView.setLayoutParams(lParamsPrev);
                prevTextView.setText(formatterDay.format(previousDate));
                prevTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                prevTextView.setTypeface(DOFonts.getBarlowBold(this.activity));
                prevTextView.setTextSize(14);
                prevTextView.setTextColor(Color.rgb(65,88,186));
                prevLayout.addView(prevTextView);

                int prevCreneauTop = 40;

                for (final DOCreneau creneau : this.prevCreneauArray) {
                    // A slot's height is its minutes times the shared factor, truncated to int
                    // before DOUtils.getValueInDP.
                    int nbPixelHeight = (int) (creneau.getNbMinutes() * convertNbMToPx);

                    RelativeLayout createurLayout = new RelativeLayout(this.activity);
                    RelativeLayout.LayoutParams lParamsCreneau = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 60), DOUtils.getValueInDP(this.activity, nbPixelHeight));
                    lParamsCreneau.setMargins(DOUtils.getValueInDP(this.activity, 4), DOUtils.getValueInDP(this.activity, prevCreneauTop), 0, 0);
                    createurLayout.setLayoutParams(lParamsCreneau);

                    // A selected slot shows as selected whatever its status; otherwise statuses
                    // -1, 2, 3 and 4 show as off and 0 as available, and any other status gets no
                    // background. The current and next columns use the same rule.
                    if (creneau.isSelect()) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_select);
                    } else if (creneau.getStatut() == -1) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    } else if (creneau.getStatut() == 0) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_dispo);
                    } else if (creneau.getStatut() == 2) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    } else if (creneau.getStatut() == 3) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    } else if (creneau.getStatut() == 4) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    }

                    // Every drawn slot, whatever its status, sends taps to selectCreneau, which
                    // decides what a blocked slot does.
                    createurLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectCreneau(creneau);
                        }
                    });

                    prevLayout.addView(createurLayout);

                    // The next slot starts 4 below the end of this one, matching the gaps
                    // subtracted in the scale factor.
                    prevCreneauTop = prevCreneauTop + nbPixelHeight + 4;
                }

                RelativeLayout newCurrentLayout = new RelativeLayout(this.activity);
                RelativeLayout.LayoutParams currentParams = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 68), DOUtils.getValueInDP(this.activity, 340));
                // Offset 76 is one 68-wide column plus an 8-unit gap; 152 and 228 below continue
                // the same step.
                currentParams.setMargins(DOUtils.getValueInDP(this.activity, 76), 0, 0, 0);
                newCurrentLayout.setLayoutParams(currentParams);
                newCurrentLayout.setBackgroundResource(R.drawable.border_date_mooring);
                this.dateCenterLayout.addView(newCurrentLayout);

                SimpleDateFormat formatterDate = new SimpleDateFormat("dd/MM/yy");

                TextView centerTextView = new TextView(this.activity);
                RelativeLayout.LayoutParams lParamsCurrent = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 68), DOUtils.getValueInDP(this.activity, 30));
                centerTextView.setLayoutParams(lParamsCurrent);
                // Only the centre column shows a full dd/MM/yy date; the side columns show the day
                // of month only.
                centerTextView.setText(formatterDate.format(this.currentDate));
                centerTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                centerTextView.setTypeface(DOFonts.getBarlowBold(this.activity));
                centerTextView.setTextSize(14);
                centerTextView.setTextColor(Color.rgb(65,88,186));
                newCurrentLayout.addView(centerTextView);

                int currentTop = 40;

                for (final DOCreneau creneau : this.currentCreneauArray) {
                    int nbPixelHeight = (int) (creneau.getNbMinutes() * convertNbMToPx);

                    RelativeLayout createurLayout = new RelativeLayout(this.activity);
                    RelativeLayout.LayoutParams lParamsCreneau = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 60), DOUtils.getValueInDP(this.activity, nbPixelHeight));
                    lParamsCreneau.setMargins(DOUtils.getValueInDP(this.activity, 4), DOUtils.getValueInDP(this.activity, currentTop), 0, 0);

                    createurLayout.setLayoutParams(lParamsCreneau);

                    if (creneau.isSelect()) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_select);
                    } else if (creneau.getStatut() == -1) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    } else if (creneau.getStatut() == 0) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_dispo);
                    } else if (creneau.getStatut() == 2) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    } else if (creneau.getStatut() == 3) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    } else if (creneau.getStatut() == 4) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    }

                    createurLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectCreneau(creneau);
                        }
                    });

                    newCurrentLayout.addView(createurLayout);

                    currentTop = currentTop + nbPixelHeight + 4;

                }

                RelativeLayout newNextLayout = new RelativeLayout(this.activity);
                RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 68), DOUtils.getValueInDP(this.activity, 340));
                nextParams.setMargins(DOUtils.getValueInDP(this.activity, 152), 0, 0, 0);
                newNextLayout.setLayoutParams(nextParams);
                newNextLayout.setBackgroundResource(R.drawable.border_date_mooring);
                this.dateCenterLayout.addView(newNextLayout);

                SimpleDateFormat formatterDayNext = new SimpleDateFormat("dd");

                TextView nextTextView = new TextView(this.activity);
                RelativeLayout.LayoutParams lParamsNext = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 68), DOUtils.getValueInDP(this.activity, 30));
                nextTextView.setLayoutParams(lParamsNext);
                nextTextView.setText(formatterDayNext.format(nextDate));
                nextTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                nextTextView.setTypeface(DOFonts.getBarlowBold(this.activity));
                nextTextView.setTextSize(14);
                nextTextView.setTextColor(Color.rgb(65,88,186));
                newNextLayout.addView(nextTextView);

                int nextCreneauTop = 40;

                for (final DOCreneau creneau : this.nextCreneauArray) {
                    int nbPixelHeight = (int) (creneau.getNbMinutes() * convertNbMToPx);

                    RelativeLayout createurLayout = new RelativeLayout(this.activity);
                    RelativeLayout.LayoutParams lParamsCreneau = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 60), DOUtils.getValueInDP(this.activity, nbPixelHeight));
                    lParamsCreneau.setMargins(DOUtils.getValueInDP(this.activity, 4), DOUtils.getValueInDP(this.activity, nextCreneauTop), 0, 0);
                    createurLayout.setLayoutParams(lParamsCreneau);

                    if (creneau.isSelect()) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_select);
                    } else if (creneau.getStatut() == -1) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    } else if (creneau.getStatut() == 0) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_dispo);
                    } else if (creneau.getStatut() == 2) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    } else if (creneau.getStatut() == 3) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    } else if (creneau.getStatut() == 4) {
                        createurLayout.setBackgroundResource(R.drawable.background_creneau_off);
                    }

                    createurLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectCreneau(creneau);
                        }
                    });

                    newNextLayout.addView(createurLayout);

                    nextCreneauTop = nextCreneauTop + nbPixelHeight + 4;

                }

                // The fourth column has no border and holds start and end times for the next day's
                // slots only, aligned with the slot tops of that column.
                RelativeLayout newNextHourLayout = new RelativeLayout(this.activity);
                RelativeLayout.LayoutParams nextHourParams = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 68), DOUtils.getValueInDP(this.activity, 340));
                nextHourParams.setMargins(DOUtils.getValueInDP(this.activity, 228), 0, 0, 0);
                newNextHourLayout.setLayoutParams(nextHourParams);
                this.dateCenterLayout.addView(newNextHourLayout);

                int nextCreneauHourTop = 40;

                for (DOCreneau creneau : this.nextCreneauArray) {
                    int nbPixelHeight = (int) (creneau.getNbMinutes() * convertNbMToPx);

                    SimpleDateFormat formatterDateStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    Date startDate = null;

                    try {
                        // Start and end strings are parsed as yyyy-MM-dd HH:mm:ss and shown as
                        // HH'h'mm, so a time of 09:30:00 appears as 09h30, with the end time on a
                        // second line.
                        startDate = formatterDateStart.parse(creneau.getDateStartCreneau());
                    } catch (ParseException e) {

                    }

                    Date endDate = null;

                    try {
                        endDate = formatterDateStart.parse(creneau.getDateEndCreneau());
                    } catch (ParseException e) {

                    }

                    SimpleDateFormat formatterDateDisplay = new SimpleDateFormat("HH'h'mm");
                    String startDateString = formatterDateDisplay.format(startDate);
                    String endDateString = formatterDateDisplay.format(endDate);

                    TextView hourTextView = new TextView(this.activity);
                    RelativeLayout.LayoutParams lParamsHour = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The time label sits 10 above the slot's top and the arrow 4 below the
                    // label's top, each offset passed through DOUtils.getValueInDP separately.
                    lParamsHour.setMargins(DOUtils.getValueInDP(this.activity, 10), DOUtils.getValueInDP(this.activity, nextCreneauHourTop) - DOUtils.getValueInDP(this.activity, 10), 0, 0);
                    hourTextView.setLayoutParams(lParamsHour);
                    hourTextView.setText(startDateString + "\n" + endDateString);
                    hourTextView.setGravity(Gravity.LEFT);
                    hourTextView.setTypeface(DOFonts.getBarlowBold(this.activity));
                    hourTextView.setTextSize(12);
                    hourTextView.setTextColor(Color.rgb(65,88,186));
                    newNextHourLayout.addView(hourTextView);

                    ImageView arrowImageView = new ImageView(this.activity);
                    RelativeLayout.LayoutParams lParamsIconArrow = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(this.activity, 8), DOUtils.getValueInDP(this.activity, 12));
                    lParamsIconArrow.setMargins(0, DOUtils.getValueInDP(this.activity, nextCreneauHourTop) - DOUtils.getValueInDP(this.activity, 10) + DOUtils.getValueInDP(this.activity, 4), 0, 0);
                    arrowImageView.setLayoutParams(lParamsIconArrow);
                    arrowImageView.setImageResource(R.drawable.hour_mooring_arrow);
                    newNextHourLayout.addView(arrowImageView);

                    // Advances by the same height plus 4 as nextCreneauTop did, keeping labels in
                    // step with the next-day slots.
                    nextCreneauHourTop = nextCreneauHourTop + nbPixelHeight + 4;
                }

            }

        }
    }

    /**
     * Handles a tap on a slot. Blocked statuses only show an alert. A status-0 slot that is not
     * selected is added together with every slot between it and the nearest selected one; a
     * selected one is removed with the smaller side of the selection. Any other status changes
     * nothing. All steps work on creneauSelected in the order of allCreneauArray, and every path
     * except the two alerts ends in reloadDateView.
     */
    public void selectCreneau(DOCreneau creneau) {
        // Si créneau bloqué, afficher un message et sortir
        if(creneau.getStatut() == -1 || creneau.getStatut() == 2  || creneau.getStatut() == 3 || creneau.getStatut() == 4) {
            // Statuses -1, 2, 3 and 4 are the ones drawn as off; the method returns before
            // reloadDateView, so nothing is redrawn.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
            dialogBuilder.setMessage(this.getString(R.string.mooring_occupe)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            dialogBuilder.show();

            return;
        }

        // Only status 0 can change the selection; any status not handled above falls through to
        // the redraw with no change.
        if(creneau.getStatut() == 0) {
            if (!creneau.isSelect()) {
                // Sélection du créneau

                if (this.creneauSelected.size() == 0) {
                    // With no selection yet, the tapped slot alone becomes the selection.
                    this.creneauSelected.add(creneau.getIdCreneau() + "");
                } else {
                    // Recherche du premier créneau déjà sélectionné, avant ou après le créneau cliqué
                    boolean havePreviousCreneauSelectedBefore = true;
                    // Finds the first selected slot other than the tapped one in list order.
                    // havePreviousCreneauSelectedBefore stays true if that slot comes before the
                    // tapped one and turns false once the tapped slot is passed first;
                    // idSelectedCreneau keeps that slot's id.
                    int idSelectedCreneau = 0;

                    for (DOCreneau c : this.allCreneauArray) {
                        if(c.getIdCreneau() == creneau.getIdCreneau()) {
                            havePreviousCreneauSelectedBefore = false;
                        } else if(this.creneauSelected.contains(c.getIdCreneau() + "")) {
                            idSelectedCreneau = c.getIdCreneau();

                            break;
                        }
                    }

                    // Il ne doit pas y avoir de créneau indisponible entre les deux
                    boolean inRange = false;

                    // Checks only the slots strictly between the two ends: inRange turns on at
                    // whichever end comes first and the loop stops at the other. A slot in between
                    // that is neither status 0 nor selected rejects the tap with an alert and no
                    // change. Example: ids 10, 11, 12 with 10 selected and 11 at status 2, tapping
                    // 12 is refused.
                    for (DOCreneau c : this.allCreneauArray) {
                        if (havePreviousCreneauSelectedBefore) {
                            if(c.getIdCreneau() == idSelectedCreneau) {
                                inRange = true;

                                continue;
                            }

                            if(c.getIdCreneau() == creneau.getIdCreneau()) {
                                break;
                            }
                        } else {
                            if(c.getIdCreneau() == creneau.getIdCreneau()) {
                                inRange = true;

                                continue;
                            }

                            if(c.getIdCreneau() == idSelectedCreneau) {
                                break;
                            }
                        }

                        if (inRange && c.getStatut() != 0 && !c.isSelect()) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
                            dialogBuilder.setMessage(this.getString(R.string.selection_creneau)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                            dialogBuilder.show();

                            return;
                        }
                    }

                    // Adds every slot from the earlier end to the later end, both included;
                    // throughTransit marks that the first end has been passed, and contains checks
                    // keep ids from being added twice. Example: ids 10 to 13 all at status 0 with
                    // 10 selected, tapping 13 leaves creneauSelected holding 10, 11, 12 and 13.
                    boolean throughTransit = false;

                    if (havePreviousCreneauSelectedBefore) {
                        // Il y a un créneau selected avant

                        for (DOCreneau c : this.allCreneauArray) {
                            if(c.getIdCreneau() == idSelectedCreneau) {
                                if(!this.creneauSelected.contains(c.getIdCreneau() + "")) {
                                    this.creneauSelected.add(c.getIdCreneau() + "");
                                }

                                throughTransit = true;
                            }
                            else if(c.getIdCreneau() == creneau.getIdCreneau()) {
                                if(!this.creneauSelected.contains(c.getIdCreneau() + "")) {
                                    this.creneauSelected.add(c.getIdCreneau() + "");
                                }

                                break;
                            }
                            else {
                                if (throughTransit) {
                                    if (c.getStatut() == 0 || c.isSelect()) {
                                        if(!this.creneauSelected.contains(c.getIdCreneau() + "")) {
                                            this.creneauSelected.add(c.getIdCreneau() + "");
                                        }
                                    } else {
                                       break;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Il y a un créneau selected apres

                        for (DOCreneau c : this.allCreneauArray) {
                            // Mirror of the loop above for the case where the tapped slot comes
                            // first: adding starts at the tapped slot and stops after the selected
                            // one.
                            if(c.getIdCreneau() == creneau.getIdCreneau()) {
                                if(!this.creneauSelected.contains(c.getIdCreneau() + "")) {
                                    this.creneauSelected.add(c.getIdCreneau() + "");
                                }

                                throughTransit = true;
                            }
                            else if(c.getIdCreneau() == idSelectedCreneau) {
                                if(!this.creneauSelected.contains(c.getIdCreneau() + "")) {
                                    this.creneauSelected.add(c.getIdCreneau() + "");
                                }

                                break;
                            }
                            else {
                                if (throughTransit) {
                                    if (c.getStatut() == 0 || c.isSelect()) {
                                        if(!this.creneauSelected.contains(c.getIdCreneau() + "")) {
                                            this.creneauSelected.add(c.getIdCreneau() + "");
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Déselection du créneau

                if (this.creneauSelected.size() == 1) {
                    // Removing the only selected slot empties the selection.
                    this.creneauSelected.remove(creneau.getIdCreneau() + "");
                } else {
                    // nbMorning counts every selected slot before the tapped one in list order;
                    // nbAfterNoon counts the selected slots right after it, stopping at the first
                    // unselected one.
                    int nbMorning = 0;
                    int nbAfterNoon = 0;
                    boolean firstPart = true;

                    for (DOCreneau c : this.allCreneauArray) {
                        if(c.getIdCreneau() == creneau.getIdCreneau()) {
                            firstPart = false;
                        }
                        else {
                            if (!firstPart) {
                                if (!c.isSelect()) {
                                    break;
                                }
                            }

                            if (c.isSelect()) {
                                if (firstPart) {
                                    nbMorning++;
                                } else {
                                    nbAfterNoon++;
                                }
                            }
                        }
                    }

                    // The side with fewer selected slots is dropped together with the tapped one,
                    // and on a tie the earlier side goes. Example: with 10 to 14 selected, tapping
                    // 11 counts 1 before and 3 after, so 10 and 11 go and 12 to 14 stay; tapping
                    // 13 counts 3 and 1, so 13 and 14 go and 10 to 12 stay.
                    if (nbMorning <= nbAfterNoon) {
                        for (DOCreneau c : this.allCreneauArray) {
                            if(c.getIdCreneau() == creneau.getIdCreneau()) {
                                this.creneauSelected.remove(creneau.getIdCreneau() + "");

                                break;
                            }
                            else {
                                if (c.isSelect()) {
                                    this.creneauSelected.remove(c.getIdCreneau() + "");
                                }
                            }
                        }
                    }
                    else {
                        // afterPart turns on at the tapped slot; selected slots after it are
                        // removed until the first unselected slot ends the run.
                        boolean afterPart = false;

                        for (final DOCreneau c : this.allCreneauArray) {
                            if(c.getIdCreneau() == creneau.getIdCreneau()) {
                                this.creneauSelected.remove(creneau.getIdCreneau() + "");

                                afterPart = true;
                            }
                            else {
                                if (c.isSelect() && afterPart) {
                                    this.creneauSelected.remove(c.getIdCreneau() + "");
                                }

                                if (afterPart) {
                                    if (!c.isSelect()) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Redraws with the new selection, which also refreshes the select flags and the price.
        this.reloadDateView();
    }

    /**
     * Moves one day forward; if that window is empty, reloadDateView keeps moving forward on its
     * own.
     */
    private void nextAction() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.currentDate);
        cal.add(Calendar.DATE, 1);
        this.currentDate = cal.getTime();

        this.reloadDateView();
    }

    private void prevAction() {
        // Going back stops on the day DOUtils.isSameDay matches with the current time, so the view
        // cannot step back from today.
        if(DOUtils.isSameDay(this.currentDate, new Date())) {
            return;
        }
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.currentDate);
        cal.add(Calendar.DATE, -1);
        this.currentDate = cal.getTime();

        this.reloadDateView();
    }

    /**
     * Refuses to book with an empty selection; otherwise passes the buoy and the selection to
     * DOMooringReserverFragment, then closes the sheet and tells the listener.
     */
    private void reserverAction() {
        if(this.creneauSelected.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage(this.getString(R.string.selection_creneau_vide))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            builder.show();

            return;
        }

        DOMooringReserverFragment mooringFragment = new DOMooringReserverFragment();
        mooringFragment.bouee = this.currentBouee;
        // Java assigns the reference here, so the fragment holds this very list rather than a
        // copy.
        mooringFragment.creneauSelected = this.creneauSelected;

        // The host is read from getActivity here rather than from the activity field, so it must
        // be a DOMainActivity for the cast to succeed.
        DOMainActivity mainActivity = (DOMainActivity) this.getActivity();
        mainActivity.pushFragment(mooringFragment, true);

        // dismiss does not go through onCancel, so the listener is called explicitly right after.
        this.dismiss();
        this.bottomSheetBoueeFragmentListener.closeBottomSheetBouee(this);
    }

    private LinearLayout detailBoueeLayout;

    private LinearLayout detailResaLayout;

    /**
     * Switches from the detail panel back to the booking panel; plusDinfosAction does the reverse.
     * Only visibility changes, so the drawn slots and the selection stay as they are.
     */
    private void retourResaAction() {
        this.detailResaLayout.setVisibility(View.VISIBLE);
        this.detailBoueeLayout.setVisibility(View.GONE);
    }

    private void plusDinfosAction() {
        this.detailResaLayout.setVisibility(View.GONE);
        this.detailBoueeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A back press or a tap outside cancels the sheet, and the listener is told just as when
     * booking or opening the photos.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // The listener must already be set, as this call is made without checking it.
        this.bottomSheetBoueeFragmentListener.closeBottomSheetBouee(this);
    }

    /**
     * Must be set before the sheet can be cancelled, booked or have its photo tapped, since each
     * of those paths calls it directly.
     */
    private OnBottomSheetBoueeFragmentListener bottomSheetBoueeFragmentListener;

    /**
     * Lets the host learn that this sheet has closed; the sheet passes itself so the host can tell
     * which instance closed.
     */
    public interface OnBottomSheetBoueeFragmentListener {
        void closeBottomSheetBouee(DOMooringBoueeBottomSheet fragment);
    }

    public OnBottomSheetBoueeFragmentListener getBottomSheetBoueeFragmentListener() {
        return bottomSheetBoueeFragmentListener;
    }

    public void setBottomSheetBoueeFragmentListener(OnBottomSheetBoueeFragmentListener bottomSheetBoueeFragmentListener) {
        this.bottomSheetBoueeFragmentListener = bottomSheetBoueeFragmentListener;
    }
}
