/*
 * Shows a bottom sheet describing one AIS boat, held in the public asiBoat field that the caller
 * sets before the dialog is set up. setupDialog inflates the layout, gives the bold font to the
 * title and the i-prefixed views and the regular font to the rest, then fills them from asiBoat.
 * Coordinates follow the stored "unites_coordonnees" preference, while the icon and the type and
 * status texts are looked up by name from codeQuamevik and navstat. Cancelling the sheet reports
 * back through the listener given to setBoatASIBottomSheetFragmentListener.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.quamevik.app.R;
import fr.quamevik.app.models.DOASIBoat;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;

public class DOBoatASIBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Implemented by the host to learn that the sheet was cancelled; the callback receives the
     * fragment itself.
     */
    public interface OnObsBottomSheetBoatASIFragmentListener {
        void closeBottomSheetBoatASI(DOBoatASIBottomSheetFragment f);
    }

    private OnObsBottomSheetBoatASIFragmentListener boatASIBottomSheetFragmentListener;

    /**
     * Boat shown by the sheet; it has to be assigned before setupDialog runs, or the sheet
     * dismisses itself without filling anything.
     */
    public DOASIBoat asiBoat;
    /**
     * Captured in onAttach and used for inflation, fonts, preferences and resource lookups, so
     * setupDialog relies on the fragment being attached first.
     */
    private Context context;

    private ImageLoader imageLoader;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        this.context = c;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // A sheet the system rebuilds (rotation, restored process) has neither its boat nor its
        // listener, so it closes.
        if (asiBoat == null) {
            dismiss();
            return;
        }
        // Inflated with no parent and installed as the dialog's whole content view.
        View contentView = View.inflate(this.context, R.layout.fragment_bottom_boat_asi, null);
        dialog.setContentView(contentView);

        //Titre et photo

        TextView titreTextView = (TextView) contentView.findViewById(R.id.titreBoatASITextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(context));

        ImageView typeImageView = (ImageView) contentView.findViewById(R.id.typeBoatASIImageView);

        //Infos principales

        TextView latitudeTextView = (TextView )contentView.findViewById(R.id.latitudeBoatASIValueTextView);
        latitudeTextView.setTypeface(DOFonts.getBarlowRegular(context));

        TextView longitudeTextView = (TextView)contentView.findViewById(R.id.longitudeBoatASIValueTextView);
        longitudeTextView.setTypeface(DOFonts.getBarlowRegular(context));

        TextView mmsiTextView = (TextView)contentView.findViewById(R.id.mmsiBoatASIValueTextView);
        mmsiTextView.setTypeface(DOFonts.getBarlowRegular(context));

        TextView derniereDonneeTextView = (TextView)contentView.findViewById(R.id.timeBoatASIValueTextView);
        derniereDonneeTextView.setTypeface(DOFonts.getBarlowRegular(context));

        TextView sogTextView = (TextView)contentView.findViewById(R.id.sogBoatASIValueTextView);
        sogTextView.setTypeface(DOFonts.getBarlowRegular(context));

        TextView typeTextView = (TextView)contentView.findViewById(R.id.typeBoatASIValueTextView);
        typeTextView.setTypeface(DOFonts.getBarlowRegular(context));

        TextView statusTextView = (TextView)contentView.findViewById(R.id.statusBoatASIValueTextView);
        statusTextView.setTypeface(DOFonts.getBarlowRegular(context));

        TextView longueurTextView = (TextView)contentView.findViewById(R.id.lengthBoatASIValueTextView);
        longueurTextView.setTypeface(DOFonts.getBarlowRegular(context));

        TextView ilatitudeTextView = (TextView )contentView.findViewById(R.id.ilatitudeBoatASIValueTextView);
        ilatitudeTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView ilongitudeTextView = (TextView)contentView.findViewById(R.id.ilongitudeBoatASIValueTextView);
        ilongitudeTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView immsiTextView = (TextView)contentView.findViewById(R.id.immsiBoatASIValueTextView);
        immsiTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView iderniereDonneeTextView = (TextView)contentView.findViewById(R.id.itimeBoatASIValueTextView);
        iderniereDonneeTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView isogTextView = (TextView)contentView.findViewById(R.id.isogBoatASIValueTextView);
        isogTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView itypeTextView = (TextView)contentView.findViewById(R.id.itypeBoatASIValueTextView);
        itypeTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView istatusTextView = (TextView)contentView.findViewById(R.id.istatusBoatASIValueTextView);
        istatusTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView ilongueurTextView = (TextView)contentView.findViewById(R.id.ilengthBoatASIValueTextView);
        ilongueurTextView.setTypeface(DOFonts.getBarlowBold(context));

        // A sheet without asiBoat has closed at the top, before any view was filled.
        if(asiBoat != null)
        {
            titreTextView.setText(asiBoat.getName());
            //Infos principales
            DOAppPreferences preferences = new DOAppPreferences(this.context);
            // Preference values 1, 2 and 3 select the DD, DMD and DMS helpers of DOUtils
            // respectively; any other value leaves both coordinate views with their layout text.
            if(preferences.getVariable("unites_coordonnees").equals("1"))
            {
                latitudeTextView.setText(DOUtils.getDDLatitude(asiBoat.getLatitude()));
                longitudeTextView.setText(DOUtils.getDDLongitude(asiBoat.getLongitude()));
            }
            else if(preferences.getVariable("unites_coordonnees").equals("2"))
            {
                latitudeTextView.setText(DOUtils.getDMDLatitude(asiBoat.getLatitude()));
                longitudeTextView.setText(DOUtils.getDMDLongitude(asiBoat.getLongitude()));
            }
            else if(preferences.getVariable("unites_coordonnees").equals("3"))
            {
                latitudeTextView.setText(DOUtils.getDMSLatitude(asiBoat.getLatitude()));
                longitudeTextView.setText(DOUtils.getDMSLongitude(asiBoat.getLongitude()));
            }

            Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.origami_blanc_map);

            // Navstat 1, 5, 6 and 15 use the "m" icon family and all others use "ais0". For
            // example, codeQuamevik 11 gives "m11" or "ais011". A drawable with that name must exist
            // for every code, since getIdentifier yields 0 when nothing matches.
            if(asiBoat.getNavstat() == 1 || asiBoat.getNavstat() == 5 || asiBoat.getNavstat() == 6 || asiBoat.getNavstat() == 15)
            {
                int idTypeBMap = getResources().getIdentifier("m" + asiBoat.getCodeQuamevik(), "drawable", this.context.getPackageName());
                Drawable dTypeBMap = getResources().getDrawable(idTypeBMap);
                typeImageView.setImageDrawable(dTypeBMap);
            }
            else
            {
                int idTypeBMap = getResources().getIdentifier("ais0" + asiBoat.getCodeQuamevik(), "drawable", this.context.getPackageName());
                Drawable dTypeBMap = getResources().getDrawable(idTypeBMap);
                typeImageView.setImageDrawable(dTypeBMap);
            }

            // MMSI and time are shown as the model returns them, and sog is turned into text by
            // concatenation with an empty string.
            mmsiTextView.setText(asiBoat.getMmsi());
            derniereDonneeTextView.setText(asiBoat.getTime());
            sogTextView.setText(asiBoat.getSog() + "");
            // Type text is the string resource named NAVTYPE_ plus codeQuamevik, e.g. NAVTYPE_30
            // for code 30; an empty result is taken as no such resource and falls back to
            // NAVTYPE_0.
            String codeText = DOUtils.getStringResourceByName("NAVTYPE_" + asiBoat.getCodeQuamevik(), this.context);
            if(codeText.length() == 0)
            {
                typeTextView.setText(getString(R.string.NAVTYPE_0));
            }
            else
            {
                typeTextView.setText(codeText);
            }
            // Status uses the same lookup on navstat, e.g. navstat 5 reads NAVSTAT_5, and an empty
            // result shows NAVSTAT_Other.
            String navText = DOUtils.getStringResourceByName("NAVSTAT_" + asiBoat.getNavstat(), this.context);
            if(navText.length() == 0)
            {
                statusTextView.setText(getString(R.string.NAVSTAT_Other));
            }
            else
            {
                statusTextView.setText(navText);
            }

            // The parentheses make A and B add before the string concatenation, so 20 and 5 show
            // "25" rather than "205".
            longueurTextView.setText((asiBoat.getA() + asiBoat.getB()) + "");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached when the user cancels the sheet, for example with the back button or a touch
        // outside; a plain dismiss() does not pass through onCancel, so closing the sheet that way
        // does not notify the listener.
        this.boatASIBottomSheetFragmentListener.closeBottomSheetBoatASI(this);
    }

    public OnObsBottomSheetBoatASIFragmentListener getBoatASIBottomSheetFragmentListener() {
        return boatASIBottomSheetFragmentListener;
    }

    /**
     * Has to be called before the sheet can be cancelled, because onCancel calls the listener
     * without checking it.
     */
    public void setBoatASIBottomSheetFragmentListener(OnObsBottomSheetBoatASIFragmentListener boatASIBottomSheetFragmentListener) {
        this.boatASIBottomSheetFragmentListener = boatASIBottomSheetFragmentListener;
    }
}
