/*
 * Binds a list of DOSpot records to rows of the row_spot_old layout and wires each row's controls
 * to actions: the photo viewer, the map, comments, delete, share, like, the public/private switch
 * and republishing of expired spots. getView fills a recycled row through ViewHolder, then
 * attaches listeners that capture that row's spot. Network work runs in four inner DOAsyncTask
 * subclasses, which call DOCompteWebServices in the background and then update the local
 * DOSpotsDAO store, the row, or both. The constructor configures the shared ImageLoader singleton,
 * which the thumbnails and the share flow both use. The activity passed in is cast to
 * DOMainActivity in several listeners, and detailSpotFragment must be set before delete or
 * comments are used, because those paths dereference it.
 */
package fr.quamevik.app.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.quamevik.app.DAO.DOSpotsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fragments.DOCommentairesFragment;
import fr.quamevik.app.fragments.DOMonLivreDeBordFragment;
import fr.quamevik.app.fragments.DOPhotosDiaporamaFragment;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.models.DOSpotImage;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class DOSpotsAdapterOld extends ArrayAdapter<DOSpot> {

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups. One instance
	 * is stored as the row's tag and read back on reuse.
	 */
	static class ViewHolder {
		public TextView titreTextView;
		public ImageView deleteImageView;
		public TextView messageTextView;
		public ImageView typeImageView;
		public TextView latitudeValueTextView;
		public TextView longitudeValueTextView;
		public ImageView btnPhotoImageView;
		public ImageView likeImageView;
		public TextView likeTextView;
		public TextView nbMessageTextView;
		public ImageView messagesImageView;
		public ImageView zoomerButton;
		public RatingBar ratingBar;
		public TextView dateTextView;
		public ImageView shareImageView;
		public ProgressBar spotWait;
		
		public RelativeLayout photoSpotLayout;
		
		public Switch activerSpotSwitch;
		public TextView activerSpotTextView;
		
		public LinearLayout republierLayout;
	}
	
	/**
	 * Set by the caller, not by this class. DeleteSpot calls refresh() on it after a delete, and
	 * the comments button reaches its activity to push the comments screen, so both paths need it
	 * to be non-null.
	 */
	public DOMonLivreDeBordFragment detailSpotFragment;
	
	/**
	 * Kept as an Activity because the permission request needs one. Listeners also cast it to
	 * DOMainActivity for the loading overlay, fragment pushes and showSpot.
	 */
	private Activity context;
	/**
	 * The same list handed to the ArrayAdapter superclass; getView reads rows from it directly by
	 * position.
	 */
	private List<DOSpot> items;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	
	/**
	 * Lock shared by every row, so only one like or unlike request can be in flight in the whole
	 * list. A tap sets it to true, and each exit path of LikeSpot.onPostExecute sets it back to
	 * false, whether the request succeeded or failed.
	 */
	private boolean verrouAime;

	/**
	 * textViewResourceId is only passed to the superclass. Rows are always inflated from
	 * row_spot_old in getView.
	 */
	public DOSpotsAdapterOld(Activity context, int textViewResourceId, List<DOSpot> objects) {
		super(context, textViewResourceId, objects);
		
		this.context = context;
		this.items = objects;
		
		mInflater = LayoutInflater.from(context);
		
		// Default display options: images are cached on disc, stretched to exactly fill the target
		// view, and decoded as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), which
		// halves bitmap memory.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565).build();

		// The weak memory cache lets the garbage collector reclaim cached bitmaps under pressure.
		// The disc cache limit is 100 * 1024 * 1024 = 104,857,600 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.context)
		.defaultDisplayImageOptions(defaultOptions)
		.memoryCache(new WeakMemoryCache())
		.discCacheSize(100 * 1024 * 1024).build();


		// ImageLoader is a process-wide singleton, so this configuration also applies to the
		// ImageLoader.getInstance() calls in the share flow and anywhere else in the app.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	/**
	 * Builds or reuses a row, fills it from items.get(position), and attaches fresh listeners each
	 * time. A recycled row must have every view reset here, because it still carries the previous
	 * spot's state and listeners.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

		// A null convertView means there is no recycled row, so one is inflated without being
		// attached to parent, as an adapter row requires.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_spot_old, parent, false);
			
			holder = new ViewHolder();
			holder.titreTextView = (TextView) convertView.findViewById(R.id.titreTextView);
			holder.deleteImageView = (ImageView) convertView.findViewById(R.id.deleteImageView);
			holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
			holder.typeImageView = (ImageView) convertView.findViewById(R.id.typeImageView);
			holder.latitudeValueTextView = (TextView) convertView.findViewById(R.id.latitudeValueTextView);
			holder.longitudeValueTextView = (TextView) convertView.findViewById(R.id.longitudeValueTextView);
			holder.btnPhotoImageView = (ImageView) convertView.findViewById(R.id.btnPhotoImageView);
			holder.zoomerButton = (ImageView) convertView.findViewById(R.id.zoomerButton);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
			holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			holder.shareImageView = (ImageView) convertView.findViewById(R.id.shareImageView);
			holder.spotWait = (ProgressBar) convertView.findViewById(R.id.spotWait);
			holder.photoSpotLayout = (RelativeLayout) convertView.findViewById(R.id.photoSpotLayout);
			holder.activerSpotSwitch = (Switch) convertView.findViewById(R.id.activerSpotSwitch);
			holder.activerSpotTextView = (TextView) convertView.findViewById(R.id.activerSpotTextView);
			holder.republierLayout = (LinearLayout) convertView.findViewById(R.id.republierLayout);
			holder.likeImageView = (ImageView) convertView.findViewById(R.id.likeImageView);
			holder.likeTextView = (TextView) convertView.findViewById(R.id.likeTextView);
			holder.nbMessageTextView = (TextView) convertView.findViewById(R.id.nbMessageTextView);
			holder.messagesImageView = (ImageView) convertView.findViewById(R.id.messagesImageView);

			// The holder becomes the tag so the else branch can fetch it without repeating the
			// lookups.
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Declared final so the anonymous listeners below can capture the spot this row shows now.
		final DOSpot spot = items.get(position);
		
		holder.titreTextView.setText(spot.getNom());
		
		// With at least one image, the photo area is shown and the first image's thumbnail is
		// loaded. With none, the area is hidden, which also covers a recycled row that used to
		// show a photo.
		if(spot.getArrayOfImages().size() > 0) {
			
			holder.photoSpotLayout.setVisibility(View.VISIBLE);
			
			holder.spotWait.setVisibility(View.VISIBLE);
			holder.btnPhotoImageView.setVisibility(View.VISIBLE);
			
			// Opens the slideshow on the spot's full image list, starting at the first photo. The
			// fragment is pushed through the hosting DOMainActivity.
			holder.btnPhotoImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DOPhotosDiaporamaFragment frag = new DOPhotosDiaporamaFragment();
					frag.arrayOfPhotos = spot.getArrayOfImages();
					frag.currentIndex = 0;
					((DOMainActivity)context).pushFragment(frag, false);
				}
			});
			
			// The image URL is the constant kUrlImage prefix joined to the image's relative path.
			// Display is asynchronous, so the thumbnail appears after the row is returned.
			this.imageLoader.displayImage(DOWebServicesConstantes.kUrlImage + spot.getArrayOfImages().get(0).getPath(), holder.btnPhotoImageView);
		}
		else {
			
			holder.photoSpotLayout.setVisibility(View.GONE);
			
			holder.btnPhotoImageView.setVisibility(View.INVISIBLE);
			holder.spotWait.setVisibility(View.INVISIBLE);
		}
		
		holder.messageTextView.setText(spot.getMessage());
		
		// The coordinate format comes from the "unites_coordonnees" preference. "1" selects the
		// getDD formatters, "2" the getDMD formatters and "3" the getDMS formatters. Any other
		// value leaves both coordinate texts unchanged.
		DOAppPreferences appPref = new DOAppPreferences(context);
		if(appPref.getVariable("unites_coordonnees").equals("1")) {
			holder.latitudeValueTextView.setText(DOUtils.getDDLatitude(spot.getLatitude()));
			holder.longitudeValueTextView.setText(DOUtils.getDDLongitude(spot.getLongitude()));
		}
		else if(appPref.getVariable("unites_coordonnees").equals("2")) {
			holder.latitudeValueTextView.setText(DOUtils.getDMDLatitude(spot.getLatitude()));
			holder.longitudeValueTextView.setText(DOUtils.getDMDLongitude(spot.getLongitude()));
		}
		else if(appPref.getVariable("unites_coordonnees").equals("3")) {
			holder.latitudeValueTextView.setText(DOUtils.getDMSLatitude(spot.getLatitude()));
			holder.longitudeValueTextView.setText(DOUtils.getDMSLongitude(spot.getLongitude()));
		}
		
		// The rating bar takes the spot's note directly as its star value.
		holder.ratingBar.setRating(spot.getNote());
		
		// The creation date must match "yyyy-MM-dd HH:mm:ss" and is read in the device's default
		// time zone. Its millisecond value goes to getSinceDate for display. If parsing fails, the
		// stack trace is printed and the date text is left unchanged.
		SimpleDateFormat spotDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date spotDate = null;
		try {
			spotDate = spotDateFormat.parse(spot.getDateCreation());
			holder.dateTextView.setText(DOUtils.getSinceDate(spotDate.getTime(), context));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		// Chooses the icon from the spot type. Types 1, 2, 3 and 8 have a single icon. Types 4 to
		// 7 pick the icon from the subtype: 4–10 for type 4, 11–18 for type 5, 19–21 for type 6
		// and 22–25 for type 7. For example, type 5 with subtype 13 gives the turtle icon. A pair
		// matching no branch keeps whatever image the view already had.
		if(spot.getIdTypespot() == 1) {
			holder.typeImageView.setImageResource(R.drawable.quamevik_diving);
		}
		else if(spot.getIdTypespot() == 2) {
			holder.typeImageView.setImageResource(R.drawable.quamevik_fishing);
		}
		else if(spot.getIdTypespot() == 3) {
			holder.typeImageView.setImageResource(R.drawable.quamevik_anchor);
		}
		else if(spot.getIdTypespot() == 4) {
			if(spot.getIdSoustypespot() == 4) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_danger_plongeur);
			}
			else if(spot.getIdSoustypespot() == 5) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_danger_meduse);
			}
			else if(spot.getIdSoustypespot() == 6) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_danger_homme);
			}
			else if(spot.getIdSoustypespot() == 7) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_danger_accident);
			}
			else if(spot.getIdSoustypespot() == 8) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_danger_traffic);
			}
			else if(spot.getIdSoustypespot() == 9) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_danger_obstacle);
			}
			else if(spot.getIdSoustypespot() == 10) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_danger_autre);
			}
		}
		else if(spot.getIdTypespot() == 5) {
			if(spot.getIdSoustypespot() == 11) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_dolphin);
			}
			else if(spot.getIdSoustypespot() == 12) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_whale);
			}
			else if(spot.getIdSoustypespot() == 13) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_turtle);
			}
			else if(spot.getIdSoustypespot() == 14) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_ray);
			}
			else if(spot.getIdSoustypespot() == 15) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_shark);
			}
			else if(spot.getIdSoustypespot() == 16) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_marine_plant);
			}
			else if(spot.getIdSoustypespot() == 17) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_other_species);
			}
			else if(spot.getIdSoustypespot() == 18) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_biodiv_autre);
			}
		}
		else if(spot.getIdTypespot() == 6) {
			if(spot.getIdSoustypespot() == 19) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_pollution_hydrocarbon);
			}
			else if(spot.getIdSoustypespot() == 20) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_pollution_macro_waste);
			}
			else if(spot.getIdSoustypespot() == 21) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_pollution_autre);
			}
		}
		else if(spot.getIdTypespot() == 7) {
			if(spot.getIdSoustypespot() == 22) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_meteo_vagues);
			}
			else if(spot.getIdSoustypespot() == 23) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_meteo_orage);
			}
			else if(spot.getIdSoustypespot() == 24) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_meteo_vent);
			}
			else if(spot.getIdSoustypespot() == 25) {
				holder.typeImageView.setImageResource(R.drawable.quamevik_meteo_pluie);
			}
		}
		else if(spot.getIdTypespot() == 8) {
			holder.typeImageView.setImageResource(R.drawable.quamevik_waypoint);
		}
		
		// Deletion only starts after the user confirms in a dialog. The negative button's handler
		// is empty, so declining just closes the dialog.
		holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				new AlertDialog.Builder(context).setMessage(context.getString(R.string.Souhaitez_vous_supprimer_ce_spot))
				.setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						((DOMainActivity)context).mainLoadingLayout.setVisibility(View.VISIBLE);
						
						// The task receives the row's spot object, not just its id, and reads the
						// id in the background.
						DeleteSpot task = new DeleteSpot();
						task.spot = spot;
						task.startTask();
					}
				})
				.setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
		});
		
		
		// Shares the spot's name and message, adding its images when it has any.
		holder.shareImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				
				// Without write-storage permission, it is requested with request code 3 and the
				// tap ends there. Nothing is shared until the user taps again once the permission
				// is granted.
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					
					ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
					return;
				}
					
				// The images must be written to the MediaStore as local content URIs before they
				// can be shared, so each one is first fetched as a bitmap through the image
				// loader.
				if(spot.getArrayOfImages().size() > 0) {
					
					// Loads up to five images one after the other, then shares them together
					DOSpotImage spotImage = spot.getArrayOfImages().get(0);
					// Each nested listener checks whether another image exists. If one does, it
					// starts the next load and returns, so only the innermost completed load
					// builds the share intent. Its closure still holds every bitmap loaded so far.
					// For example, a spot with three images shares on the third callback with
					// three URIs, and a spot with seven images shares only its first five.
					ImageLoader.getInstance().loadImage(DOWebServicesConstantes.kUrlImage + spotImage.getPath(), new SimpleImageLoadingListener() {
										    
										    @Override
										    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
										        super.onLoadingComplete(imageUri, view, loadedImage);
										        
										        // When the first image is the only one, the else
										        // branch below shares it alone with ACTION_SEND.
										        if(spot.getArrayOfImages().size() > 1) {
										        	
										        	DOSpotImage spotImage = spot.getArrayOfImages().get(1);
													ImageLoader.getInstance().loadImage(DOWebServicesConstantes.kUrlImage + spotImage.getPath(), new SimpleImageLoadingListener() {
														    
														    @Override
														    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage2) {
														        super.onLoadingComplete(imageUri, view, loadedImage2);
														        
														        if(spot.getArrayOfImages().size() > 2) {
														        	
														        	DOSpotImage spotImage = spot.getArrayOfImages().get(2);
																	ImageLoader.getInstance().loadImage(DOWebServicesConstantes.kUrlImage + spotImage.getPath(), new SimpleImageLoadingListener() {
																		    
																		    @Override
																		    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage3) {
																		        super.onLoadingComplete(imageUri, view, loadedImage3);
																		        
																		        if(spot.getArrayOfImages().size() > 3) {
																		        	
																		        	DOSpotImage spotImage = spot.getArrayOfImages().get(3);
																					ImageLoader.getInstance().loadImage(DOWebServicesConstantes.kUrlImage + spotImage.getPath(), new SimpleImageLoadingListener() {
																						    
																						    @Override
																						    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage4) {
																						        super.onLoadingComplete(imageUri, view, loadedImage4);
																						        
																						        if(spot.getArrayOfImages().size() > 4) {
																						        	
																						        	DOSpotImage spotImage = spot.getArrayOfImages().get(4);
																									ImageLoader.getInstance().loadImage(DOWebServicesConstantes.kUrlImage + spotImage.getPath(), new SimpleImageLoadingListener() {
																										    
																										    @Override
																										    public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedImage5) {
																										        super.onLoadingComplete(imageUri, view, loadedImage5);
																										        
																										        // insertImage saves each bitmap into the device's
																										        // image store under the title "title" and returns
																										        // its content URI as a string, which Uri.parse turns
																										        // back into a Uri.
																										        Uri uri1 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage, "title", null));
																										  		Uri uri2 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage2, "title", null));
																										  		Uri uri3 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage3, "title", null));
																										  		Uri uri4 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage4, "title", null));
																										  		Uri uri5 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage5, "title", null));
																										  		
																										  		Intent shareIntent = new Intent(Intent.ACTION_SEND);
																										  		shareIntent.setType("image/png");
																										  		
																										  		ArrayList<Uri> files = new ArrayList<Uri>();
																										  		files.add(uri1);
																										  		files.add(uri2);
																										  		files.add(uri3);
																										  		files.add(uri4);
																										  		files.add(uri5);
																										  		
																										  	    // The action is switched to ACTION_SEND_MULTIPLE
																										  	    // because several streams are attached as an
																										  	    // ArrayList. The "image/png" type set earlier still
																										  	    // applies.
																										  	    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
																										  	    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
																										  	    // The text is the SHARE_SPOT template filled with
																										  	    // the spot's name, then a blank line, then the
																										  	    // spot's message. Every share branch uses the same
																										  	    // text.
																										  	    shareIntent.putExtra(Intent.EXTRA_TEXT, (String.format(context.getString(R.string.SHARE_SPOT), spot.getNom()) + "\n\n" + spot.getMessage()));
																										  		((DOMainActivity)context).startActivity(Intent.createChooser(shareIntent, context.getString(R.string.Partage)));
																										    }
																										});
																									// Returning here keeps the four-image share below
																									// from also running. The five-image listener shares
																									// instead.
																									return;
																						        }
																						        
																						        // Reached only when the spot has exactly four
																						        // images.
																						        Uri uri1 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage, "title", null));
																						  		Uri uri2 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage2, "title", null));
																						  		Uri uri3 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage3, "title", null));
																						  		Uri uri4 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage4, "title", null));
																						  		
																						  		Intent shareIntent = new Intent(Intent.ACTION_SEND);
																						  		shareIntent.setType("image/png");
																						  		
																						  		ArrayList<Uri> files = new ArrayList<Uri>();
																						  		files.add(uri1);
																						  		files.add(uri2);
																						  		files.add(uri3);
																						  		files.add(uri4);
																						  		
																						  	    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
																						  	    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
																						  	    shareIntent.putExtra(Intent.EXTRA_TEXT, (String.format(context.getString(R.string.SHARE_SPOT), spot.getNom()) + "\n\n" + spot.getMessage()));
																						  		((DOMainActivity)context).startActivity(Intent.createChooser(shareIntent, context.getString(R.string.Partage)));
																						    }
																						});
																					// Returning here stops the three-image share below
																					// from also running.
																					return;
																		        }
																		        
																		        // Reached only when the spot has exactly three
																		        // images.
																		        Uri uri1 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage, "title", null));
																		  		Uri uri2 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage2, "title", null));
																		  		Uri uri3 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage3, "title", null));
																		  		
																		  		Intent shareIntent = new Intent(Intent.ACTION_SEND);
																		  		shareIntent.setType("image/png");
																		  		
																		  		ArrayList<Uri> files = new ArrayList<Uri>();
																		  		files.add(uri1);
																		  		files.add(uri2);
																		  		files.add(uri3);
																		  		
																		  	    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
																		  	    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
																		  	    shareIntent.putExtra(Intent.EXTRA_TEXT, (String.format(context.getString(R.string.SHARE_SPOT), spot.getNom()) + "\n\n" + spot.getMessage()));
																		  		((DOMainActivity)context).startActivity(Intent.createChooser(shareIntent, context.getString(R.string.Partage)));
																		    }
																		});
																	// Returning here stops the two-image share below
																	// from also running.
																	return;
														        }
														        
														        // Reached only when the spot has exactly two images.
														        Uri uri1 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage, "title", null));
														  		Uri uri2 = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage2, "title", null));
														  		
														  		Intent shareIntent = new Intent(Intent.ACTION_SEND);
														  		shareIntent.setType("image/png");
														  		
														  		ArrayList<Uri> files = new ArrayList<Uri>();
														  		files.add(uri1);
														  		files.add(uri2);
														  		
														  	    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
														  	    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
														  	    shareIntent.putExtra(Intent.EXTRA_TEXT, (String.format(context.getString(R.string.SHARE_SPOT), spot.getNom()) + "\n\n" + spot.getMessage()));
														  		((DOMainActivity)context).startActivity(Intent.createChooser(shareIntent, context.getString(R.string.Partage)));
														    }
														});
					        }
					        else {
					        	// A single image uses plain ACTION_SEND with one Uri in
					        	// EXTRA_STREAM instead of a list.
					        	Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), loadedImage, "title", null));
						  		Intent shareIntent = new Intent(Intent.ACTION_SEND);
			
						  		shareIntent.setType("image/png");
						  		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						  		
						  		shareIntent.putExtra(Intent.EXTRA_TEXT, (String.format(context.getString(R.string.SHARE_SPOT), spot.getNom()) + "\n\n" + spot.getMessage()));
						  		
						  		((DOMainActivity)context).startActivity(Intent.createChooser(shareIntent, context.getString(R.string.Partage)));
					        }
					    }
					});
				}
				else {
					
					// A spot without images shares only the text, as "text/plain".
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
			  		shareIntent.setType("text/plain");
			  		
			  		shareIntent.putExtra(Intent.EXTRA_TEXT, (String.format(context.getString(R.string.SHARE_SPOT), spot.getNom()) + "\n\n" + spot.getMessage()));
			  		((DOMainActivity)context).startActivity(Intent.createChooser(shareIntent, context.getString(R.string.Partage)));
				}
			}
		});
		
		// Hands the spot to the hosting activity's showSpot.
		holder.zoomerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				((DOMainActivity)context).showSpot(spot);
			}
		});
		
		// Toggles the like state for this spot. The current state comes from the per-spot
		// preference, and the request goes through LikeSpot.
		holder.likeImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// Taps are ignored while any like request is still pending, on this row or any
				// other.
				if(verrouAime) {
					return;
				}

				verrouAime = true;
				
				// The preference key is "jaime_spot_" followed by the spot id, for example
				// "jaime_spot_15". A missing value or "false" means not liked, so the tap sends a
				// like. "true" sends an unlike.
				if(appPref.getVariable("jaime_spot_" + spot.getIdSpot()) == null || appPref.getVariable("jaime_spot_" + spot.getIdSpot()).equals("false")) {

					LikeSpot task = new LikeSpot();
					task.idSpot = spot.getIdSpot();
					task.like = true;
					// The current count is read back from the displayed text. For that to parse,
					// the text must be the plain integer that is set further down in getView.
					task.nbLikes = Integer.parseInt(holder.likeTextView.getText().toString());
					// The task gets this row's views so it can update the icon and counter when
					// the server replies. The tag check in LikeSpot keeps it from writing into a
					// row that has since been recycled for another spot.
					task.likeImageView = holder.likeImageView;
					task.likeTextView = holder.likeTextView;
					task.startTask();
				}
				else {
					LikeSpot task = new LikeSpot();
					task.idSpot = spot.getIdSpot();
					task.like = false;
					task.nbLikes = Integer.parseInt(holder.likeTextView.getText().toString());
					task.likeImageView = holder.likeImageView;
					task.likeTextView = holder.likeTextView;
					task.startTask();
				}

			}
		});
		
		// The icon reflects the same preference the tap handler reads, so a recycled row always
		// shows this spot's like state.
		if(appPref.getVariable("jaime_spot_" + spot.getIdSpot()) == null || appPref.getVariable("jaime_spot_" + spot.getIdSpot()).equals("false")) {
			holder.likeImageView.setImageResource(R.drawable.like);
		}
		else {
			holder.likeImageView.setImageResource(R.drawable.like_on);
		}

		holder.likeTextView.setText("" + spot.getNbLikes());
		// The tag holds the spot id as an Integer. LikeSpot compares it with its own id to tell
		// whether this row still shows the same spot.
		holder.likeTextView.setTag(spot.getIdSpot());
		holder.nbMessageTextView.setText("" + spot.getComments());
		
		// Opens the comments screen for this spot through detailSpotFragment's activity, not
		// through context.
		holder.messagesImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				DOCommentairesFragment frag = new DOCommentairesFragment();
				frag.spot = spot;

				detailSpotFragment.activity.pushFragment(frag, true);
			}
		});
		
		// The listener is cleared before setChecked. Otherwise, binding a recycled row whose old
		// listener is still attached would fire it and send a visibility request for a change the
		// user never made.
		holder.activerSpotSwitch.setVisibility(View.VISIBLE);
		holder.activerSpotTextView.setVisibility(View.VISIBLE);
		
		holder.activerSpotSwitch.setOnCheckedChangeListener(null);
		if(spot.isPartager()) {
			holder.activerSpotSwitch.setChecked(true);
			holder.activerSpotTextView.setText(context.getString(R.string.Public));
		}
		else {
			holder.activerSpotSwitch.setChecked(false);
			holder.activerSpotTextView.setText(context.getString(R.string.Prive));
		}
		
		// A user toggle updates the Public/Prive label at once, then sends the new visibility to
		// the server. The local store is updated only if the server reports success.
		holder.activerSpotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if(isChecked) {
					holder.activerSpotTextView.setText(context.getString(R.string.Public));
				}
				else {
					holder.activerSpotTextView.setText(context.getString(R.string.Prive));
				}
				
				VisibleSpot task = new VisibleSpot();
				task.idSpot = spot.getIdSpot();
				task.visibility = isChecked;
				task.startTask();
			}

		});
		
		// The spot's expiry date uses the same "yyyy-MM-dd HH:mm:ss" format. If parsing fails,
		// maxDateDate stays null and the republish control stays hidden.
		SimpleDateFormat maxDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date maxDateDate = null;
		try {
			maxDateDate = maxDate.parse(spot.getDatemax());
		} catch (ParseException e2) {
			e2.printStackTrace();
		}
		
		Date now = new Date();
		
		// Hidden first so a recycled row does not keep the control from an expired spot it showed
		// before.
		holder.republierLayout.setVisibility(View.GONE);
		
		// Only a spot whose maximum date is strictly before now gets the republish control. A spot
		// expiring exactly now does not.
		if(maxDateDate != null && maxDateDate.before(now)) {
			holder.republierLayout.setVisibility(View.VISIBLE);
			
			holder.republierLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Six validity choices in fixed order: 1 day, 3 days, 1 week, 1 month, 3
					// months, unlimited.
					final String[] items = new String[]{context.getString(R.string.t1_jour), context.getString(R.string.t3_jour), context.getString(R.string.t1_semaine), context.getString(R.string.t1_mois), context.getString(R.string.t3_mois), context.getString(R.string.illimite)};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    		builder.setTitle(context.getString(R.string.Validite));
		    		// No item is preselected (-1). Choosing an item closes the dialog and starts
		    		// ActivateSpot.
		    		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    		    public void onClick(DialogInterface dialog, int selection) {
		    		    	
		    		        dialog.dismiss();
		    		        
		    		        ActivateSpot task = new ActivateSpot();
		    		  		task.idSpot = spot.getIdSpot();
		    		  		// The duration sent is the zero-based index of the chosen item, so "1
		    		  		// week" sends 2 and "unlimited" sends 5.
		    		  		task.duration = selection;
		    		  		task.republierLayout = holder.republierLayout;
		    		  		task.startTask();
		    		    }
		    		});
		    		AlertDialog alert = builder.create();
		    		alert.show();
				}
			});
		}
	
		return convertView;
	}
	
	/**
	 * Deletes the spot on the server, then from the local store. It must be started with spot set.
	 */
	public class DeleteSpot  extends DOAsyncTask {

	    public DOSpot spot;
		public DOResultFlux resultFlux;

	    @Override
	    protected Void doInBackground(Void... igonobis) {

	    	// The local row is removed only when the server reports success.
	    	resultFlux = DOCompteWebServices.deleteSpot(spot.getIdSpot(), context);

	    	// A null result or a failed result leaves the local row in place.
	    	if(resultFlux != null && resultFlux.isSuccess()) {
	    		DOSpotsDAO.deleteSpot(context, spot.getIdSpot());
	    	}

	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {

	    	((DOMainActivity)context).mainLoadingLayout.setVisibility(View.GONE);

	    	detailSpotFragment.refresh();
	    }
	}
	
	/**
	 * Sends a new public/private state for a spot. The local visibility is changed only when the
	 * server reports success. The UI label was already set by the switch listener, and
	 * onPostExecute does nothing.
	 */
	public class VisibleSpot  extends DOAsyncTask {

	    public int idSpot;
	    public boolean visibility;
		public DOResultFlux resultFlux;

	    @Override
	    protected Void doInBackground(Void... igonobis) {

	    	resultFlux = DOCompteWebServices.visibleSpot(idSpot, visibility, context);
	    	
	    	if(resultFlux != null && resultFlux.isSuccess()) {
	    		DOSpotsDAO.updateSpotVisibility(idSpot, visibility, context);
	    	}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {

	    }
	}
	
	
	/**
	 * Republishes an expired spot for the chosen duration index, then stores the new maximum date
	 * that the server returns.
	 */
	public class ActivateSpot  extends DOAsyncTask {

	    public int idSpot;
	    public int duration;
	    public LinearLayout republierLayout;
		public DOResultFlux resultFlux;

	    @Override
	    protected Void doInBackground(Void... igonobis) {

	    	// Only the server call runs in the background. Parsing the reply and writing the local
	    	// store happen in onPostExecute on the UI thread.
	    	resultFlux = DOCompteWebServices.activateSpot(idSpot, duration, context);
	    	
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {

	    	// The republish control is hidden whether or not the request succeeded.
	    	republierLayout.setVisibility(View.GONE);
	    	
	    	// The new date is read from the reply's "data" object under "dateMax". If either key
	    	// is missing, the JSONException is printed and the local date is not changed.
	    	if(resultFlux != null && resultFlux.getResultDict() != null) {
	    		
	    		try {
					DOSpotsDAO.updateSpotDateMax(idSpot, resultFlux.getResultDict().getJSONObject("data").getString("dateMax"), context);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}
	
	/**
	 * Sends a like or unlike, then updates the preference, icon, counter and local count. These
	 * updates are made only when the server reports success.
	 */
	public class LikeSpot  extends DOAsyncTask {

	    public int idSpot;
	    public boolean like;
	    public ImageView likeImageView;
		public TextView likeTextView;
		public int nbLikes;
	    
		public DOResultFlux resultFlux;

	    /**
	     * Only the network call runs in the background. Every preference, view and store update
	     * happens in onPostExecute.
	     */
	    @Override
	    protected Void doInBackground(Void... igonobis) {

	    	resultFlux = DOCompteWebServices.likeSpot(idSpot, like, context);

	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {

	    	// On failure nothing changes except releasing the lock, so the user can tap again.
	    	if(resultFlux == null || !resultFlux.isSuccess()) {
	    		verrouAime = false;
	    		return;
	    	}
	    	
	    	// The row's views are updated only while the row still shows this spot.
	    	boolean memeSpot = Integer.valueOf(idSpot).equals(likeTextView.getTag());
	    	
	    	if(like) {
	    		DOAppPreferences appPref = new DOAppPreferences(context);
		    	
		    	// Saving "true" here means the next tap on this spot sends an unlike.
		    	appPref.saveVariable("jaime_spot_" + idSpot, "true");
		    	
		    	if(memeSpot) likeImageView.setImageResource(R.drawable.like_on);
		    	
		    	// The new count comes from the text shown when the icon was tapped, not from the
		    	// server. For example, "12" becomes 13 on a like and 11 on an unlike, and that
		    	// number is stored locally.
		    	int nbLike = nbLikes + 1;
		    	if(memeSpot) likeTextView.setText("" + nbLike);
		    	
		    	verrouAime = false;
		    	
		    	// The store is updated with the computed count even when the row has moved on to
		    	// another spot.
		    	DOSpotsDAO.updateSpotNbLikes(idSpot, nbLike, context);
	    	}
	    	else {
	    		DOAppPreferences appPref = new DOAppPreferences(context);
		    	
		    	// Saving "false" here means the next tap on this spot sends a like.
		    	appPref.saveVariable("jaime_spot_" + idSpot, "false");

		    	if(memeSpot) likeImageView.setImageResource(R.drawable.like);
		    	
		    	// For example, a displayed "12" becomes 11 and is stored as 11.
		    	int nbLike = nbLikes - 1;
		    	if(memeSpot) likeTextView.setText("" + nbLike);
		    	
		    	verrouAime = false;
		    	
		    	DOSpotsDAO.updateSpotNbLikes(idSpot, nbLike, context);
	    	}
	    }
	}
}
