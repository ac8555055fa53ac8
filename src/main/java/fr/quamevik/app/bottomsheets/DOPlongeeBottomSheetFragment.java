/*
 * Shows a bottom sheet describing one entry, read from a JSONObject that the caller assigns to
 * object before the dialog is built. setupDialog inflates the layout and fills a title plus six
 * label/value rows from the Type, Fond, Epave, Bateau, Naufrage and Profondeur keys, hiding any
 * row whose value is missing or empty. A seventh row is always hidden. An underlined link closes
 * the sheet, notifies the listener and opens DOPlongeeFragment when DOPortsDAO finds a DOPlongee
 * for the object's id. Cancelling also notifies the listener, which must be set before the sheet
 * is shown.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fragments.DOPlongeeFragment;
import fr.quamevik.app.models.DOPlongee;
import fr.quamevik.app.utils.DOFonts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment class that handles the bottomsheet plongees behaviour.
 */
public class DOPlongeeBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Current fragment context.
     */
    private Context context;
    private ImageLoader imageLoader;

    /**
     * OnObsBottomPlongeePortFragmentListener listener interface.
     */
    public interface OnObsBottomPlongeePortFragmentListener{
        /**
         * Called with this sheet when it closes through the link or by cancellation.
         */
        void closeBottomSheetPlongee(DOPlongeeBottomSheetFragment sheetFragment);
    }
    /**
     * Read without a null check in onCancel and in the link's click handler.
     */
    private OnObsBottomPlongeePortFragmentListener plongeeBottomSheetFragmentListener;

    /**
     * Show interface data from this object.
     */
    public JSONObject object;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for setupDialog and the click handler; onAttach runs before the dialog is set up.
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

        // Inflated with a null parent; setContentView attaches it to the dialog.
        View contentView = View.inflate(context, R.layout.fragment_bottom_plongee, null);
        dialog.setContentView(contentView);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Same loader setup as the photos sheet: a 104,857,600-byte (100 MiB) disc cache, weakly
        // held bitmaps and RGB_565 decoding at two bytes per pixel.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.context)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // init targets the process-wide singleton, so this configuration is shared with the photos
        // sheet and any other getInstance caller.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();


        TextView bottomTitreTextView = (TextView) contentView.findViewById(R.id.bottomTitreTextView);
        bottomTitreTextView.setTypeface(DOFonts.getBarlowBold(this.context));
        // Keys here are capitalised (Nom_Site, not nom_site); a missing key is swallowed without
        // logging, and the title keeps its layout text.
        try {
            bottomTitreTextView.setText(object.getString("Nom_Site"));
        } catch (JSONException e) {
        }

        TextView typePlongeeTextView = (TextView) contentView.findViewById(R.id.typePlongeeTextView);
        // Here the value view is bold and the companion view regular, the reverse of the photos
        // sheet.
        typePlongeeTextView.setTypeface(DOFonts.getBarlowBold(this.context));

        TextView itypePlongeeTextView = (TextView) contentView.findViewById(R.id.itypePlongeeTextView);
        itypePlongeeTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

        LinearLayout typePlongeeLayout = (LinearLayout) contentView.findViewById(R.id.typePlongeeLayout);

        String typePlongee = null;
        try {
            typePlongee = object.getString("Type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the photos sheet, a missing or empty value hides the whole row; each row below
        // follows the same rule.
        if (typePlongee != null && typePlongee.length() > 0){
            typePlongeeTextView.setText(""+typePlongee);
            typePlongeeLayout.setVisibility(View.VISIBLE);
        }else{
            typePlongeeLayout.setVisibility(View.GONE);
        }

        TextView fondPlongeeTextView = (TextView) contentView.findViewById(R.id.fondPlongeeTextView);
        fondPlongeeTextView.setTypeface(DOFonts.getBarlowBold(this.context));

        TextView ifondPlongeeTextView = (TextView) contentView.findViewById(R.id.ifondPlongeeTextView);
        ifondPlongeeTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

        LinearLayout fondPlongeeLayout = (LinearLayout) contentView.findViewById(R.id.fondPlongeeLayout);

        String fondMer = null;
        try {
            fondMer = object.getString("Fond");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (fondMer != null && fondMer.length() > 0){
            fondPlongeeTextView.setText(""+fondMer);
            fondPlongeeLayout.setVisibility(View.VISIBLE);
        }else{
            fondPlongeeLayout.setVisibility(View.GONE);
        }

        TextView epavePlongeeTextView = (TextView) contentView.findViewById(R.id.epavePlongeeTextView);
        epavePlongeeTextView.setTypeface(DOFonts.getBarlowBold(this.context));

        TextView iepavePlongeeTextView = (TextView) contentView.findViewById(R.id.iepavePlongeeTextView);
        iepavePlongeeTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

        LinearLayout epavePlongeeLayout = (LinearLayout) contentView.findViewById(R.id.epavePlongeeLayout);

        String epave = null;
        try {
            epave = object.getString("Epave");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (epave != null && epave.length() > 0){
            epavePlongeeTextView.setText(""+epave);
            epavePlongeeLayout.setVisibility(View.VISIBLE);
        }else{
            epavePlongeeLayout.setVisibility(View.GONE);
        }

        TextView bateauPlongeeTextView = (TextView) contentView.findViewById(R.id.bateauPlongeeTextView);
        bateauPlongeeTextView.setTypeface(DOFonts.getBarlowBold(this.context));

        TextView ibateauPlongeeTextView = (TextView) contentView.findViewById(R.id.ibateauPlongeeTextView);
        ibateauPlongeeTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

        LinearLayout bateauPlongeeLayout = (LinearLayout) contentView.findViewById(R.id.bateauPlongeeLayout);

        String bateau = null;
        try {
            bateau = object.getString("Bateau");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (bateau != null && bateau.length() > 0){
            bateauPlongeeTextView.setText(""+bateau);
            bateauPlongeeLayout.setVisibility(View.VISIBLE);
        }else{
            bateauPlongeeLayout.setVisibility(View.GONE);
        }

        TextView naufragePlongeeTextView = (TextView) contentView.findViewById(R.id.naufragePlongeeTextView);
        naufragePlongeeTextView.setTypeface(DOFonts.getBarlowBold(this.context));

        TextView inaufragePlongeeTextView = (TextView) contentView.findViewById(R.id.inaufragePlongeeTextView);
        inaufragePlongeeTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

        LinearLayout naufragePlongeeLayout = (LinearLayout) contentView.findViewById(R.id.naufragePlongeeLayout);

        String naufrage = null;
        try {
            naufrage = object.getString("Naufrage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (naufrage != null && naufrage.length() > 0){
            naufragePlongeeTextView.setText(""+naufrage);
            naufragePlongeeLayout.setVisibility(View.VISIBLE);
        }else{
            naufragePlongeeLayout.setVisibility(View.GONE);
        }

        TextView profondeurPlongeeTextView = (TextView) contentView.findViewById(R.id.profondeurPlongeeTextView);
        profondeurPlongeeTextView.setTypeface(DOFonts.getBarlowBold(this.context));

        TextView iprofondeurPlongeeTextView = (TextView) contentView.findViewById(R.id.iprofondeurPlongeeTextView);
        iprofondeurPlongeeTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

        LinearLayout profondeurPlongeeLayout = (LinearLayout) contentView.findViewById(R.id.profondeurPlongeeLayout);

        String profMin = null;
        try {
            // The Profondeur value is shown exactly as received, with no conversion.
            profMin = object.getString("Profondeur");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (profMin != null && profMin.length() > 0){
            profondeurPlongeeTextView.setText(""+profMin);
            profondeurPlongeeLayout.setVisibility(View.VISIBLE);
        }else{
            profondeurPlongeeLayout.setVisibility(View.GONE);
        }

        TextView sourcePlongeeTextView = (TextView) contentView.findViewById(R.id.sourcePlongeeTextView);
        sourcePlongeeTextView.setTypeface(DOFonts.getBarlowBold(this.context));

        TextView isourcePlongeeTextView = (TextView) contentView.findViewById(R.id.isourcePlongeeTextView);
        isourcePlongeeTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

        LinearLayout sourcePlongeeLayout = (LinearLayout) contentView.findViewById(R.id.sourcePlongeeLayout);
        // This row is hidden unconditionally, and no key is read for it.
        sourcePlongeeLayout.setVisibility(View.GONE);

        TextView consulterTextView = (TextView) contentView.findViewById(R.id.consulterTextView);
        consulterTextView.setTypeface(DOFonts.getBarlowBold(this.context));
        // Html.fromHtml wraps the Plus_d_infos string in u tags, so it renders underlined like a
        // link.
        consulterTextView.setText(Html.fromHtml("<u>"+ getString(R.string.Plus_d_infos) +"</u>"));
        consulterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dismiss() bypasses onCancel, so the listener is notified here before navigation.
                dismiss();
                plongeeBottomSheetFragmentListener.closeBottomSheetPlongee(DOPlongeeBottomSheetFragment.this);

                DOPlongee plongee = null;
                try {
                    // getInt throws JSONException when id is missing or not numeric; plongee then
                    // stays null and no fragment is pushed.
                    plongee = DOPortsDAO.getPlogneeForId(context, object.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The lookup only gates navigation: DOPlongeeFragment receives the raw JSON
                // object, not the DOPlongee that was found.
                if (plongee != null) {
                    DOPlongeeFragment plongeeFragment = new DOPlongeeFragment();
                    plongeeFragment.object = object;
                    ((DOMainActivity) context).pushFragment(plongeeFragment, true);
                }
            }
        });

    }

    /**
     * Runs only on user cancellation, not after dismiss(); the listener is called without a null
     * check, so it must be set first.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        plongeeBottomSheetFragmentListener.closeBottomSheetPlongee(DOPlongeeBottomSheetFragment.this);
    }

    /**
     * Getter of the {@link #plongeeBottomSheetFragmentListener} attribute.
     */
    public OnObsBottomPlongeePortFragmentListener getPlongeeBottomSheetFragmentListener() {
        return plongeeBottomSheetFragmentListener;
    }

    /**
     * Setter of the {@link #plongeeBottomSheetFragmentListener} attribute.
     * @param plongeeBottomSheetFragmentListener
     */
    public void setPlongeeBottomSheetFragmentListener(OnObsBottomPlongeePortFragmentListener plongeeBottomSheetFragmentListener) {
        this.plongeeBottomSheetFragmentListener = plongeeBottomSheetFragmentListener;
    }

}
