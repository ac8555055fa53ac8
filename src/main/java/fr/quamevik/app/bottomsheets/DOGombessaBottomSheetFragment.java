/*
 * Shows a dive site from a JSON object in a bottom sheet: its name, latitude, longitude and depth,
 * plus a fixed HTML text in a WebView. setupDialog reads keys Site, LAT_Site, LONG_Site and
 * Profondeur from the object, and shows a localized no-data string when a value is missing or
 * empty. Links in the HTML open in an external app instead of the WebView. The caller must set
 * object and the listener before showing the sheet; cancelling notifies the listener.
 */
package fr.quamevik.app.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DOGombessaBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Must be set before showing; when null, setupDialog dismisses. Only the keys Site, LAT_Site,
     * LONG_Site and Profondeur are read from it.
     */
    public JSONObject object;

    /**
     * onCancel calls this without a check, so it must be set before the sheet can be cancelled.
     */
    private OnObsBottomGombessaFragmentListener gombessaBottomSheetFragmentListener;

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
        // A sheet the system rebuilds (rotation, restored process) has neither its site nor its
        // listener, so it closes.
        if (object == null) {
            dismiss();
            return;
        }
        View contentView = View.inflate(context, R.layout.fragment_bottom_gombessa, null);
        dialog.setContentView(contentView);

        // Images are cached on disk and scaled to exactly fill their views. RGB_565 uses 2 bytes
        // per pixel instead of 4 for ARGB_8888, halving bitmap memory.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Weak references let the memory cache give up images under memory pressure. The disk
        // cache limit is 100 * 1024 * 1024 = 104,857,600 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();
        // ImageLoader.getInstance() returns a process-wide singleton, and the mooring buoy sheet
        // initialises the same instance with the same settings.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        TextView titreTextView = (TextView) contentView.findViewById(R.id.bottomTitreTextView);
        try {
            // getString throws when Site is absent, and the empty catch then leaves whatever text
            // the layout defines.
            String titre = object.getString("Site");
            titreTextView.setText(titre);
        } catch (JSONException e) {
        }

        TextView latitudeTextView = (TextView) contentView.findViewById(R.id.latGombessaTextView);
        LinearLayout latLayout = (LinearLayout) contentView.findViewById(R.id.latGombessaLayout);
        String latStr = null;
        try {
            latStr = object.getString("LAT_Site");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A present but empty value counts as missing. For example, "" or an absent key (latStr
        // stays null) both show the Aucune_donnee_disponible string.
        if (latStr != null && latStr.length()>0) {
            latitudeTextView.setText(""+latStr);
            latLayout.setVisibility(View.VISIBLE);
        }
        else {
            latitudeTextView.setText(getString(R.string.Aucune_donnee_disponible));
            latLayout.setVisibility(View.VISIBLE);
        }
         latLayout.setVisibility(View.GONE);

        TextView longitudeTextView = (TextView) contentView.findViewById(R.id.longGombessaTextView);
        LinearLayout longLayout = (LinearLayout) contentView.findViewById(R.id.longGombessaLayout);
        String longStr = null;
        try {
            longStr = object.getString("LONG_Site");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (longStr != null && longStr.length()>0) {
            longitudeTextView.setText(""+longStr);
            longLayout.setVisibility(View.VISIBLE);
        }
        else {
            longitudeTextView.setText(getString(R.string.Aucune_donnee_disponible));
            longLayout.setVisibility(View.VISIBLE);
        }
        longLayout.setVisibility(View.GONE);

        TextView profondeurTextView = (TextView) contentView.findViewById(R.id.profGombessaTextView);
        LinearLayout profLayout = (LinearLayout) contentView.findViewById(R.id.profGombessaLayout);
        String profStr = null;
        try {
            profStr = object.getString("Profondeur");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The depth row stays visible in both branches: the value when Profondeur is non-empty,
        // the no-data string otherwise.
        if (profStr != null && profStr.length()>0) {
            profondeurTextView.setText(""+profStr);
            profLayout.setVisibility(View.VISIBLE);
        }
        else {
            profondeurTextView.setText(getString(R.string.Aucune_donnee_disponible));
            profLayout.setVisibility(View.VISIBLE);
        }

        WebView contentWebView = (WebView) contentView.findViewById(R.id.contentGombessaWebView);
        // Not focusable, no horizontal scrollbar and no zoom, so the text behaves as static
        // content inside the scrolling sheet.
        contentWebView.setFocusable(false);
        contentWebView.setHorizontalScrollBarEnabled(false);
        contentWebView.getSettings().setSupportZoom(false);
        contentWebView.getSettings().setBuiltInZoomControls(false);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // The HTML is the same for every site and does not use object. Inline CSS sets link
        // colours, justified 14px text on white, and caps images at 280px wide.
        String contentHTML = "<html><head><style type=\"text/css\">a:link {color:#000000;} body {background-color:#ffffff;padding:0px;font-size:14px;text-align: justify;} img {border:0px; max-width:280px;} strong {font-size:14px;}  a:link {color:#0080bb}</style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body>L'expédition \"GOMBESSA V : Planète Méditerranée\" sera réalisée en Juillet 2019 avec pour objectifs d'étudier, illustrer, et faire connaitre la partie méconnue des richesses sous-marines de la Méditerranée.\n" +
                "Ces « hotspots » de biodiversité se trouvent à grandes profondeurs entre 60 et 120 m de fond. Les explorer en plongée autonome, sans aucune limite de temps, est un challenge technique au service de la connaissance, un défi humain et sportif au service de la sensibilisation, une première au niveau mondial.\n" +
                "Plus d'informations sur GOMBESSA V disponibles sur :\n" +
                "<a href=\"http://www.media-host.example/partage/gombessa/190111_teaser_gombessaV_US(1).mp4\">Voir la vidéo</a></body></html>";


        // An empty base URL and UTF-8 encoding are used so the accented French characters in the
        // string render correctly.
        contentWebView.loadDataWithBaseURL("", contentHTML, "text/html", "UTF-8", null);
        // The client is installed after loadDataWithBaseURL but before any user tap, so every link
        // tap passes through shouldOverrideUrlLoading.
        contentWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Each link is handed to the system as an ACTION_VIEW intent. Returning true stops
                // the WebView itself from navigating away from the text.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url){

            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Lets the listener react when the user dismisses the sheet with back or an outside tap.
        gombessaBottomSheetFragmentListener.closeBottomSheetGombessa(this);
    }

    public OnObsBottomGombessaFragmentListener getGombessaBottomSheetFragmentListener() { return gombessaBottomSheetFragmentListener; }
    public void setGombessaBottomSheetFragmentListener(OnObsBottomGombessaFragmentListener gombessaBottomSheetFragmentListener) { this.gombessaBottomSheetFragmentListener = gombessaBottomSheetFragmentListener; }
    public interface OnObsBottomGombessaFragmentListener {
        void closeBottomSheetGombessa(DOGombessaBottomSheetFragment obsBottomGombessaSheetFragment);
    }
}
