/*
 * Shows a bottom sheet dialog that summarises one spot: its name, a type icon, message, first
 * photo, rating, like state, and like and comment counts. The host sets currentSpot and the
 * listener before showing the sheet. The framework then calls onAttach, which keeps the context,
 * and setupDialog, which builds the whole view from that spot and from local preferences. The
 * listener hears that the sheet closed in two cases: when the user cancels it, and when the "more
 * info" link replaces it with the detail fragment for the same spot object.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fragments.DODetailSpotFragment;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.models.DOSpotImage;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

/**
 * Bottom sheet summarising one spot. currentSpot must be set before the dialog is built, and the
 * listener before the sheet can be cancelled or "more info" tapped. A sheet rebuilt without its
 * spot closes at once.
 */
public class DOSpotBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Set in onAttach, which the framework calls before setupDialog. This makes it non-null for
     * every view and preference lookup below.
     */
    private Context context;
    /**
     * Refers to the process-wide ImageLoader singleton, which setupDialog configures before
     * loading the photo.
     */
    private ImageLoader imageLoader;

    /**
     * Public so the host can assign it directly. It is read on every bind, and the rating listener
     * reads it on every rating change.
     */
    public DOSpot currentSpot;

    /**
     * Called from onCancel and from the "more info" click. It must be set before either can
     * happen.
     */
    private OnObsBottomSheetSpotFragmentListener obsBottomSheetSpotFragmentListener;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Builds and binds the sheet's content view each time the dialog is set up.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // A sheet the system rebuilds (rotation, restored process) has neither its spot nor its
        // listener, so it closes.
        if (currentSpot == null) {
            dismiss();
            return;
        }

        View view = View.inflate(context, R.layout.fragment_bottom_sheet_spot, null);

        // The view gets a parent only after this call. That is why the parent's background can be
        // made transparent only after this step, below the image loader setup.
        dialog.setContentView(view);

        // RGB_565 stores 2 bytes per pixel instead of 4. EXACTLY_STRETCHED scales each image to
        // the exact size of its target view.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The weak memory cache lets bitmaps be collected under memory pressure. The disk cache is
        // capped at 100 * 1024 * 1024 = 104,857,600 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);

        ImageView typeImageView = (ImageView) view.findViewById(R.id.bottomTypeImageView);
        TextView titreTextView = (TextView)view.findViewById(R.id.bottomTitreTextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(context));
        titreTextView.setText(currentSpot.getNom());
        // Types 1, 2, 3 and 8 have a single icon each. Types 4 to 7 choose the icon by subtype, so
        // type 4 with subtype 5 gets the jellyfish danger icon. Any type and subtype pair not
        // listed leaves the image view as the layout defines it.
        if(currentSpot.getIdTypespot()==1){
            typeImageView.setImageResource(R.drawable.quamevik_diving2);
        }else if(currentSpot.getIdTypespot()==2){
            typeImageView.setImageResource(R.drawable.quamevik_fishing2);
        }else if(currentSpot.getIdTypespot()==3){
            typeImageView.setImageResource(R.drawable.quamevik_anchor2);
        }else if(currentSpot.getIdTypespot()==4){
            if(currentSpot.getIdSoustypespot()==4){
                typeImageView.setImageResource(R.drawable.quamevik_danger_plongeur);
            }else if(currentSpot.getIdSoustypespot()==5){
                typeImageView.setImageResource(R.drawable.quamevik_danger_meduse);
            }else if(currentSpot.getIdSoustypespot()==6){
                typeImageView.setImageResource(R.drawable.quamevik_danger_homme);
            }else if(currentSpot.getIdSoustypespot()==7){
                typeImageView.setImageResource(R.drawable.quamevik_danger_accident);
            }else if(currentSpot.getIdSoustypespot()==8){
                typeImageView.setImageResource(R.drawable.quamevik_danger_traffic);
            }else if(currentSpot.getIdSoustypespot()==9){
                typeImageView.setImageResource(R.drawable.quamevik_danger_obstacle);
            }else if(currentSpot.getIdSoustypespot()==10){
                typeImageView.setImageResource(R.drawable.quamevik_danger_autre);
            }
        }else if(currentSpot.getIdTypespot()==5){
            if(currentSpot.getIdSoustypespot()==11){
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_dolphin);
            }else if(currentSpot.getIdSoustypespot()==12){
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_whale);
            }else if(currentSpot.getIdSoustypespot()==13){
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_turtle);
            }else if(currentSpot.getIdSoustypespot()==14){
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_ray);
            }else if(currentSpot.getIdSoustypespot()==15){
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_shark);
            }else if(currentSpot.getIdSoustypespot()==16){
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_marine_plant);
            }else if(currentSpot.getIdSoustypespot()==17){
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_other_species);
            }else if(currentSpot.getIdSoustypespot()==18){
                typeImageView.setImageResource(R.drawable.quamevik_biodiv_autre);
            }
        }else if(currentSpot.getIdTypespot()==6){
            if(currentSpot.getIdSoustypespot()==19){
                typeImageView.setImageResource(R.drawable.quamevik_pollution_hydrocarbon);
            }else if(currentSpot.getIdSoustypespot()==20){
                typeImageView.setImageResource(R.drawable.quamevik_pollution_macro_waste);
            }else if(currentSpot.getIdSoustypespot()==21){
                typeImageView.setImageResource(R.drawable.quamevik_pollution_autre);
            }
        }else if(currentSpot.getIdTypespot()==7){
            if(currentSpot.getIdSoustypespot()==22){
                typeImageView.setImageResource(R.drawable.quamevik_meteo_vagues);
            }else if(currentSpot.getIdSoustypespot()==23){
                typeImageView.setImageResource(R.drawable.quamevik_meteo_orage);
            }else if(currentSpot.getIdSoustypespot()==24){
                typeImageView.setImageResource(R.drawable.quamevik_meteo_vent);
            }else if(currentSpot.getIdSoustypespot()==25){
                typeImageView.setImageResource(R.drawable.quamevik_meteo_pluie);
            }

        }else if(currentSpot.getIdTypespot()==8){
            typeImageView.setImageResource(R.drawable.quamevik_waypoint2);
        }

        TextView messageTextView = (TextView)view.findViewById(R.id.messageTextView);
        messageTextView.setTypeface(DOFonts.getBarlowRegular(getActivity()));
        messageTextView.setText(currentSpot.getMessage());

        ImageView spotImageView = (ImageView)view.findViewById(R.id.bottomSpotImageView);
        // Only the first image of the spot is shown. With no images the view is GONE, so it takes
        // no space in the layout.
        if(currentSpot.getArrayOfImages().size()>0) {
            spotImageView.setVisibility(View.VISIBLE);
            // Paths that already begin with "uploads" are appended to kUrlImage as they are. Other
            // paths get "uploads/" inserted first, so "a.jpg" and "uploads/a.jpg" resolve to the
            // same URL.
            if (!((DOSpotImage) currentSpot.getArrayOfImages().get(0)).getPath().startsWith("uploads")) {
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + ((DOSpotImage) currentSpot.getArrayOfImages().get(0)).getPath(), spotImageView);
            } else {
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + ((DOSpotImage) currentSpot.getArrayOfImages().get(0)).getPath(), spotImageView);
            }
        }else{
            spotImageView.setVisibility(View.GONE);
        }
        RatingBar ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
        // Resets any user change so the rating stays read-only
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // This listener also runs when the code calls setRating itself, including the
                // initial value set below. Writing back the spot's note keeps the bar at that
                // value.
                ratingBar.setRating((float) currentSpot.getNote());
            }
        });

        ImageView likeImageView = (ImageView)view.findViewById(R.id.likeImageView);
        TextView likeTextView = (TextView)view.findViewById(R.id.likeTextView);
        likeTextView.setTypeface(DOFonts.getBarlowRegular(context));
        TextView nbMessagesTextView = (TextView)view.findViewById(R.id.nbMessageTextView);
        nbMessagesTextView.setTypeface(DOFonts.getBarlowRegular(context));
        ImageView messagesImageView = (ImageView)view.findViewById(R.id.messagesImageView);

        DOAppPreferences appPreferences = new DOAppPreferences(context);

        // The value is cast to float because RatingBar takes a float rating.
        ratingBar.setRating((float) currentSpot.getNote());

        // The key is "jaime_spot_" followed by the spot id. A missing value or the string "false"
        // shows the plain icon. Any other stored value shows the filled icon.
        if(appPreferences.getVariable("jaime_spot_"+currentSpot.getIdSpot())!=null) {
            if(appPreferences.getVariable("jaime_spot_"+currentSpot.getIdSpot()).equals("false")) {
                likeImageView.setImageResource(R.drawable.like);

            }else{
                likeImageView.setImageResource(R.drawable.like_on);
            }
        }else{
            likeImageView.setImageResource(R.drawable.like);
        }

        // The empty-string concatenation turns the count into text. Passing the int directly would
        // make TextView treat it as a resource id.
        likeTextView.setText(""+currentSpot.getNbLikes());
        nbMessagesTextView.setText(""+currentSpot.getComments());

        TextView consulterTextView = (TextView)view.findViewById(R.id.consulterTextView);
        consulterTextView.setTypeface(DOFonts.getBarlowBold(context));
        // Wrapping the string in <u> tags and parsing it with Html.fromHtml underlines the link
        // text.
        consulterTextView.setText(Html.fromHtml("<u>" + getString(R.string.Plus_d_infos) + "</u>"));
        consulterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calling dismiss does not trigger onCancel, so the listener is notified
                // explicitly on the next line.
                dismiss();
                obsBottomSheetSpotFragmentListener.closeBottomSheetSpot(DOSpotBottomSheetFragment.this);
                DODetailSpotFragment fragment = new DODetailSpotFragment();
                // The detail fragment gets the same spot object, so changes it makes to that
                // object are visible to whoever else holds it. The push requires the context to be
                // a DOMainActivity, because it is cast to that type.
                fragment.currentSpot = currentSpot;
                ((DOMainActivity)context).pushFragment(fragment, true);
            }
        });
    }



    /**
     * Runs when the user cancels the sheet, for example with back or by touching outside it. A
     * programmatic dismiss does not reach this method.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        obsBottomSheetSpotFragmentListener.closeBottomSheetSpot(this);
    }


    public OnObsBottomSheetSpotFragmentListener getObsBottomSheetSpotFragmentListener() {
        return obsBottomSheetSpotFragmentListener;
    }

    public void setObsBottomSheetSpotFragmentListener(OnObsBottomSheetSpotFragmentListener obsBottomSheetSpotFragmentListener) {
        this.obsBottomSheetSpotFragmentListener = obsBottomSheetSpotFragmentListener;
    }

    /**
     * Lets the host learn which sheet instance has closed, so it can clear its own reference to
     * that sheet.
     */
    public interface OnObsBottomSheetSpotFragmentListener {
        void closeBottomSheetSpot(DOSpotBottomSheetFragment DOSpotBottomSheetFragment);

    }
}
