/*
 * Shows a bottom sheet of publication categories for a map position. setupDialog applies fonts to
 * the labels and gives each category icon a click handler. Each handler closes the sheet, tells
 * the listener through closeBottomSheetPublier, then pushes a new DOPostCommunauteFragment onto
 * DOMainActivity carrying a numeric type and positionPublier. The caller must set the listener
 * before showing, and onAttach must run before setupDialog because the stored context is used
 * throughout. Cancelling the sheet also reports through the listener.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fragments.DOPostCommunauteFragment;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOFonts;

public class DOPublierBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * setupDialog closes the sheet when this is null. After that, every click handler and onCancel
     * call it directly.
     */
    private OnObsBottomSheetPublierFragmentListener obsBottomSheetPublierFragmentListener;
    /**
     * Map position handed unchanged to each post fragment. A null value is passed on as it is.
     */
    public LatLng positionPublier;
    public DOSpot currentSpot;

    /**
     * Stored in onAttach; used for inflation and fonts, and cast to DOMainActivity in every click
     * handler.
     */
    private Context context;
    private ImageLoader imageLoader;

    public interface OnObsBottomSheetPublierFragmentListener {
        void closeBottomSheetPublier(DOPublierBottomSheetFragment bottomFragment);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DOPublierBottomSheetFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // A sheet the system rebuilds (rotation, restored process) has neither its position nor
        // its listener, so it closes.
        if (obsBottomSheetPublierFragmentListener == null) {
            dismiss();
            return;
        }
        // The layout is inflated only after the listener check, so a sheet that closes itself
        // never builds its views.
        View view = View.inflate(context, R.layout.fragment_bottom_publier, null);

        dialog.setContentView(view);

        // Only typefaces are set on the labels; their texts come from the layout.
        final TextView titreTextView = (TextView)view.findViewById(R.id.bottomTitreTextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(context));

        final TextView plongeeTextView = (TextView)view.findViewById(R.id.plongeeTextView);
        plongeeTextView.setTypeface(DOFonts.getBarlowRegular(context));

        final TextView pecheTextView = (TextView)view.findViewById(R.id.pecheTextView);
        pecheTextView.setTypeface(DOFonts.getBarlowRegular(context));

        final TextView mouillageeTextView = (TextView)view.findViewById(R.id.mouillageeTextView);
        mouillageeTextView.setTypeface(DOFonts.getBarlowRegular(context));

        final TextView waypointTextView = (TextView)view.findViewById(R.id.waypointTextView);
        waypointTextView.setTypeface(DOFonts.getBarlowRegular(context));

        final TextView dangerTextView = (TextView)view.findViewById(R.id.dangerTextView);
        dangerTextView.setTypeface(DOFonts.getBarlowRegular(context));

        final TextView biodivTextView = (TextView)view.findViewById(R.id.biodivTextView);
        biodivTextView.setTypeface(DOFonts.getBarlowRegular(context));

        final TextView pollutionTextView = (TextView)view.findViewById(R.id.pollutionTextView);
        pollutionTextView.setTypeface(DOFonts.getBarlowRegular(context));

        final TextView meteoTextView = (TextView)view.findViewById(R.id.meteoTextView);
        meteoTextView.setTypeface(DOFonts.getBarlowRegular(context));

        ImageView plongeeImageview = (ImageView) view.findViewById(R.id.plongeeImageView);
        // The plongee icon opens a post of type 1.
        plongeeImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() does not run onCancel, so each handler calls the listener itself right
                // after closing the sheet, before the push.
                dismiss();
                obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(DOPublierBottomSheetFragment.this);

                DOPostCommunauteFragment postSpot = new DOPostCommunauteFragment();
                postSpot.type = 1;
                // positionPublier is read when the icon is tapped, not when setupDialog runs, so a
                // value set after the sheet is built still reaches the post.
                postSpot.positionSpot = positionPublier;

                ((DOMainActivity) context).pushFragment(postSpot, true);
            }
        });

        ImageView pecheImageview = (ImageView) view.findViewById(R.id.pecheImageView);
        // The peche icon opens a post of type 2, with the same close, notify and push order.
        pecheImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(DOPublierBottomSheetFragment.this);

                DOPostCommunauteFragment postSpot = new DOPostCommunauteFragment();
                postSpot.type = 2;
                postSpot.positionSpot = positionPublier;

                ((DOMainActivity) context).pushFragment(postSpot, true);
            }
        });

        ImageView mouillageImageview = (ImageView) view.findViewById(R.id.mouillageImageView);
        // The mouillage icon opens a post of type 3.
        mouillageImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(DOPublierBottomSheetFragment.this);

                DOPostCommunauteFragment postSpot = new DOPostCommunauteFragment();
                postSpot.type = 3;
                postSpot.positionSpot = positionPublier;

                ((DOMainActivity) context).pushFragment(postSpot, true);
            }
        });

        ImageView waypointImageview = (ImageView) view.findViewById(R.id.waypointImageView);
        // The waypoint icon opens a post of type 8.
        waypointImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(DOPublierBottomSheetFragment.this);

                DOPostCommunauteFragment postSpot = new DOPostCommunauteFragment();
                postSpot.type = 8;
                postSpot.positionSpot = positionPublier;

                ((DOMainActivity) context).pushFragment(postSpot, true);
            }
        });

        ImageView dangerImageview = (ImageView) view.findViewById(R.id.dangerImageView);
        // The danger icon opens a post of type 4.
        dangerImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(DOPublierBottomSheetFragment.this);

                DOPostCommunauteFragment postSpot = new DOPostCommunauteFragment();
                postSpot.type = 4;
                postSpot.positionSpot = positionPublier;

                ((DOMainActivity) context).pushFragment(postSpot, true);
            }
        });

        ImageView biodivImageview = (ImageView) view.findViewById(R.id.biodivImageView);
        // The biodiv icon opens a post of type 5.
        biodivImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(DOPublierBottomSheetFragment.this);

                DOPostCommunauteFragment postSpot = new DOPostCommunauteFragment();
                postSpot.type = 5;
                postSpot.positionSpot = positionPublier;

                ((DOMainActivity) context).pushFragment(postSpot, true);
            }
        });

        ImageView pollutionImageview = (ImageView) view.findViewById(R.id.pollutionImageView);
        // The pollution icon opens a post of type 6.
        pollutionImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(DOPublierBottomSheetFragment.this);

                DOPostCommunauteFragment postSpot = new DOPostCommunauteFragment();
                postSpot.type = 6;
                postSpot.positionSpot = positionPublier;

                ((DOMainActivity) context).pushFragment(postSpot, true);
            }
        });

        ImageView meteoImageview = (ImageView) view.findViewById(R.id.meteoImageView);
        // The meteo icon opens a post of type 7.
        meteoImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(DOPublierBottomSheetFragment.this);

                DOPostCommunauteFragment postSpot = new DOPostCommunauteFragment();
                postSpot.type = 7;
                postSpot.positionSpot = positionPublier;

                ((DOMainActivity) context).pushFragment(postSpot, true);
            }
        });

        ImageView portImageview = (ImageView) view.findViewById(R.id.portImageView);
        // The port icon opens a post of type 8.
        portImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(DOPublierBottomSheetFragment.this);

                DOPostCommunauteFragment postSpot = new DOPostCommunauteFragment();
                postSpot.type = 8;
                postSpot.positionSpot = positionPublier;

                ((DOMainActivity) context).pushFragment(postSpot, true);
            }
        });

        ImageView commerceImageview = (ImageView) view.findViewById(R.id.commerceImageView);
        // The commerce icon opens a post of type 9.
        commerceImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(DOPublierBottomSheetFragment.this);

                DOPostCommunauteFragment postSpot = new DOPostCommunauteFragment();
                postSpot.type = 9;
                postSpot.positionSpot = positionPublier;

                ((DOMainActivity) context).pushFragment(postSpot, true);
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs when the user cancels, for example with back or a tap outside. It relies on the
        // listener being non-null, which holds whenever setupDialog has not closed the sheet.
        obsBottomSheetPublierFragmentListener.closeBottomSheetPublier(this);
    }

    public OnObsBottomSheetPublierFragmentListener getObsBottomSheetPublierFragmentListener() {
        return obsBottomSheetPublierFragmentListener;
    }

    /**
     * Call before showing the sheet. Without a listener, setupDialog closes the sheet at once.
     */
    public void setObsBottomSheetPublierFragmentListener(OnObsBottomSheetPublierFragmentListener obsBottomSheetPublierFragmentListener) {
        this.obsBottomSheetPublierFragmentListener = obsBottomSheetPublierFragmentListener;
    }
}
