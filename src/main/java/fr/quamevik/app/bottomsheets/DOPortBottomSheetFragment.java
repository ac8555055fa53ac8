/*
 * Shows a bottom sheet summarising one port from a JSON record. setupDialog inflates the layout,
 * reads string fields out of object, fills the title and description, shows or hides the four
 * service icons and the phone and mail buttons, and wires their clicks. The caller sets object and
 * the listener before showing. onAttach must run before setupDialog, because the stored context is
 * used for inflation, fonts, the database lookup and starting activities. Cancelling and the
 * details link both report through closeBottomSheetPort, and the link also pushes a DOPortFragment
 * for the same record.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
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

import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fragments.DOPortFragment;
import fr.quamevik.app.models.DOPort;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DOPortBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Raw port record read by setupDialog, which closes a sheet rebuilt without it. It is passed
     * on unchanged to DOPortFragment.
     */
    public JSONObject object;

    /**
     * Called by onCancel and by the details link with no null check, so it must be set before the
     * sheet can be cancelled or the link tapped.
     */
    private OnObsBottomSheetPortFragmentListener portBottomSheetFragmentListener;

    /**
     * Host context stored in onAttach; setupDialog and every click handler rely on it, and the
     * details link casts it to DOMainActivity.
     */
    private Context context;
    /**
     * Shared ImageLoader singleton, configured each time setupDialog runs.
     */
    private ImageLoader imageLoader;

    /**
     * Receives the sheet instance itself when it closes by cancel or through the details link.
     */
    public interface OnObsBottomSheetPortFragmentListener {
        void closeBottomSheetPort(DOPortBottomSheetFragment bottomFragment);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DOPortBottomSheetFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // A sheet the system rebuilds (rotation, restored process) has neither its port nor its
        // listener, so it closes.
        if (object == null) {
            dismiss();
            return;
        }
        View view = View.inflate(context, R.layout.fragment_bottom_port, null);

        dialog.setContentView(view);

        // Images are cached on disc, stretched to exactly fill their target view and decoded as
        // RGB_565, which takes two bytes per pixel instead of four.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The disc cache cap is 100 * 1024 * 1024 = 104,857,600 bytes, and a weak-reference memory
        // cache lets the collector reclaim bitmaps.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        System.out.println("LOGDEBUG PORT = " + object.toString());

        final TextView titleTextView = (TextView)view.findViewById(R.id.bottomTitreTextView);
        titleTextView.setTypeface(DOFonts.getBarlowBold(context));
        try {
            // getString throws when the key is missing, and the empty catch leaves the title as
            // the layout defines it.
            titleTextView.setText(object.getString("Nom_QUAMEVIK"));
        } catch (JSONException e) {}

        final ImageView spotImageView = (ImageView) view.findViewById(R.id.bottomSpotImageView);
        // The spot image is hidden in every case for a port.
        spotImageView.setVisibility(View.GONE);

        final TextView messageTextView = (TextView)view.findViewById(R.id.messageTextView);
        messageTextView.setTypeface(DOFonts.getBarlowRegular(context));
        String message = null;
        try {
            message = object.getString("Descriptio");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing key leaves message null, so both a missing and an empty description hide the
        // view instead of leaving a blank line.
        if (message != null && message.length() > 0) {
            messageTextView.setText(message + "");
        } else {
            messageTextView.setVisibility(View.GONE);
        }

        final ImageView wcPortImageview = (ImageView)view.findViewById(R.id.wcPortImageView);
        final ImageView doychePortImageview = (ImageView)view.findViewById(R.id.douchePortImageView);
        final ImageView laveriePortImageview = (ImageView)view.findViewById(R.id.laveriePortImageView);
        final ImageView wifiPortImageview = (ImageView)view.findViewById(R.id.wifiPortImageView);
        LinearLayout servicesLayout = (LinearLayout)view.findViewById(R.id.servicesLayout);
        // Each service is read in its own try block, so one missing key leaves only that value
        // null and the others are still read.
        String wc = null;
        try {
            wc = object.getString("WC");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String douche = null;
        try {
            douche = object.getString("Douches");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String laverie = null;
        try {
            laverie = object.getString("Laverie");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String wifi = null;
        try {
            wifi = object.getString("Wifi");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An icon shows only for the exact, case-sensitive text "OUI". A null value, "oui" or any
        // other text hides it.
        if (wc != null && wc.equals("OUI")) {
            wcPortImageview.setVisibility(View.VISIBLE);
        } else {
            wcPortImageview.setVisibility(View.GONE);
        }

        if (douche != null && douche.equals("OUI")) {
            doychePortImageview.setVisibility(View.VISIBLE);
        } else {
            doychePortImageview.setVisibility(View.GONE);
        }

        if (laverie != null && laverie.equals("OUI")) {
            laveriePortImageview.setVisibility(View.VISIBLE);
        } else {
            laveriePortImageview.setVisibility(View.GONE);
        }

        if (wifi != null && wifi.equals("OUI")) {
            wifiPortImageview.setVisibility(View.VISIBLE);
        } else {
            wifiPortImageview.setVisibility(View.GONE);
        }

        // Hide the services row when no service is offered
        if (wcPortImageview.getVisibility() == View.GONE
                && doychePortImageview.getVisibility() == View.GONE
                && laveriePortImageview.getVisibility() == View.GONE
                && wifiPortImageview.getVisibility() == View.GONE) {
            // Example: with WC "OUI" and the other three missing, one icon stays visible and the
            // row shows; with all four missing the row collapses.
            servicesLayout.setVisibility(View.GONE);
        } else {
            servicesLayout.setVisibility(View.VISIBLE);
        }

        final TextView consulterTextView = (TextView)view.findViewById(R.id.consulterTextView);
        consulterTextView.setTypeface(DOFonts.getBarlowBold(context));
        // Wrapping the string in <u> and parsing it as HTML underlines the label.
        consulterTextView.setText(Html.fromHtml("<u>" + getString(R.string.Plus_d_infos) + "</u>"));
        consulterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet closes and the listener is told before the lookup, so the sheet is
                // gone even when no port is found and nothing is pushed.
                dismiss();
                portBottomSheetFragmentListener.closeBottomSheetPort(DOPortBottomSheetFragment.this);

                DOPort port = null;
                try {
                    // The DAO lookup by id_port only decides whether to navigate; the pushed
                    // fragment still receives the raw JSON, not the DOPort. A missing id_port
                    // throws and leaves port null.
                    port = DOPortsDAO.getPortForId(context, object.getInt("id_port"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (port != null) {
                    DOPortFragment feedFragment = new DOPortFragment();
                    feedFragment.object = object;

                    // The cast throws ClassCastException unless the hosting activity is a
                    // DOMainActivity.
                    DOMainActivity mainActivity = (DOMainActivity) context;
                    mainActivity.pushFragment(feedFragment, true);
                }

            }
        });

        ImageView phoneActionButton = (ImageView)view.findViewById(R.id.phoneActionButton);
        String phoneport = null;
        try {
            // isNull is true both for a missing key and for a JSON null, so either case yields
            // null here instead of throwing or producing text.
            phoneport = object.isNull("Numero_por") ? null : object.getString("Numero_por");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (phoneport != null && phoneport.length() > 0) {
            phoneActionButton.setVisibility(View.VISIBLE);

            final String phonePortfinal = phoneport;
            phoneActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap does nothing unless DOUtils.checkPermissionPhone returns true.
                    if(!DOUtils.checkPermissionPhone(context))
                        return;
                    // ACTION_CALL dials at once. Spaces are removed first, so "01 23 45" becomes
                    // tel:012345.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phonePortfinal.replace(" ", "")));
                    context.startActivity(intent);
                }
            });
        } else {
            phoneActionButton.setVisibility(View.GONE);
        }

        ImageView mailActionButton = (ImageView)view.findViewById(R.id.mailActionButton);
        String mailport = null;
        try {
            mailport = object.getString("Mail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mailport != null && mailport.length() > 0) {
            mailActionButton.setVisibility(View.VISIBLE);

            final String mailPortFinal = mailport;
            mailActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Builds a plain-text send intent with the port address as the only recipient
                    // and an empty subject and body, shown through a chooser with an empty title.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailPortFinal});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    final Intent chooserIntent = Intent.createChooser(emailIntent, "");
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
                    // an Activity.
                    chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(chooserIntent);

                }
            });
        } else {
            mailActionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs when the user cancels, for example with back or a tap outside. dismiss() does not
        // trigger onCancel, so the details link notifies the listener separately.
        portBottomSheetFragmentListener.closeBottomSheetPort(this);
    }

    public OnObsBottomSheetPortFragmentListener getPortBottomSheetFragmentListener() {
        return portBottomSheetFragmentListener;
    }

    /**
     * Call before showing the sheet; onCancel and the details link call the listener without
     * checking it.
     */
    public void setPortBottomSheetFragmentListener(OnObsBottomSheetPortFragmentListener portBottomSheetFragmentListener) {
        this.portBottomSheetFragmentListener = portBottomSheetFragmentListener;
    }
}
