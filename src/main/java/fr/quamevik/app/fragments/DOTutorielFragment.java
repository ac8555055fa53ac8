/*
 * Shows a six-page tutorial in a ViewPager, with left and right chevrons plus a close and a back
 * button that both return to the map. The chevrons follow the selected page: the left one is
 * hidden on page 0 and the right one on page 5, with both shown in between. Taps on them move one
 * page and do nothing at either end. The page count 6 given to the adapter and the last index 5
 * used in three places must change together.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DOTutorielAdapter;

public class DOTutorielFragment extends Fragment {
    /**
     * Host activity captured in onAttach and used for navigation to the map.
     */
    private DOMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a DOMainActivity.
        this.activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutoriel, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the layout.
        initViews();
    }

    private void initViews(){

        ImageView closeImageView = (ImageView) getView().findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and back both call goToMap, so neither returns to a previous screen.
                activity.goToMap();
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goToMap();
            }
        });

        final ViewPager viewPager = (ViewPager) getView().findViewById(R.id.pager);
        // The child fragment manager ties whatever pages the adapter manages to this fragment's
        // lifecycle; 6 is the page count.
        DOTutorielAdapter adapterPagerInfos = new DOTutorielAdapter(getChildFragmentManager(), 6);
        viewPager.setAdapter(adapterPagerInfos);

        final ImageView chevronLeftImageView = (ImageView) getView().findViewById(R.id.chevronLeftImageView);
        final ImageView chevronRightImageView = (ImageView) getView().findViewById(R.id.chevronRightImageView);
        // onPageSelected is not called for the initial page, so the page-0 chevron state is set
        // here by hand.
        chevronLeftImageView.setVisibility(View.INVISIBLE);
        chevronRightImageView.setVisibility(View.VISIBLE);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Example: moving to page 3 falls to the last branch and shows both chevrons;
                // reaching page 5 hides the right one.
                if (position == 0) {
                    chevronLeftImageView.setVisibility(View.INVISIBLE);
                    chevronRightImageView.setVisibility(View.VISIBLE);
                } else if (position == 5) {
                    chevronLeftImageView.setVisibility(View.VISIBLE);
                    chevronRightImageView.setVisibility(View.INVISIBLE);
                } else {
                    chevronLeftImageView.setVisibility(View.VISIBLE);
                    chevronRightImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        chevronLeftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Guard at the first page, since the chevron can still receive a tap while hidden
               // only if visibility changes lag; index never goes below 0.
               if (viewPager.getCurrentItem() == 0) {
                   return;
               }
               viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });

        chevronRightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guard at the last page, index 5, so the pager is never asked for page 6.
                if (viewPager.getCurrentItem() == 5) {
                    return;
                }
                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
            }
        });
    }
}
