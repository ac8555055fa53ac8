/*
 * Shows one tutorial page, a phone image above a text, both chosen from the public page field,
 * which must be set before the view is built. onAttach keeps the host activity as DOMainActivity,
 * onCreateView inflates the layout, and onActivityCreated calls initViews once getView() is
 * available. initViews sizes the image, then derives the drawable and the text from page.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOUtils;

public class DOTutorielPageFragment extends Fragment {
    /**
     * One-based page index. Only 1 to 6 select a text, and each value also picks a drawable named
     * from page minus one.
     */
    public int page;
    private DOMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is null, so the layout params of the layout's root element are not applied when
        // it is inflated.
        return inflater.inflate(R.layout.fragment_tutoriel_page, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {

        TextView fragmentDetailTextView = (TextView) getView().findViewById(R.id.fragmentDetailTextView);
        ImageView imageView = getView().findViewById(R.id.photoImageView);

        // The image is full width and 160 high, with margins 20, 10, 20 and 0. Each number goes
        // through DOUtils.getValueInDP with the activity.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 160));
        layoutParams.setMargins(DOUtils.getValueInDP(activity, 20), DOUtils.getValueInDP(activity, 10), DOUtils.getValueInDP(activity, 20), 0);
        imageView.setLayoutParams(layoutParams);

        // Page 1 looks up "smartphone0" and page 6 looks up "smartphone5". getIdentifier returns 0
        // when no such drawable exists, and getDrawable(0) then throws
        // Resources.NotFoundException.
        int resID = getResources().getIdentifier("smartphone" + (page - 1), "drawable", activity.getPackageName());
        imageView.setImageDrawable(getResources().getDrawable(resID));

        // A page outside 1 to 6 matches no branch and keeps the text from the layout.
        if (page == 1) {
            fragmentDetailTextView.setText(getString(R.string.tutoriel_1));

        } else if (page == 2) {
            fragmentDetailTextView.setText(getString(R.string.tutoriel_2));

        } else if (page == 3) {
            fragmentDetailTextView.setText(getString(R.string.tutoriel_3));

        } else if (page == 4) {
            fragmentDetailTextView.setText(getString(R.string.tutoriel_4));

        } else if (page == 5) {
            fragmentDetailTextView.setText(getString(R.string.tutoriel_5));

        } else if (page == 6) {
            fragmentDetailTextView.setText(getString(R.string.tutoriel_6));
        }
    }
}
