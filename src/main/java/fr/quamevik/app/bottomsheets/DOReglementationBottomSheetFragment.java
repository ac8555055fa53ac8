/*
 * Shows one regulation, held in the public JSONObject, as a bottom sheet of labelled rows. The
 * caller sets object, showBack and the listener before the sheet is shown. setupDialog then fills
 * each row from a JSON key, picking the key by the language stored in DOAppPreferences (fr, en, es
 * or it), and hides any row whose text ends up empty. The back arrow and cancelling the sheet both
 * report to the same listener, which decides what to close or reopen.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.quamevik.app.R;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;

import org.json.JSONException;
import org.json.JSONObject;

public class DOReglementationBottomSheetFragment extends BottomSheetDialogFragment {

    // Data
    public JSONObject object;
    /**
     * When true the back arrow is shown and tapping it calls closeBottomSheetBackReglementation;
     * when false the arrow is GONE.
     */
    public boolean showBack;

    // ImageLoader
    private ImageLoader imageLoader;

    // Context
    private Context context;

    // Listener
    private OnObsBottomSheetReglementationFragmentListener obsBottomSheetReglementationFragmentListener;

    /**
     * Keeps the host context, which setupDialog later uses to inflate the layout, load fonts and
     * read preferences; attach comes before the dialog is set up.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {

        super.setupDialog(dialog, style);
        // A sheet the system rebuilds (rotation, restored process) has neither its regulation nor
        // its listener, so it closes.
        if (object == null) {
            dismiss();
            return;
        }
        // Inflated without a parent and handed to the dialog as its whole content, so every
        // findViewById below searches this view.
        View contentView = View.inflate(context, R.layout.fragment_bottom_reglementation, null);
        dialog.setContentView(contentView);

        ImageView backImageView = (ImageView) contentView.findViewById(R.id.btnBackImageView);
        if (showBack) {

            backImageView.setVisibility(View.VISIBLE);
            // No null check on the listener here, so it must be set whenever showBack is true.
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Callback
                    obsBottomSheetReglementationFragmentListener.closeBottomSheetBackReglementation(DOReglementationBottomSheetFragment.this);
                }
            });

        } else {
            backImageView.setVisibility(View.GONE);
        }


        TextView nomArreteTextView = (TextView) contentView.findViewById(R.id.nomArreteTextView);
        nomArreteTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView nomArreteValueTextView = (TextView) contentView.findViewById(R.id.nomArreteValueTextView);
        nomArreteValueTextView.setTypeface(DOFonts.getBarlowRegular(context));

        // Préférences
        DOAppPreferences appPreferences = new DOAppPreferences(context);

        LinearLayout nomArreteLayout = (LinearLayout) contentView.findViewById(R.id.nomArreteLayout);
        // Holds the name text, not extra info; it stays empty unless a matching language block
        // reads a key, and an empty value hides the name row.
        String infosSupp = "";

        // Key per language: fr reads ARRETE_NOM, en ARRETE_NO2, es ARRETE_NO3, it ARRETE_NO4. Any
        // other language code matches no block, so the row is hidden.
        if (appPreferences.language().equals("fr")) {
            try {

                // getString throws JSONException when the key is absent; the catch leaves both the
                // label text and infosSupp untouched, so a missing key hides the row.
                nomArreteValueTextView.setText(this.object.getString("ARRETE_NOM"));
                infosSupp = this.object.getString("ARRETE_NOM");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("en")) {
            try {

                nomArreteValueTextView.setText(this.object.getString("ARRETE_NO2"));
                infosSupp = this.object.getString("ARRETE_NO2");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("es")) {
            try {

                nomArreteValueTextView.setText(this.object.getString("ARRETE_NO3"));
                infosSupp = this.object.getString("ARRETE_NO3");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("it")) {
            try {

                nomArreteValueTextView.setText(this.object.getString("ARRETE_NO4"));
                infosSupp = this.object.getString("ARRETE_NO4");

            } catch (JSONException ignored) {

            }
        }

        // Example: language "en" with no ARRETE_NO2 key gives infosSupp "" (length 0), so the
        // whole name layout is removed from the sheet.
        if (infosSupp.length() == 0) {
            nomArreteLayout.setVisibility(View.GONE);
        }

        LinearLayout sourceLayout = (LinearLayout) contentView.findViewById(R.id.sourceLayout);

        TextView sourceTextView = (TextView) contentView.findViewById(R.id.sourceTextView);
        sourceTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView sourceValueTextView = (TextView) contentView.findViewById(R.id.sourceValueTextView);
        sourceValueTextView.setTypeface(DOFonts.getBarlowRegular(context));

        // SOURCE is read the same way for every language; a missing or empty value hides the
        // source row.
        String source = "";
        try {

            sourceValueTextView.setText(this.object.getString("SOURCE"));
            source = this.object.getString("SOURCE");

        } catch (JSONException ignored) {

        }

        if (source.length() == 0) {
            sourceLayout.setVisibility(View.GONE);
        }

        TextView typeReglTextView = (TextView) contentView.findViewById(R.id.typeReglTextView);
        typeReglTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView typeReglValueTextView = (TextView) contentView.findViewById(R.id.typeReglValueTextView);
        typeReglValueTextView.setTypeface(DOFonts.getBarlowRegular(context));

        LinearLayout typeReglLayout = (LinearLayout) contentView.findViewById(R.id.typeReglLayout);
        // Filled from REGL_TYPE1 (fr), REGL_TYPE2 (en), REGL_TYPE3 (es) or REGL_TYPE4 (it); stays
        // empty for any other language.
        String typeReg = "";

        if (appPreferences.language().equals("fr")) {
            try {

                typeReglValueTextView.setText(this.object.getString("REGL_TYPE1"));
                typeReg = this.object.getString("REGL_TYPE1");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("en")) {
            try {

                typeReglValueTextView.setText(this.object.getString("REGL_TYPE2"));
                typeReg = this.object.getString("REGL_TYPE2");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("es")) {
            try {

                typeReglValueTextView.setText(this.object.getString("REGL_TYPE3"));
                typeReg = this.object.getString("REGL_TYPE3");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("it")) {
            try {

                typeReglValueTextView.setText(this.object.getString("REGL_TYPE4"));
                typeReg = this.object.getString("REGL_TYPE4");

            } catch (JSONException ignored) {

            }
        }

        // An empty or missing type text removes the type layout, not just its value label.
        if (typeReg.length() == 0) {
            typeReglLayout.setVisibility(View.GONE);
        }

        TextView actExTextView = (TextView) contentView.findViewById(R.id.actExTextView);
        actExTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView actExValueTextView = (TextView) contentView.findViewById(R.id.actExValueTextView);
        actExValueTextView.setTypeface(DOFonts.getBarlowRegular(context));

        // Exception text comes from ACTC_EXCPT for fr and ACTC_EXCP2, ACTC_EXCP3, ACTC_EXCP4 for
        // en, es, it.
        String actExValue = "";

        if (appPreferences.language().equals("fr")) {
            try {

                actExValueTextView.setText(this.object.getString("ACTC_EXCPT"));
                actExValue = this.object.getString("ACTC_EXCPT");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("en")) {
            try {

                actExValueTextView.setText(this.object.getString("ACTC_EXCP2"));
                actExValue = this.object.getString("ACTC_EXCP2");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("es")) {
            try {

                actExValueTextView.setText(this.object.getString("ACTC_EXCP3"));
                actExValue = this.object.getString("ACTC_EXCP3");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("it")) {
            try {

                actExValueTextView.setText(this.object.getString("ACTC_EXCP4"));
                actExValue = this.object.getString("ACTC_EXCP4");

            } catch (JSONException ignored) {

            }
        }

        // Looked up only here, after the text was chosen; an empty value hides it.
        LinearLayout actExLayout = (LinearLayout) contentView.findViewById(R.id.actExLayout);
        if (actExValue.length() == 0) {
            actExLayout.setVisibility(View.GONE);
        }

        TextView infosSuppTextView = (TextView) contentView.findViewById(R.id.infosSuppTextView);
        infosSuppTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView infosSuppValueTextView = (TextView) contentView.findViewById(R.id.infosSuppValueTextView);
        infosSuppValueTextView.setTypeface(DOFonts.getBarlowRegular(context));

        // Extra regulation info, from INFOS_REG1 to INFOS_REG4 in the order fr, en, es, it.
        String infosRegl = "";
        if (appPreferences.language().equals("fr")) {
            try {

                infosSuppValueTextView.setText(this.object.getString("INFOS_REG1"));
                infosRegl = this.object.getString("INFOS_REG1");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("en")) {
            try {

                infosSuppValueTextView.setText(this.object.getString("INFOS_REG2"));
                infosRegl = this.object.getString("INFOS_REG2");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("es")) {
            try {

                infosSuppValueTextView.setText(this.object.getString("INFOS_REG3"));
                infosRegl = this.object.getString("INFOS_REG3");

            } catch (JSONException ignored) {

            }
        }

        if (appPreferences.language().equals("it")) {
            try {

                infosSuppValueTextView.setText(this.object.getString("INFOS_REG4"));
                infosRegl = this.object.getString("INFOS_REG4");

            } catch (JSONException ignored) {

            }
        }

        LinearLayout infosSuppLayout = (LinearLayout) contentView.findViewById(R.id.infosSuppLayout);
        // Hidden when no text was read for the current language.
        if (infosRegl.length() == 0) {
            infosSuppLayout.setVisibility(View.GONE);
        }

        // Size rows: each is hidden when its value is empty, and otherwise may get a no-limit
        // label in place of the number.
        LinearLayout tailleInfLayout = (LinearLayout) contentView.findViewById(R.id.tailleInfLayout);
        LinearLayout tailleSupLayout = (LinearLayout) contentView.findViewById(R.id.tailleSupLayout);


        TextView tailleInfTextView = (TextView) contentView.findViewById(R.id.tailleInfTextView);
        tailleInfTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView tailleInfValueTextView = (TextView) contentView.findViewById(R.id.tailleInfValueTextView);
        tailleInfValueTextView.setTypeface(DOFonts.getBarlowRegular(context));

        String tailleInf = "";
        // TAILLE_INF is read without regard to language, like SOURCE.
        try {

            tailleInfValueTextView.setText(this.object.getString("TAILLE_INF"));
            tailleInf = this.object.getString("TAILLE_INF");

        } catch (JSONException ignored) {

        }

        if (tailleInf.length() == 0) {
            tailleInfLayout.setVisibility(View.GONE);
        } else {

            // A non-empty TAILLE_INF that does not parse as an int is shown as read. A value of 0
            // is shown as the no-minimum label instead of "0".
            try {
                if (Integer.parseInt(tailleInf) == 0) {
                    tailleInfValueTextView.setText(getString(R.string.Pas_de_valeur_minimale));
                }
            } catch (NumberFormatException ignored) {

            }
        }

        TextView tailleSupTextView = (TextView) contentView.findViewById(R.id.tailleSupTextView);
        tailleSupTextView.setTypeface(DOFonts.getBarlowBold(context));

        TextView tailleSupValueTextView = (TextView) contentView.findViewById(R.id.tailleSupValueTextView);
        tailleSupValueTextView.setTypeface(DOFonts.getBarlowRegular(context));

        String tailleSup = "";
        // TAILLE_SUP is also language-independent; a missing key leaves it empty and hides the
        // row.
        try {

            tailleSupValueTextView.setText(this.object.getString("TAILLE_SUP"));
            tailleSup = this.object.getString("TAILLE_SUP");

        } catch (JSONException ignored) {

        }

        if (tailleSup.length() == 0) {
            tailleSupLayout.setVisibility(View.GONE);
        } else {

            try {
                // Both 0 and 999 mean no maximum: "999" shows the no-maximum label, "40" stays
                // "40", and a non-integer such as "12.5" throws NumberFormatException and is shown
                // as read.
                if (Integer.parseInt(tailleSup) == 0 || Integer.parseInt(tailleSup) == 999) {
                    tailleSupValueTextView.setText(getString(R.string.Pas_de_valeur_maximale));
                }
            } catch (NumberFormatException ignored) {

            }
        }

        // Both size rows are hidden here after being filled, whatever TAILLE_INF and TAILLE_SUP
        // hold, so the texts chosen above do not appear on screen.
        tailleSupLayout.setVisibility(View.GONE);
        tailleInfLayout.setVisibility(View.GONE);
    }

    /**
     * Runs when the user cancels the sheet, for example by tapping outside or pressing back, and
     * forwards that to the listener. It is not invoked by dismiss(), so the null-object dismiss in
     * setupDialog does not reach the listener. The listener must be set before the sheet can be
     * cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        this.obsBottomSheetReglementationFragmentListener.closeBottomSheetReglementation(this);
    }

    /*
      CALLBACK LISTENER
     */
    public interface OnObsBottomSheetReglementationFragmentListener {
        /**
         * Called when the sheet is cancelled; the receiver decides what to do after it closes.
         */
        public void closeBottomSheetReglementation(DOReglementationBottomSheetFragment dOReglementationFragment);
        /**
         * Called from the back arrow, which appears only when showBack is true.
         */
        public void closeBottomSheetBackReglementation(DOReglementationBottomSheetFragment dOReglementationFragment);
    }

    public OnObsBottomSheetReglementationFragmentListener getObsBottomSheetReglementationFragmentListener() {
        return obsBottomSheetReglementationFragmentListener;
    }

    /**
     * Must be called before the sheet is shown, since cancel and the back arrow call the listener
     * directly.
     */
    public void setObsBottomSheetReglementationFragmentListener(OnObsBottomSheetReglementationFragmentListener obsBottomSheetReglementationFragmentListener) {
        this.obsBottomSheetReglementationFragmentListener = obsBottomSheetReglementationFragmentListener;
    }
}
