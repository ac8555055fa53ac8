/*
 * About screen: two tabs load local HTML assets into one WebView, chosen by the language from
 * DOAppPreferences, and a third tab opens the terms PDF through an ACTION_VIEW chooser. onAttach
 * keeps the host as DOMainActivity, onCreateView inflates the layout, and onActivityCreated then
 * calls initViews, which finds views through getView() and wires the tab listeners. A caller that
 * sets cgv before pushing the fragment gets the PDF opened once, right after the first page starts
 * loading. The selected tab is marked by swapping background drawables on the three labels.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;

public class DOAProposFragment extends Fragment {

    private DOMainActivity activity;
    /**
     * Set by the pushing code before the fragment is shown; cgv is read only once, at the end of
     * initViews.
     */
    public boolean back,cgv;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity; every later use of
        // activity relies on it.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes are not resolved against a
        // parent here.
        return inflater.inflate(R.layout.fragment_a_propos, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run after onCreateView because it calls getView(), which is null before a
        // view exists.
        initViews();
    }

    private void initViews() {
        // One preferences object is shared by the two asset tabs; language() is read at click
        // time, so each click uses the current value.
        final DOAppPreferences preferences = new DOAppPreferences(activity);

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
        final WebView contentWebView = (WebView) getView().findViewById(R.id.contentWebView);
        final TextView aProposTextView = (TextView) getView().findViewById(R.id.aProposTextView);
        final TextView cgvTextView = (TextView) getView().findViewById(R.id.cgvTextView);
        final TextView creditsTextView = (TextView) getView().findViewById(R.id.creditsTextView);
        final TextView quamevikTextView = (TextView) getView().findViewById(R.id.quamevikTextView);

        aProposTextView.setTypeface(DOFonts.getBarlowBold(activity));
        quamevikTextView.setTypeface(DOFonts.getBarlowBold(activity));
        quamevikTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected tab gets border_deselect_a_propos and the other two get
                // border_j_ai_un_code; each listener repeats this pattern for its own tab.
                creditsTextView.setBackgroundResource(R.drawable.border_j_ai_un_code);
                quamevikTextView.setBackgroundResource(R.drawable.border_deselect_a_propos);
                cgvTextView.setBackgroundResource(R.drawable.border_j_ai_un_code);
                // A matching quamevik_ asset must exist for every value language() can return.
                contentWebView.loadUrl("file:///android_asset/quamevik_" + preferences.language() + ".html");
            }
        });
        creditsTextView.setTypeface(DOFonts.getBarlowBold(activity));
        creditsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creditsTextView.setBackgroundResource(R.drawable.border_deselect_a_propos);
                quamevikTextView.setBackgroundResource(R.drawable.border_j_ai_un_code);
                cgvTextView.setBackgroundResource(R.drawable.border_j_ai_un_code);
                contentWebView.loadUrl("file:///android_asset/credits_" + preferences.language() + ".html");
            }
        });
        cgvTextView.setTypeface(DOFonts.getBarlowBold(activity));
        cgvTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creditsTextView.setBackgroundResource(R.drawable.border_j_ai_un_code);
                quamevikTextView.setBackgroundResource(R.drawable.border_j_ai_un_code);
                cgvTextView.setBackgroundResource(R.drawable.border_deselect_a_propos);

                // Same steps as goToCGV, but this path also updates the tab backgrounds first.
                DOAppPreferences preferences = new DOAppPreferences(activity);
                String url = "https://terms.example/cgv/cgv-"+preferences.language()+".pdf";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                Intent j = Intent.createChooser(intent, "");
                // The new-task flag is set on the chooser intent, not on the inner ACTION_VIEW
                // intent.
                j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(j);
            }
        });
        // These settings are applied before the first loadUrl and hold for every later page load
        // in this WebView.
        contentWebView.setFocusable(false);
        contentWebView.setHorizontalScrollBarEnabled(false);
        contentWebView.getSettings().setSupportZoom(false);
        contentWebView.getSettings().setBuiltInZoomControls(false);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Starts on the same page as the quamevikTextView tab.
        contentWebView.loadUrl("file:///android_asset/quamevik_" + preferences.language() + ".html");

        // The default page has already been requested, so the WebView still holds the about page
        // while the PDF viewer opens.
        if(cgv){
            goToCGV();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs activity set, so it only works after onAttach; it does not change the tab backgrounds.
     */
    public void goToCGV(){
        DOAppPreferences preferences = new DOAppPreferences(activity);
                String url = "https://terms.example/cgv/cgv-"+preferences.language()+".pdf";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "application/pdf");
        Intent j = Intent.createChooser(intent, "");
        j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(j);
    }
}
