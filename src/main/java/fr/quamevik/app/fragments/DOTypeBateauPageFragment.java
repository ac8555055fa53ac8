/*
 * Shows one boat type page, a drawable and a label, both found by building a resource name from
 * the public page field. As in the tutorial page, onAttach keeps the host activity, onCreateView
 * inflates the layout, and onActivityCreated calls initViews. The views are filled there and
 * nowhere else, so page must be set before the view is created.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;

public class DOTypeBateauPageFragment extends Fragment {
    /**
     * The number is placed directly in resource names, so every page value needs a matching
     * drawable and string.
     */
    public int page;
    private DOMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_type_bateau_page, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        ImageView photoImageView = (ImageView) getView().findViewById(R.id.photoImageView);
        TextView typeTextView = (TextView) getView().findViewById(R.id.typeTextView);

        // For page 3 the drawable name is "type_bateau_3_v2". A missing name gives identifier 0,
        // and getDrawable then throws Resources.NotFoundException.
        photoImageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("type_bateau_" + page + "_v2", "drawable", activity.getPackageName())));
        // The label comes from the string resource named "type_bateau_3" for page 3, looked up by
        // DOUtils.getStringResourceByName.
        typeTextView.setText(DOUtils.getStringResourceByName("type_bateau_" + page, activity));
        typeTextView.setTypeface(DOFonts.getBarlowRegular(activity));
    }
}
