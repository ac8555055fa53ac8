/*
 * Shows the details of one mooring buoy (DOBouee) in a bottom sheet: name, city, subtitle, first
 * photo, description, latitude, depth and longitude. setupDialog inflates the layout, initialises
 * the shared image loader, then loadBoueeLayout fills the views. A photo tap opens a slideshow of
 * every buoy image through activity.pushFragment, and the back-to-booking text replaces the screen
 * with DOMooringAccueilFragment for the buoy's city. The caller must set activity, currentBouee
 * and the listener before showing; both navigation paths and cancel call closeBottomSheetBouee.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fragments.DOMooringAccueilFragment;
import fr.quamevik.app.fragments.DOPhotosDiaporamaFragment;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

public class DOMooringMapBoueeBottomSheet extends BottomSheetDialogFragment {
    /**
     * The caller must set this host activity; both navigation actions call pushFragment or
     * setFragment on it.
     */
    public DOMainActivity activity;

    private OnBottomSheetBoueeFragmentListener bottomSheetBoueeFragmentListener;

    private Context context;
    private View contentView;
    private LinearLayout detailBoueeLayout;
    /**
     * Must be set before showing; a null buoy makes setupDialog dismiss before any view is filled.
     */
    public DOBouee currentBouee;

    private ImageLoader imageLoader;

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
        contentView = View.inflate(context, R.layout.fragment_map_bottom_sheet_bouee, null);
        dialog.setContentView(contentView);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // After setContentView, the parent is the sheet's container. Setting it to 0x00000000
        // (alpha 0) leaves only the inflated layout's own background visible.
        View parent = (View) contentView.getParent();
        parent.setBackgroundColor(0x00000000);

        detailBoueeLayout = (LinearLayout)contentView.findViewById(R.id.detailBoueeLayout);

        // Called last because it reads contentView and displays through imageLoader, both set
        // above.
        loadBoueeLayout();
    }

    /**
     * Fills every detail view from currentBouee and wires the two click actions. Fonts come from
     * getActivity(), which is attached while the dialog is being set up.
     */
    private void loadBoueeLayout(){
        TextView retourResaTextView = (TextView) contentView.findViewById(R.id.retourResaTextView);
        retourResaTextView.setTypeface(DOFonts.getBarlowBold(getActivity()));
        retourResaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { retourResaAction(); }
        });

        TextView nomBoueeTextView = (TextView) contentView.findViewById(R.id.nomBoueTextView);
        nomBoueeTextView.setTypeface(DOFonts.getBarlowBold(getActivity()));
        nomBoueeTextView.setText(currentBouee.getName());

        TextView villeTextView = (TextView) contentView.findViewById(R.id.villeTextView);
        villeTextView.setTypeface(DOFonts.getBarlowBold(getActivity()));
        villeTextView.setText(currentBouee.getCity());

        TextView sousTitreTextView = (TextView) contentView.findViewById(R.id.sousTitreTextView);
        sousTitreTextView.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        sousTitreTextView.setText(currentBouee.getSousTitre());

        ImageView boueeImageView = (ImageView)contentView.findViewById(R.id.boueeImageView);
        // A null or empty image list hides the photo. Otherwise only the first image is shown, its
        // URL being kUrlImageMooring with the file name appended directly. For example, "p1.jpg"
        // becomes kUrlImageMooring + "p1.jpg", with no separator added.
        if(currentBouee.getImages() != null && currentBouee.getImages().size() > 0) {
            String mooringPhoto = currentBouee.getImages().get(0);
            String mooringPhotoUrl = DOWebServicesConstantes.kUrlImageMooring+mooringPhoto;
            imageLoader.displayImage(mooringPhotoUrl, boueeImageView);
            boueeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // URLs are rebuilt from the buoy's current list at tap time, so three images
                    // give a three-entry array, and the slideshow opens on index 0.
                    String[] arrayOfPhotoPlans = new String[currentBouee.getImages().size()];
                    int i = 0;
                    for (String photoPlan:currentBouee.getImages()) {
                        arrayOfPhotoPlans[i] = DOWebServicesConstantes.kUrlImageMooring+photoPlan;
                        i++;
                    }
                    // The sheet is dismissed and the listener told before the slideshow is pushed,
                    // so the sheet is gone once the new fragment appears.
                    dismiss();
                    bottomSheetBoueeFragmentListener.closeBottomSheetBouee(DOMooringMapBoueeBottomSheet.this);
                    DOPhotosDiaporamaFragment photosDiaporamaFragment = new DOPhotosDiaporamaFragment();
                    photosDiaporamaFragment.arrayOfPhotosPlans = arrayOfPhotoPlans;
                    photosDiaporamaFragment.currentIndex = 0;
                    activity.pushFragment(photosDiaporamaFragment, false);
                }
            });
        }
        else {
            boueeImageView.setVisibility(View.GONE);
        }

        TextView descriptionTextView = (TextView) contentView.findViewById(R.id.descriptionTextView);
        descriptionTextView.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        descriptionTextView.setText(currentBouee.getDescription());

        TextView latLabelTextView = (TextView) contentView.findViewById(R.id.latTextView);
        latLabelTextView.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        TextView latTextView = (TextView) contentView.findViewById(R.id.latValueTextView);
        latTextView.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        // String concatenation turns whatever getLatitude returns into text, and the same applies
        // to depth and longitude below; a null object would display as "null".
        latTextView.setText(""+currentBouee.getLatitude());

        TextView profLabelTextView = (TextView) contentView.findViewById(R.id.profTextView);
        profLabelTextView.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        TextView profTextView = (TextView) contentView.findViewById(R.id.profValueTextView);
        profTextView.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        profTextView.setText(""+currentBouee.getDepth());

        TextView lonLabelTextView = (TextView) contentView.findViewById(R.id.lonTextView);
        lonLabelTextView.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        TextView lonTextView = (TextView) contentView.findViewById(R.id.lonValueTextView);
        lonTextView.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        lonTextView.setText(""+currentBouee.getLongitude());
    }

    /**
     * Also public, so it can be called from outside the sheet. It dismisses, replaces the current
     * fragment with DOMooringAccueilFragment whose cityParam is the buoy's city, then notifies the
     * listener.
     */
    public void retourResaAction() {
        dismiss();
        DOMooringAccueilFragment fragment = new DOMooringAccueilFragment();
        fragment.cityParam = currentBouee.getCity();
        activity.setFragment(fragment, false);
        bottomSheetBoueeFragmentListener.closeBottomSheetBouee(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling by back or an outside tap gives the same listener callback as the two
        // navigation actions.
        bottomSheetBoueeFragmentListener.closeBottomSheetBouee(this);
    }

    public OnBottomSheetBoueeFragmentListener getBottomSheetBoueeFragmentListener() { return bottomSheetBoueeFragmentListener; }
    public void setBottomSheetBoueeFragmentListener(OnBottomSheetBoueeFragmentListener bottomSheetBoueeFragmentListener) { this.bottomSheetBoueeFragmentListener = bottomSheetBoueeFragmentListener; }
    public interface OnBottomSheetBoueeFragmentListener {
        void closeBottomSheetBouee(DOMooringMapBoueeBottomSheet observationsBottomSheetFragment);
    }
}
