/*
 * Shows a bottom sheet describing one photo site, read from a JSONObject that the caller assigns
 * to object before the dialog is built. setupDialog inflates the layout and fills the title, date
 * and depth rows. It then builds a horizontal gallery of image views from the semicolon-separated
 * nom_photo string, loading each image through the shared ImageLoader singleton. Tapping any photo
 * closes the sheet, tells the registered listener and pushes a DOPhotosDiaporamaFragment holding
 * every photo name onto DOMainActivity. Cancelling the sheet also notifies the listener, so the
 * listener must be set before the sheet is shown.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import fr.quamevik.app.fragments.DOPhotosDiaporamaFragment;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment class that handles the bottomsheet photos behaviour.
 */
public class DOPhotosBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Current fragment context.
     */
    private Context context;
    /**
     * Assigned in setupDialog once the singleton is configured; every gallery image is requested
     * through it.
     */
    private ImageLoader imageLoader;

    /**
     * Show interface data from this object.
     */
    public JSONObject object;

    /**
     * On bottom sheet photos listener interface.
     */
    public interface OnObsBottomSheetPhotosFragmentListener{
        /**
         * Called with this sheet when it closes, whether by a photo tap or by cancellation.
         */
        void closeBottomSheetPhotos(DOPhotosBottomSheetFragment sheetPhotoFragment);
    }
    /**
     * Set through setObsBottomSheetPhotosFragmentListener and read without a null check in
     * onCancel and in each photo click handler.
     */
    private OnObsBottomSheetPhotosFragmentListener obsBottomSheetPhotosFragmentListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for setupDialog, which uses it for inflation, fonts, sizes and the DOMainActivity
        // cast; onAttach runs before the dialog is set up, so the field is filled in time.
        this.context = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {

        super.setupDialog(dialog, style);
        // A sheet the system rebuilds (rotation, restored process) has neither its site nor its
        // listener, so it closes.
        if (object == null) {
            dismiss();
            return;
        }

        // Inflated with a null parent because setContentView below attaches it to the dialog.
        View contentView = View.inflate(context, R.layout.fragment_bottom_photos, null);
        dialog.setContentView(contentView);

        // RGB_565 stores two bytes per pixel instead of four, halving bitmap memory;
        // EXACTLY_STRETCHED scales images exactly to the target size, stretching them when they
        // are smaller.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // 100 * 1024 * 1024 is 104,857,600 bytes, a 100 MiB disc cache; WeakMemoryCache holds
        // bitmaps through weak references, so the garbage collector can reclaim them.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.context)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // init targets the process-wide singleton, so this configuration is shared with every
        // getInstance caller, and init is called again each time a sheet is set up.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();


        // The parent only exists after setContentView; clearing its background lets the inflated
        // layout's own background show instead of the container's.
        View parent = (View) contentView.getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);

        ImageView bottomTypeImageView = (ImageView) contentView.findViewById(R.id.bottomTypeImageView);

        TextView bottomTitreTextView = (TextView) contentView.findViewById(R.id.bottomTitreTextView);
        bottomTitreTextView.setTypeface(DOFonts.getBarlowBold(this.context));
        // getString throws JSONException when nom_site is absent; the error is printed and the
        // title keeps the text the layout gave it.
        try {
            bottomTitreTextView.setText(object.getString("nom_site"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView dateCouchePhotoTextView = (TextView) contentView.findViewById(R.id.dateCouchePhotoTextView);
        dateCouchePhotoTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

        // The companion view gets the bold face and the value view above gets the regular one.
        TextView idateCouchePhotoTextView = (TextView) contentView.findViewById(R.id.idateCouchePhotoTextView);
        idateCouchePhotoTextView.setTypeface(DOFonts.getBarlowBold(this.context));

        LinearLayout dateCouchePhotoLayout = (LinearLayout) contentView.findViewById(R.id.dateCouchePhotoLayout);

        // Stays null when the key is missing, and the check below treats null like an empty
        // string.
        String date = null;
        try {
            date = object.getString("date");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The row is visible in both branches: a missing or empty date shows the
        // Aucune_donnee_disponible string instead of hiding the row.
        if (date != null && date.length() > 0){
            dateCouchePhotoTextView.setText(""+date);
            dateCouchePhotoLayout.setVisibility(View.VISIBLE);
        }else{
            dateCouchePhotoTextView.setText(getString(R.string.Aucune_donnee_disponible));
            dateCouchePhotoLayout.setVisibility(View.VISIBLE);
        }


        TextView profCouchePhotoTextView = (TextView) contentView.findViewById(R.id.profCouchePhotoTextView);
        profCouchePhotoTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

        TextView iprofCouchePhotoTextView = (TextView) contentView.findViewById(R.id.iprofCouchePhotoTextView);
        iprofCouchePhotoTextView.setTypeface(DOFonts.getBarlowBold(this.context));

        LinearLayout profCouchePhotoLayout = (LinearLayout) contentView.findViewById(R.id.profCouchePhotoLayout);

        String profondeur = null;
        try {
            profondeur = object.getString("profondeur");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same rule as the date row: a missing or empty depth shows the fallback text and the row
        // stays visible.
        if (profondeur != null && profondeur.length() > 0){
            profCouchePhotoTextView.setText(""+profondeur);
            profCouchePhotoLayout.setVisibility(View.VISIBLE);
        }else{
            profCouchePhotoTextView.setText(getString(R.string.Aucune_donnee_disponible));
            profCouchePhotoLayout.setVisibility(View.VISIBLE);
        }

        TextView galerieTextView = (TextView) contentView.findViewById(R.id.galerieTextView);
        galerieTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

        TextView igalerieTextView = (TextView) contentView.findViewById(R.id.igalerieTextView);
        igalerieTextView.setTypeface(DOFonts.getBarlowBold(this.context));

        LinearLayout couchePhotoGalerieLayout = (LinearLayout) contentView.findViewById(R.id.couchePhotoGalerieLayout);
        // Cleared first so the gallery holds only the views built below.
        couchePhotoGalerieLayout.removeAllViews();

        String photos = null;
        try {
            photos = object.getString("nom_photo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An absent or empty nom_photo leaves the gallery empty.
        if (photos != null && photos.length() > 0){

            // split drops trailing empty strings, so "a.jpg;b.jpg;" gives two names; a value made
            // only of separators gives an empty array, which falls to the single-photo branch and
            // adds nothing.
            final String arrayOfPhotos[] = photos.split(";");
            // With several photos each image is narrower than the screen, so the next one peeks
            // in; with one photo the image nearly fills the width.
            if (arrayOfPhotos.length > 1) {

                for (String currentPhoto : arrayOfPhotos) {
                    // Width is the screen width minus two getValueInDP(this.context, 40) amounts
                    // and height is getValueInDP(this.context, 230), with
                    // getValueInDP(this.context, 5) margins on both sides.
                    LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(DOUtils.getScreenWidth(this.context) - DOUtils.getValueInDP(this.context, 40) - DOUtils.getValueInDP(this.context, 40), DOUtils.getValueInDP(this.context, 230));
                    imageParam.setMargins(DOUtils.getValueInDP(this.context, 5), 0, DOUtils.getValueInDP(this.context, 5), 0);

                    ImageView photoImageView = new ImageView(this.context);
                    photoImageView.setLayoutParams(imageParam);
                    photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


                    // Replaces the JVM-wide default Authenticator on every iteration; it supplies
                    // credentials only when DOUtils.isImageServerChallenge accepts the requestor
                    // type and host, and returns null, offering none, for any other challenge.
                    java.net.Authenticator.setDefault(new java.net.Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (!DOUtils.isImageServerChallenge(getRequestorType(), getRequestingHost())) return null;
                            return new PasswordAuthentication("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER".toCharArray());
                        }
                    });
                    System.out.println("LOGDEV photo url" + DOWebServicesConstantes.kUrlImage + "uploads/medias/photo/"+currentPhoto);
                    // displayImage loads asynchronously: the view is added to the gallery at once
                    // and the bitmap arrives later.
                    imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/medias/photo/"+currentPhoto, photoImageView);
                    couchePhotoGalerieLayout.addView(photoImageView);

                    photoImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // dismiss() does not trigger onCancel, so the listener is told
                            // explicitly here.
                            dismiss();
                            obsBottomSheetPhotosFragmentListener.closeBottomSheetPhotos(DOPhotosBottomSheetFragment.this);

                            DOPhotosDiaporamaFragment photosDiaporamaFragment = new DOPhotosDiaporamaFragment();
                            // The diaporama receives every name and starts at index 0, whichever
                            // photo was tapped.
                            photosDiaporamaFragment.arrayOfPhotosString = arrayOfPhotos;
                            photosDiaporamaFragment.currentIndex = 0;
                            ((DOMainActivity)context).pushFragment(photosDiaporamaFragment, false);
                        }
                    });
                }

                // A trailing spacer getValueInDP(this.context, 10) wide ends the row; for
                // "a.jpg;b.jpg;c.jpg" the gallery holds three image views followed by this spacer.
                View viewSeparator = new View(this.context);
                viewSeparator.setLayoutParams(new LinearLayout.LayoutParams(DOUtils.getValueInDP(this.context, 10), DOUtils.getValueInDP(this.context, 230)));
                couchePhotoGalerieLayout.addView(viewSeparator);
            } else {

                // Reached with exactly one name, or none; the image takes the screen width minus
                // getValueInDP(this.context, 10), has only a right margin, and no spacer follows.
                for (final String currentPhoto : arrayOfPhotos) {
                    LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(DOUtils.getScreenWidth(this.context) - DOUtils.getValueInDP(this.context, 10), DOUtils.getValueInDP(this.context, 230));
                    imageParam.setMargins(DOUtils.getValueInDP(this.context, 0), 0, DOUtils.getValueInDP(this.context, 5), 0);

                    ImageView photoImageView = new ImageView(this.context);
                    photoImageView.setLayoutParams(imageParam);
                    photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // Same default Authenticator replacement as in the multi-photo branch.
                    java.net.Authenticator.setDefault(new java.net.Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (!DOUtils.isImageServerChallenge(getRequestorType(), getRequestingHost())) return null;
                            return new PasswordAuthentication("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER".toCharArray());
                        }
                    });
                    imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/medias/photo/" + currentPhoto, photoImageView);
                    couchePhotoGalerieLayout.addView(photoImageView);

                    photoImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dismiss();
                            obsBottomSheetPhotosFragmentListener.closeBottomSheetPhotos(DOPhotosBottomSheetFragment.this);

                            DOPhotosDiaporamaFragment photosDiaporamaFragment = new DOPhotosDiaporamaFragment();
                            photosDiaporamaFragment.arrayOfPhotosString = arrayOfPhotos;
                            photosDiaporamaFragment.currentIndex = 0;
                            ((DOMainActivity)context).pushFragment(photosDiaporamaFragment, false);
                        }
                    });
                }
            }

        }
    }


    /**
     * Runs when the user cancels the sheet, not after dismiss(); it calls the listener without a
     * null check, so the listener must already be set.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        obsBottomSheetPhotosFragmentListener.closeBottomSheetPhotos(DOPhotosBottomSheetFragment.this);
    }

    /**
     * Getter of the {@link #obsBottomSheetPhotosFragmentListener} attribute.
     */
    public OnObsBottomSheetPhotosFragmentListener getObsBottomSheetPhotosFragmentListener() {
        return obsBottomSheetPhotosFragmentListener;
    }

    /**
     * Setter of the {@link #obsBottomSheetPhotosFragmentListener} attribute.
     * @param obsBottomSheetPhotosFragmentListener
     */
    public void setObsBottomSheetPhotosFragmentListener(OnObsBottomSheetPhotosFragmentListener obsBottomSheetPhotosFragmentListener) {
        this.obsBottomSheetPhotosFragmentListener = obsBottomSheetPhotosFragmentListener;
    }

}
