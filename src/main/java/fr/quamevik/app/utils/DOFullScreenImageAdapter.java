/*
 * Builds one page per image URL for a ViewPager. Each page inflates layout_fullscreen_image and
 * hands its URL to ImageLoader. The list is kept by reference and not copied, so changing it later
 * requires notifyDataSetChanged before the pager sees the new count.
 */
package fr.quamevik.app.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.quamevik.app.R;

import java.util.ArrayList;

/**
 * Pages of the photo slideshow: one full-screen image per entry. The entries are complete image
 * URLs (DOPhotosDiaporamaFragment adds the host before handing them over).
 */
public class DOFullScreenImageAdapter extends PagerAdapter {

    private ArrayList<String> imagePaths;
    private LayoutInflater inflater;

    public DOFullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths) {
        this.imagePaths = imagePaths;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return this.imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the page view itself, so an identity test is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The layout is inflated without attaching, then added explicitly, so the same view is
        // both added and returned as the key.
        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);

        ImageView imageView = (ImageView) viewLayout.findViewById(R.id.fullScreenImageView);
        ImageLoader.getInstance().displayImage(imagePaths.get(position), imageView);

        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes exactly the view that instantiateItem added for that position.
        container.removeView((View) object);
    }
}
