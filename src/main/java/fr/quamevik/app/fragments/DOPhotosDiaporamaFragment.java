/*
 * Shows photos full screen in a swipeable ViewPager, with an "n/total" counter and a close button.
 * The caller sets the public fields before the activity is created. initViews turns one photo
 * source into a list of image URLs for DOFullScreenImageAdapter, checking plans first, then
 * strings, then spot images. arrayOfPhotos must therefore be non-null whenever both string arrays
 * are null.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.models.DOSpotImage;
import fr.quamevik.app.utils.DOFullScreenImageAdapter;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.util.ArrayList;

public class DOPhotosDiaporamaFragment extends Fragment {

    private DOMainActivity activity;

    /**
     * Spot images, each turned into kUrlImage + getPath(). Used for URLs only when both string
     * arrays are null, but checked first by the counter.
     */
    public ArrayList<DOSpotImage> arrayOfPhotos;

    /**
     * Zero-based page to open first, then updated to the page shown after each swipe; the counter
     * displays it plus one.
     */
    public int currentIndex;

    /**
     * When true, closing shows the activity's popup manager layout again before going back.
     */
    public boolean forZoneArea;

    public String[] arrayOfPhotosString;

    /**
     * Used exactly as given, with no URL prefix, and takes priority over both other sources.
     */
    public String[] arrayOfPhotosPlans;

    private TextView compteurTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photos_diaporama, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.initViews();
    }

    public void initViews(){

        ViewPager mViewPager = (ViewPager) this.getView().findViewById(R.id.photosViewPager);

        ImageView closeImageView = this.getView().findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(DOPhotosDiaporamaFragment.this.forZoneArea){
                    DOPhotosDiaporamaFragment.this.activity.popupManagerLayout.setVisibility(View.VISIBLE);
                }

                DOPhotosDiaporamaFragment.this.activity.back(false);

            }
        });

        ArrayList<String> photosArray = new ArrayList<>();

        if(this.arrayOfPhotosPlans != null) {
            for (String photoPlan : this.arrayOfPhotosPlans) {
                photosArray.add(photoPlan);
            }
        }else{
            if(this.arrayOfPhotosString != null) {
                for (String photo : this.arrayOfPhotosString) {

                    // For example, "medias/photo/a.jpg" becomes kUrlImage +
                    // "uploads/medias/photo/a.jpg", while "a.jpg" reaches that same URL through
                    // the else branch.
                    if (photo.contains("medias/")) {
                        photosArray.add(DOWebServicesConstantes.kUrlImage + "uploads/" + photo);
                    } else {
                        photosArray.add(DOWebServicesConstantes.kUrlImage + "uploads/medias/photo/" + photo);
                    }

                }
            }else {
                for (DOSpotImage photo : this.arrayOfPhotos) {
                    photosArray.add(DOWebServicesConstantes.kUrlImage + photo.getPath());
                }
            }
        }

        DOFullScreenImageAdapter mDemoCollectionPagerAdapter = new DOFullScreenImageAdapter(this.activity, photosArray);
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);
        // Set before the listener is added, so opening on currentIndex does not go through
        // onPageSelected; the counter is filled separately at the end.
        mViewPager.setCurrentItem(this.currentIndex);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Stored so the counter, and any later reader of currentIndex, follows the page on
                // screen.
                DOPhotosDiaporamaFragment.this.currentIndex = position;

                if(DOPhotosDiaporamaFragment.this.arrayOfPhotos != null) {
                    DOSpotImage photo = DOPhotosDiaporamaFragment.this.arrayOfPhotos.get(DOPhotosDiaporamaFragment.this.currentIndex);

                    // For example, the third of five photos shows "3/5".
                    DOPhotosDiaporamaFragment.this.compteurTextView.setText("" + (DOPhotosDiaporamaFragment.this.currentIndex + 1) + "/" + DOPhotosDiaporamaFragment.this.arrayOfPhotos.size());
                }else{
                    if(DOPhotosDiaporamaFragment.this.arrayOfPhotosString != null) {
                        DOPhotosDiaporamaFragment.this.compteurTextView.setText("" + (DOPhotosDiaporamaFragment.this.currentIndex + 1) + "/" + DOPhotosDiaporamaFragment.this.arrayOfPhotosString.length);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Assigned after the listener is attached. The listener only runs on a later swipe, by
        // which time this field is set.
        this.compteurTextView = this.getView().findViewById(R.id.compteurTextView);

        if(this.arrayOfPhotos != null) {
            // currentIndex must be a valid index into arrayOfPhotos, since get throws
            // IndexOutOfBoundsException otherwise.
            DOSpotImage photo = this.arrayOfPhotos.get(this.currentIndex);

            this.compteurTextView.setText("" + (this.currentIndex + 1) + "/" + this.arrayOfPhotos.size());
        }else{
            if(this.arrayOfPhotosString != null) {
                this.compteurTextView.setText("" + (this.currentIndex + 1) + "/" + this.arrayOfPhotosString.length);
            }
        }

    }

}
