/*
 * Lays out spots two per row: each list item is itself a list whose first spot fills the left cell
 * and whose optional second spot fills the right cell. The constructor configures the shared
 * ImageLoader that fetches each spot's first image from the server. getView binds the names,
 * images and click handlers, and a click passes the chosen spot to detailSpotFragment.selectSpot.
 * detailSpotFragment must therefore be set before any cell is clicked.
 */
package fr.quamevik.app.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.quamevik.app.R;
import fr.quamevik.app.fragments.DOMonLivreDeBordFragment;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.models.DOSpotImage;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter de la vue détail pour la liste des spot
 */

public class DOSpotDoubleAdapter extends ArrayAdapter<ArrayList<DOSpot>> {

    /**
     * Each inner list must hold at least one spot, since get(0) throws on an empty one; spots past
     * the second are never shown.
     */
    private List<ArrayList<DOSpot>> 			items;
    private LayoutInflater  		            mInflater;
    private Activity                            context;
    private ImageLoader			                imageLoader;
    public DOMonLivreDeBordFragment detailSpotFragment;
    private boolean						        verrouAime;

    /**
     * Classe contenant la table view
     */
    static class ViewHolder {
        LinearLayout spot1Layout;
        LinearLayout spot2Layout;
        TextView spot1TextView;
        TextView spot2TextView;
        ImageView spot1ImageView;
        ImageView spot2ImageView;
    }

    public DOSpotDoubleAdapter(Activity context, int textViewResourceId,
                               List<ArrayList<DOSpot>> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        mInflater = LayoutInflater.from(context);

        // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, halving bitmap memory;
        // images are also cached on disc and stretched to the target size.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // A weak memory cache lets bitmaps be reclaimed under memory pressure; the disc cache
        // limit is 100 * 1024 * 1024 = 104857600 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.context)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // ImageLoader is a process-wide singleton, and each new adapter calls init with this
        // config.
        this.imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final ViewHolder holder;

        // A row is inflated only when none is recycled, and fonts are set once here.
        if (v == null) {
            convertView = mInflater.inflate(R.layout.row_spot_double, parent, false);

            holder = new ViewHolder();
            holder.spot1Layout = (LinearLayout) convertView.findViewById(R.id.spot1Layout);
            holder.spot2Layout = (LinearLayout) convertView.findViewById(R.id.spot2Layout);
            holder.spot1ImageView = (ImageView) convertView.findViewById(R.id.spot1ImageView);
            holder.spot2ImageView = (ImageView) convertView.findViewById(R.id.spot2ImageView);
            holder.spot1TextView = (TextView) convertView.findViewById(R.id.spot1TextView);
            holder.spot2TextView = (TextView) convertView.findViewById(R.id.spot2TextView);

            holder.spot1TextView.setTypeface(DOFonts.getBarlowRegular(context));
            holder.spot2TextView.setTypeface(DOFonts.getBarlowRegular(context));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DOSpot spot1 = items.get(position).get(0);
        final DOSpot spot2;
        
        // A row with a single spot leaves spot2 null, which hides the right cell below.
        if(items.get(position).size() > 1) {
        	 spot2 = items.get(position).get(1);
        } else {
        	 spot2 = null;
        }

        // Only the first image is shown. A path not starting with "uploads" gets "uploads/"
        // prefixed, so "a.jpg" becomes kUrlImage + "uploads/a.jpg", while "uploads/a.jpg" is used
        // as is. A spot with no images shows default_spot.
        if(spot1.getArrayOfImages().size() > 0) {
            if(!((DOSpotImage) spot1.getArrayOfImages().get(0)).getPath().startsWith("uploads"))
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + ((DOSpotImage) spot1.getArrayOfImages().get(0)).getPath(), holder.spot1ImageView);
            else
                imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + ((DOSpotImage) spot1.getArrayOfImages().get(0)).getPath(), holder.spot1ImageView);
        } else {
            holder.spot1ImageView.setImageResource(R.drawable.default_spot);
        }

        // Replaced on each bind so a recycled cell selects the spot it now shows.
        holder.spot1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	detailSpotFragment.selectSpot(spot1);
            }
        });

        holder.spot1TextView.setText(spot1.getNom());
        
        if(spot2 != null) {
            holder.spot2TextView.setText(spot2.getNom());
            // Made visible again because a recycled row may have had this cell hidden.
            holder.spot2Layout.setVisibility(View.VISIBLE);
            if(spot2.getArrayOfImages().size() > 0) {
                if(!((DOSpotImage) spot2.getArrayOfImages().get(0)).getPath().startsWith("uploads"))
                    imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + "uploads/" + ((DOSpotImage) spot2.getArrayOfImages().get(0)).getPath(), holder.spot2ImageView);
                else
                    imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + ((DOSpotImage) spot2.getArrayOfImages().get(0)).getPath(), holder.spot2ImageView);
            } else {
                holder.spot2ImageView.setImageResource(R.drawable.default_spot);
            }
            holder.spot2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    detailSpotFragment.selectSpot(spot2);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the cell's space in the layout, and an invisible
            // view receives no clicks, so its old listener stays inert.
            holder.spot2Layout.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
