/*
 * Builds a bottom sheet listing regulations from arrayOfReglementations and reports the user's
 * choice to a listener. setupDialog adds one tappable row per regulation that has a title in the
 * app's language, and skips the rest. A tap hands the fragment and the chosen DOReglementation to
 * selectReglBottomSheetChoixReglementation, while cancelling calls
 * closeBottomSheetChoixReglementation. Callers must set the list and the listener before showing
 * the sheet.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.models.DOReglementation;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DOChoixReglementationBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Must be filled before the sheet is shown; a null list makes setupDialog dismiss at once, and
     * an empty list gives a sheet with a title and no rows.
     */
    public ArrayList<DOReglementation> arrayOfReglementations;
    public JSONObject object;

    /**
     * Row taps and onCancel call this directly, so it must be set (through
     * setObsBottomSheetReglementationFragmentListener) before the sheet can be tapped or
     * cancelled.
     */
    private OnChoixReglementationBottomSheetFragmentListener onChoixReglementationBottomSheetFragmentListener;

    private Context context;
    private ImageLoader imageLoader;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // A sheet the system rebuilds (rotation, restored process) has neither its zones nor its
        // listener, so it closes.
        if (arrayOfReglementations == null) {
            dismiss();
            return;
        }
        View contentView = View.inflate(context, R.layout.fragment_bottom_choix_reglementation, null);
        dialog.setContentView(contentView);

        TextView titre = (TextView) contentView.findViewById(R.id.bottomTitreTextView);
        titre.setTypeface(DOFonts.getBarlowBold(context));
        titre.setText(getString(R.string.Reglementation_en_mer).toUpperCase());

        LinearLayout reglementationBottomSheetLayout = (LinearLayout) contentView.findViewById(R.id.reglementationBottomSheetLayout);
        final DOAppPreferences appPrefs = new DOAppPreferences(context);

        // Rows are added in list order, so the sheet keeps the caller's ordering minus any skipped
        // entries.
        for (DOReglementation reglementation:arrayOfReglementations) {
            String titreRegl="";
            // The context is cast to DOMainActivity, so this sheet can only be attached to that
            // activity; any other host throws ClassCastException here.
            LayoutInflater inflater = ((DOMainActivity)context).getLayoutInflater();
            View row = inflater.inflate(R.layout.row_choix_reglementation, null);
            TextView titreReglTextView = (TextView) row.findViewById(R.id.titreReglTextView);
            titreReglTextView.setTypeface(DOFonts.getBarlowRegular(context));
            // The language code picks the JSON key: "fr" reads ARRETE_NOM, "en" ARRETE_NO2, "es"
            // ARRETE_NO3, "it" ARRETE_NO4. A missing key throws JSONException and leaves the title
            // empty. Any other language code matches none of these, so the title stays "".
            if (appPrefs.language().equals("fr")) {
                try {titreRegl = reglementation.getObject().getString("ARRETE_NOM");} catch (JSONException e) {titreRegl = "";}
            }
            if (appPrefs.language().equals("en")) {
                try {titreRegl = reglementation.getObject().getString("ARRETE_NO2");} catch (JSONException e) {titreRegl = "";}
            }
            if (appPrefs.language().equals("es")) {
                try {titreRegl = reglementation.getObject().getString("ARRETE_NO3");} catch (JSONException e) {titreRegl = "";}
            }
            if (appPrefs.language().equals("it")) {
                try {titreRegl = reglementation.getObject().getString("ARRETE_NO4");} catch (JSONException e) {titreRegl = "";}
            }

            // Si le nom de l'arrêté est vide, on se rabat sur le type de réglementation
            if(titreRegl.length() == 0) {
                if (appPrefs.language().equals("fr")) {
                    try {titreRegl = reglementation.getObject().getString("REGL_TYPE1");} catch (JSONException e) { }
                }
                if (appPrefs.language().equals("en")) {
                    try {titreRegl = reglementation.getObject().getString("REGL_TYPE2");} catch (JSONException e) { }
                }
                if (appPrefs.language().equals("es")) {
                    try {titreRegl = reglementation.getObject().getString("REGL_TYPE3");} catch (JSONException e) {}
                }
                if (appPrefs.language().equals("it")) {
                    try {titreRegl = reglementation.getObject().getString("REGL_TYPE4");} catch (JSONException e) { }
                }
            }

            // An entry with no title in either key is dropped entirely: no row is added and it
            // cannot be selected.
            if(titreRegl.length() == 0) {
                continue; // Si c'est vide pas besoin de le charger
            }else {
                titreReglTextView.setText(titreRegl);
                reglementationBottomSheetLayout.addView(row);

                LinearLayout selectReglLayout = (LinearLayout) row.findViewById(R.id.selectReglLayout);
                selectReglLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The enhanced-for variable is effectively final, so each listener
                        // captures its own regulation. The fragment does not dismiss itself, so
                        // closing after a selection is up to the listener.
                        onChoixReglementationBottomSheetFragmentListener.selectReglBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment.this,reglementation);
                    }
                });

            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs when the user cancels the sheet, for example with back or a tap outside, so the
        // listener can release its reference to the sheet.
        onChoixReglementationBottomSheetFragmentListener.closeBottomSheetChoixReglementation(this);
    }

    public OnChoixReglementationBottomSheetFragmentListener getOnChoixReglementationBottomSheetFragmentListener() { return onChoixReglementationBottomSheetFragmentListener; }
    public void setObsBottomSheetReglementationFragmentListener(OnChoixReglementationBottomSheetFragmentListener onChoixReglementationBottomSheetFragmentListener) { this.onChoixReglementationBottomSheetFragmentListener = onChoixReglementationBottomSheetFragmentListener; }
    public interface OnChoixReglementationBottomSheetFragmentListener {
        void closeBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment obsBottomReglSheetFragment);
        void selectReglBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment obsBottomReglSheetFragment,DOReglementation itemRegl);
    }
}
