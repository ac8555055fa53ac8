/*
 * Shows an anchorage spot as a bottom sheet: its name, description, a fixed type icon, three
 * rating icons, its surface in hectares and a "more info" link. The caller sets anchorageSpot and
 * the listener before showing it. The link dismisses the sheet, tells the listener, and pushes a
 * DOSpotAnchorageFragment for the same spot onto the host, which must be a DOMainActivity.
 * setupDialog also configures the shared ImageLoader singleton each time it runs.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fragments.DOSpotAnchorageFragment;
import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.utils.DOFonts;

public class DOSpotAncrageBottomSheetFragment extends BottomSheetDialogFragment {

    // Data
    public DOAnchorageSpot anchorageSpot;

    // ImageLoader
    private ImageLoader imageLoader;

    // Context
    private Context context;

    // Listener
    private OnObsBottomSheetSpotAncrageFragmentListener spotAncrageBottomSheetFragmentListener;

    /**
     * Stores the host context, used later for inflating, fonts, the image loader and the
     * DOMainActivity cast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {

        super.setupDialog(dialog, style);
        // A sheet the system rebuilds (rotation, restored process) has neither its spot nor its
        // listener, so it closes.
        if (anchorageSpot == null) {
            dismiss();
            return;
        }
        View contentView = View.inflate(context, R.layout.fragment_bottom_spot_anchorage, null);
        dialog.setContentView(contentView);

        // Disc caching on; images are stretched to the exact target size; RGB_565 uses 2 bytes per
        // pixel and keeps no alpha channel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Disc cache limit is 100 * 1024 * 1024 = 104,857,600 bytes; the weak memory cache lets
        // bitmaps be collected when memory runs low.
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // Image loader
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(imageLoaderConfiguration);

        TextView titreTextView = (TextView) contentView.findViewById(R.id.bottomTitreTextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(context));
        titreTextView.setText(this.anchorageSpot.getNom());

        TextView messageTextView = (TextView) contentView.findViewById(R.id.messageTextView);
        messageTextView.setTypeface(DOFonts.getBarlowRegular(context));
        messageTextView.setText(this.anchorageSpot.getDescriptionAnchorageSpot());

        ImageView ico_type = (ImageView) contentView.findViewById(R.id.typeSpotImageView);
        ImageView icons_note1 = (ImageView) contentView.findViewById(R.id.note24ImageView);
        ImageView icons_note2 = (ImageView) contentView.findViewById(R.id.note48ImageView);
        ImageView icons_note3 = (ImageView) contentView.findViewById(R.id.note72ImageView);

        ico_type.setImageResource((R.drawable.spot_anchorage_bleu));

        // Ratings for 24, 48 and 72 map "bon" to green, "moyen" to orange and "mauvais" to red;
        // any other value keeps the layout's default image.
        if (this.anchorageSpot.getNote24().equals("bon")){ icons_note1.setImageResource(R.drawable.spot_anchorage_vert); }
        else if(this.anchorageSpot.getNote24().equals("moyen")){ icons_note1.setImageResource(R.drawable.spot_anchorage_orange); }
        else if(this.anchorageSpot.getNote24().equals("mauvais")){ icons_note1.setImageResource(R.drawable.spot_anchorage_rouge); }

        if (this.anchorageSpot.getNote48().equals("bon")){ icons_note2.setImageResource(R.drawable.spot_anchorage_vert); }
        else if(this.anchorageSpot.getNote48().equals("moyen")){ icons_note2.setImageResource(R.drawable.spot_anchorage_orange); }
        else if(this.anchorageSpot.getNote48().equals("mauvais")){ icons_note2.setImageResource(R.drawable.spot_anchorage_rouge); }

        if (this.anchorageSpot.getNote72().equals("bon")){ icons_note3.setImageResource(R.drawable.spot_anchorage_vert); }
        else if(this.anchorageSpot.getNote72().equals("moyen")){ icons_note3.setImageResource(R.drawable.spot_anchorage_orange); }
        else if(this.anchorageSpot.getNote72().equals("mauvais")){ icons_note3.setImageResource(R.drawable.spot_anchorage_rouge); }

        TextView surfaceTextView = (TextView) contentView.findViewById(R.id.valueAncrageTextView);
        // The unit is appended with no space, so a surface of 12.5 shows as "12.5ha".
        surfaceTextView.setText(this.anchorageSpot.getSurface() + "ha");
        surfaceTextView.setTypeface(DOFonts.getBarlowRegular(context));

        TextView consulterTextView = (TextView) contentView.findViewById(R.id.consulterTextView);
        consulterTextView.setTypeface(DOFonts.getBarlowBold(context));
        // Wraps the translated label in <u> so Html.fromHtml renders it underlined, like a link.
        consulterTextView.setText(Html.fromHtml("<u>" + getString(R.string.Plus_d_infos) + "</u>"));
        consulterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // dismiss() does not trigger onCancel, so the listener is called explicitly next;
                // it must be set or this tap fails.
                DOSpotAncrageBottomSheetFragment.this.dismiss();
                DOSpotAncrageBottomSheetFragment.this.spotAncrageBottomSheetFragmentListener.closeBottomSheetSpotAncrage(DOSpotAncrageBottomSheetFragment.this);

                // The detail fragment gets the same spot reference, not a copy. The push casts the
                // context, so the sheet only works when hosted by DOMainActivity.
                DOSpotAnchorageFragment anchorageFragment = new DOSpotAnchorageFragment();
                anchorageFragment.anchorageSpot = anchorageSpot;

                // Push fragment
                ((DOMainActivity)context).pushFragment(anchorageFragment, true);
            }
        });

    }

    /**
     * Cancelling by outside tap, swipe or back key reaches the listener through here; the listener
     * must already be set.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        this.spotAncrageBottomSheetFragmentListener.closeBottomSheetSpotAncrage(this);
    }

    /*
      CALLBACK LISTENER
     */
    public interface OnObsBottomSheetSpotAncrageFragmentListener {
        /**
         * Called both on cancel and after the "more info" link dismisses the sheet.
         */
        public void closeBottomSheetSpotAncrage(DOSpotAncrageBottomSheetFragment dOSpotAncrageFragment);
    }

    public OnObsBottomSheetSpotAncrageFragmentListener getSpotAncrageBottomSheetFragmentListener() {
        return spotAncrageBottomSheetFragmentListener;
    }

    /**
     * Must be called before showing, since both onCancel and the link call the listener without
     * checking for null.
     */
    public void setSpotAncrageBottomSheetFragmentListener(OnObsBottomSheetSpotAncrageFragmentListener spotAncrageBottomSheetFragmentListener) {
        this.spotAncrageBottomSheetFragmentListener = spotAncrageBottomSheetFragmentListener;
    }
}
