/*
 * Loads the user's mooring orders each time the screen resumes and turns each JSON row into a
 * reservation with its buoy. It splits the rows by status into a current list and a finished list.
 * Two tab labels set isEnCours and call refreshData, which points the shared arrayOfReservations
 * at the chosen list and either rebuilds the list adapter or shows an empty message. Row taps, and
 * an orderId set before the data arrives, open a detail fragment only for statuses 0 and 1. An
 * error banner sits just above the top edge and slides in and out by changing translationY.
 * onAttach must run first, because every listener, font lookup and the web service call use the
 * stored activity.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DOMooringReservationAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.models.DOReservation;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ---------------------------------------------------------------------------------------------------------------------------- //
// ---------------------------------------------------------------------------------------------------------------------------- //
//                                                                                                                              //
// ------------------------------------------------ MesReservationsFragment ----------------------------------------------- //
//                                                                                                                              //
// ---------------------------------------------------------------------------------------------------------------------------- //
// ---------------------------------------------------------------------------------------------------------------------------- //
public class DOMooringMesReservationsFragment extends Fragment {
	
	/**
	 * Host activity cast in onAttach and used for navigation, fonts, dp conversion and the orders
	 * request; attaching to any other activity type throws ClassCastException.
	 */
	private DOMainActivity activity;
	
	/**
	 * List the ListView is reading; row positions index into it, so it must stay the same object
	 * that was handed to the adapter, which refreshData guarantees by reassigning both together.
	 */
	private ArrayList<DOReservation> arrayOfReservations;
	/**
	 * Orders with status 0 or 1; stays null until the first fetch finishes, and while null
	 * refreshData returns without touching the views.
	 */
	private ArrayList<DOReservation> arrayOfReservationsEnCours;
	/**
	 * Orders with status 2, 3 or 4, filled by the same fetch as the current list.
	 */
	private ArrayList<DOReservation> arrayOfReservationsTerminees;
	
	private TextView enCoursTextView, termineesTextView;
	private ListView reservationsListView;
	private TextView emptyTextView;
	private ProgressBar reservationsProgressBar;
	
	private LinearLayout errorLinearLayout;
	private TextView errorTextView;
	
	/**
	 * Status codes compared with the server's integer "status"; the navigation code checks only
	 * the first two, while the sorting in onPostExecute uses the same values as literals.
	 */
	private int kStatutEnAttentePaiement	= 0;
	private int kStatutEnCours				= 1;
	private int kStatutTermine				= 2;
	private int kStatutAnnule				= 3;
	private int kStatutExpire				= 4;
	
	/**
	 * Selected tab; starting true makes the first refresh show current reservations and matches
	 * the bold styling given to the current tab in initViews.
	 */
	private boolean isEnCours = true;
	/**
	 * Reservation id to open automatically once data is shown; 0 or less means none, and
	 * refreshData resets it to 0 after one non-empty pass whether or not it matched.
	 */
	public int orderId;
	
	// ---------------------------------------------------------------------------------------------------------------------------- //
	// ------------------------------------------------- Activity Fragment Life Cycle ----------------------------------------------------- //
	// ---------------------------------------------------------------------------------------------------------------------------- //
	// -------------- Events that occur when the Fragment is created or destroyed ------------- //
	
	@Override
	public void onAttach(Context context) {
		
		super.onAttach(context);
		
        // Cast once here so every later callback can reach the activity's navigation and helper
        // methods.
        activity = (DOMainActivity) context;
	}
    
    // ---------------------------------------------------------------------------------------------------------------------------- //
    // ! @function 																  onCreateView
    // ---------------------------------------------------------------------------------------------------------------------------- //
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout is inflated without a parent; the fragment container attaches the returned
		// view.
		return inflater.inflate(R.layout.fragment_mooring_mes_reservations, null);
	}
    
    // ---------------------------------------------------------------------------------------------------------------------------- //
    // ! @function 																onActivityCreated
    // ---------------------------------------------------------------------------------------------------------------------------- //
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// initViews relies on getView(), which is available here because onCreateView has already
		// returned the layout.
		super.onActivityCreated(savedInstanceState);

        // initialize class variables
        arrayOfReservations = new ArrayList<DOReservation>();

        // init views and styles
        initViews();
    }
	
	// ---------------------------------------------------------------------------------------------------------------------------- //
	// ------------------------------------------- Activity Fragment UI ---------------------------------------------------------- //
	// ---------------------------------------------------------------------------------------------------------------------------- //
	
	// ---------------------------------------------------------------------------------------------------------------------------- //
	// ------------------- initViews ------------------- //
	private void initViews() {
		
		// Back arrow asks the activity to pop this screen.
		ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});

		TextView quamevikLogoTextView = (TextView) getView().findViewById(R.id.quamevikLogoTextView);
		quamevikLogoTextView.setTypeface(DOFonts.getMontSerratRegular(activity));

		TextView mooringLogoTextView = (TextView) getView().findViewById(R.id.mooringLogoTextView);
		mooringLogoTextView.setTypeface(DOFonts.getMontSerratRegular(activity));
		
		TextView responsableTextView = (TextView) getView().findViewById(R.id.responsableTextView);
		responsableTextView.setTypeface(DOFonts.getBarlowItalic(activity));
		
		// Tab labels: bold font plus the selected background marks the active one; each click
		// swaps both styles before refreshing.
		enCoursTextView = (TextView) getView().findViewById(R.id.enCoursTextView);
		enCoursTextView.setTypeface(DOFonts.getBarlowBold(activity));
		
		termineesTextView = (TextView) getView().findViewById(R.id.termineesTextView);
		termineesTextView.setTypeface(DOFonts.getBarlowRegular(activity));
		
		// Switching tabs never refetches; it only re-points the list at data already split by the
		// last fetch, and does nothing visible before that fetch completes.
		enCoursTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enCoursTextView.setTypeface(DOFonts.getBarlowBold(activity));
				termineesTextView.setTypeface(DOFonts.getBarlowRegular(activity));
				
				enCoursTextView.setBackgroundResource(R.drawable.background_type_reservation_select);
				termineesTextView.setBackgroundResource(R.drawable.background_type_reservation);
				
				isEnCours = true;
				refreshData();
			}
		});
		
		termineesTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				termineesTextView.setTypeface(DOFonts.getBarlowBold(activity));
				enCoursTextView.setTypeface(DOFonts.getBarlowRegular(activity));
				
				enCoursTextView.setBackgroundResource(R.drawable.background_type_reservation);
				termineesTextView.setBackgroundResource(R.drawable.background_type_reservation_select);
				
				isEnCours = false;
				refreshData();
			}
		});
		
		TextView mesDetailResaTextView = (TextView) getView().findViewById(R.id.mesreservationsDetailTextView);
		mesDetailResaTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // reservations list view
        reservationsListView = (ListView) getView().findViewById(R.id.reservationsListView);
        // Hidden until refreshData decides between the list and the empty message.
        reservationsListView.setVisibility(View.INVISIBLE);
        
        reservationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long rowId) {

				// check the total value of the arrayOfReservations
            	if (arrayOfReservations.size() > 0)
            	{
            		DOReservation reservation = arrayOfReservations.get(position);

            		// Only payment-pending (0) and in-progress (1) rows open the detail screen;
            		// finished, cancelled or expired rows ignore the tap.
            		if (reservation.getStatut() == kStatutEnAttentePaiement)
					{
						DOMooringDetailReservationFragment detailReservationFragment = new DOMooringDetailReservationFragment();
						detailReservationFragment.reservation = arrayOfReservations.get(position);
						activity.pushFragment(detailReservationFragment, true);
					}
					else if (reservation.getStatut() == kStatutEnCours)
            		{
            			DOMooringDetailReservationFragment detailReservationFragment = new DOMooringDetailReservationFragment();
						detailReservationFragment.reservation = arrayOfReservations.get(position);
						activity.pushFragment(detailReservationFragment, true);
            		}
            	}
            }
        });
        
    	// hotline button
		LinearLayout hotlineButton = (LinearLayout) getView().findViewById(R.id.hotlineLayout);
		
		TextView hotlineTextView = (TextView) getView().findViewById(R.id.hotlineTextView);
    	hotlineTextView.setTypeface(DOFonts.getBarlowBold(activity));
    	
    	// Places the call only when DOUtils.checkPermissionPhone returns true; ACTION_CALL dials
    	// directly, with no dialer step.
    	hotlineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (DOUtils.checkPermissionPhone(activity)) {
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0100000000"));
					startActivity(callIntent);
				}
			}
		});
    	
        reservationsProgressBar = (ProgressBar) getView().findViewById(R.id.reservationsProgressBar);
        
        emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
        emptyTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        
        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

		RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
		// Posted so it runs after layout: the banner gets a height of 58dp and a top margin of
		// -59dp, so at translation 0 it sits fully above the visible area, and shifting it by
		// +58dp brings its top to -1dp.
		generalLayout.post(new Runnable() {
			@Override
			public void run() {
				
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						DOUtils.getValueInDP(activity,  58));
				rlp.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
				errorLinearLayout.setLayoutParams(rlp);
			}
		});

		ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
		closeErrorImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeErrorView();
			}
		});
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------- //
	// ! @function 																	 onResume
	// ---------------------------------------------------------------------------------------------------------------------------- //
	@Override
	public void onResume() {
		
		// A new task runs on every resume, so returning from the detail screen reloads statuses
		// that may have changed.
		super.onResume();

        // get reservations asynchronously
        GetReservations getReservations = new GetReservations();
        getReservations.startTask();
	}

	// ---------------------------------------------------------------------------------------------------------------------------- //
	// ! @function 																  showErrorView
	// ---------------------------------------------------------------------------------------------------------------------------- //
	public void showErrorView() {

		// check if view is already displayed
		if (errorLinearLayout.getVisibility() == View.VISIBLE) {
			return;
		}

		errorLinearLayout.setVisibility(View.VISIBLE);

		// A single target value animates from the current translation to +58dp over 300 ms.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
		objectAnimator.setDuration(300);
		objectAnimator.start();

		Handler handler = new Handler();
		// Hides the banner after 5 seconds; if the close button already hid it, closeErrorView
		// returns at its GONE check.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeErrorView();
			}
		} , 5000);
	}

	// ---------------------------------------------------------------------------------------------------------------------------- //
	// ! @function 																 closeErrorView
	// ---------------------------------------------------------------------------------------------------------------------------- //
	public void closeErrorView() {

		// check if view is already hidden
		if (errorLinearLayout.getVisibility() == View.GONE) {
			return;
		}

		// Slides to -58dp, which is 58dp above the laid-out position rather than back to 0; the
		// next show animates from there to +58dp.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
		objectAnimator.setDuration(300);
		objectAnimator.start();

		// The listener is added after start() but still receives the end callback, which fires on
		// a later frame; setting GONE there is what lets both visibility guards work.
		objectAnimator.addListener(new ObjectAnimator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				errorLinearLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	// ---------------------------------------------------------------------------------------------------------------------------- //
	// ! @function 																    refreshData
	// ---------------------------------------------------------------------------------------------------------------------------- //
	public void refreshData() {

		// destination array
		if (arrayOfReservationsEnCours == null || arrayOfReservationsTerminees == null)
			return;
		// arrayOfReservations becomes the same object the adapter below receives, keeping row
		// clicks and adapter positions in step.
		if (isEnCours)
			arrayOfReservations = arrayOfReservationsEnCours;
		else
			arrayOfReservations = arrayOfReservationsTerminees;

		// check if we have no reservations
		if (arrayOfReservations.size() == 0) {

			reservationsListView.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
			reservationsProgressBar.setVisibility(View.INVISIBLE);

			if (isEnCours)
				emptyTextView.setText(getString(R.string.Aucune_reservation_en_cours));
			else
				emptyTextView.setText(getString(R.string.Aucune_reservation_terminees));
		} else {
			reservationsListView.setVisibility(View.VISIBLE);
			emptyTextView.setVisibility(View.GONE);
			reservationsProgressBar.setVisibility(View.INVISIBLE);

			// A new adapter is built on each refresh rather than notifying an existing one.
			DOMooringReservationAdapter adapter = new DOMooringReservationAdapter(activity, R.layout.row_reservation, arrayOfReservations);
			reservationsListView.setAdapter(adapter);

			// The auto-open runs only in the non-empty branch, so an orderId survives refreshes of
			// an empty tab and is tried again on the next non-empty one.
			if (orderId > 0)
			{
				// reservation matching the requested order id
				DOReservation selectReservation = null;

				// Searches only the selected tab; for example orderId 42 with status 2 while the
				// current tab is active is not found, and nothing opens.
				for (DOReservation reservation: arrayOfReservations)
				{
					if (reservation.getIdReservation() == orderId) {
						selectReservation = reservation;
						break;
					}
				}

				// The same status rule as a row tap decides whether the detail screen opens.
				if (selectReservation != null) {
					// show detail order
					if (selectReservation.getStatut() == kStatutEnAttentePaiement) {
						DOMooringDetailReservationFragment detailReservationFragment = new DOMooringDetailReservationFragment();
						detailReservationFragment.reservation = selectReservation;
						activity.pushFragment(detailReservationFragment, true);
					} else if (selectReservation.getStatut() == kStatutEnCours) {
						DOMooringDetailReservationFragment detailReservationFragment = new DOMooringDetailReservationFragment();
						detailReservationFragment.reservation = selectReservation;
						activity.pushFragment(detailReservationFragment, true);
					}
				}

				// Cleared after one attempt so later refreshes and tab switches do not reopen the
				// detail screen.
				orderId = 0;
			}
		}
	}

    // ---------------------------------------------------------------------------------------------------------------------------- //
    // --------------------------------------------------------- Tasks ---------------------------------------------------------- //
    // ---------------------------------------------------------------------------------------------------------------------------- //
    
	// ---------------------------------------------------------------------------------------------------------------------------- //
    // -------------- Task that get mooring order from the webservices asynchronously -------------- //
    
	public class GetReservations extends DOAsyncTask
	{
	    /**
	     * Written by doInBackground and read by onPostExecute; null or unsuccessful results lead
	     * to empty lists.
	     */
	    public DOResultFlux resultFlux;
	    
	    @Override
	    protected Void doInBackground(Void... value)
	    {
			// Makes the request and only stores the result; parsing and all view changes wait for
			// onPostExecute.
			this.resultFlux = DOCompteWebServices.getOrders(activity);
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void aVoid)
	    {
	    	// check if has view
	    	if (getView() == null) {
	    		return;
			}
	    	
	    	// Fresh lists on each fetch keep repeated resumes from duplicating rows; after a
	    	// failed request they stay empty, so refreshData shows the no-reservation message.
	    	arrayOfReservations = new ArrayList<DOReservation>();
			arrayOfReservationsEnCours = new ArrayList<DOReservation>();
			arrayOfReservationsTerminees = new ArrayList<DOReservation>();
	    	
	    	if (this.resultFlux != null  && this.resultFlux.isSuccess()) {

				JSONArray data = null;
				try {
					// A missing or non-array "data" key leaves data null, and no rows are parsed.
					data = this.resultFlux.getResultDict().getJSONArray("data");
				} catch (JSONException e) { }

				// Check if data is valid
				if (data != null) {
					
					for (int i = 0; i < data.length(); i++) {

						JSONObject object = null;
						try {
							// An index that cannot be read leaves object null, and that entry is
							// skipped.
							object = (JSONObject) data.get(i);
						} catch (JSONException e) { }

						// Check if object is valid data
						if (object != null) {
							
							DOReservation reservation = new DOReservation();

							// Each field has its own try, so a missing key leaves only that field
							// unset instead of dropping the whole reservation.
							try {
								reservation.setIdReservation(object.getInt("id"));
							} catch (JSONException e) {}

							// boat name
							try {
								reservation.setBateau(object.getString("boat_name"));
							} catch (JSONException e) {}

							// lastname
							try {
								reservation.setResponsable(object.getString("lastname"));
							} catch (JSONException e) {}
							
							// message
							reservation.setMessage("");

							// status
							try {
								reservation.setStatut(object.getInt("status"));
							} catch (JSONException e) {}
							
							// add reservation to array
							arrayOfReservations.add(reservation);

							// sort into current or finished reservations
							if (reservation.getStatut() == 0) {
								arrayOfReservationsEnCours.add(reservation);
							} else if (reservation.getStatut() == 1) {
								arrayOfReservationsEnCours.add(reservation);
							} else if (reservation.getStatut() == 2) {
								arrayOfReservationsTerminees.add(reservation);
							} else if (reservation.getStatut() == 3) {
								arrayOfReservationsTerminees.add(reservation);
							} else if (reservation.getStatut() == 4) {
								arrayOfReservationsTerminees.add(reservation);
							}

							// add boue reservation
							DOBouee bouee = new DOBouee();

							// object of buoy
							JSONObject buoyObject = new JSONObject();
							try {
								buoyObject = object.getJSONObject("buoy");
							} catch (JSONException e) {}

							// id bouee
							try {
								bouee.setIdBouee(buoyObject.getInt("id"));
							} catch (JSONException e) {}

							// latitude bouee
							try {
								bouee.setLatitude(buoyObject.getDouble("lat"));
							} catch (JSONException e) {}

							// longitude bouee
							try {
								bouee.setLongitude(buoyObject.getDouble("lon"));
							} catch (JSONException e) {}

							// name
							try {
								// Text fields come from the nested "locales" object; if it is
								// missing, each of these lookups fails on its own.
								bouee.setName(buoyObject.getJSONObject("locales").getString("title"));
							} catch (JSONException e) {}

							// sous titre
							try {
								bouee.setSousTitre(buoyObject.getJSONObject("locales").getString("subtitle"));
							} catch (JSONException e) {}

							// description
							try {
								bouee.setDescription(buoyObject.getJSONObject("locales").getString("description"));
							} catch (JSONException e) {}

							// city
							try {
								bouee.setCity(buoyObject.getJSONObject("locales").getString("city"));
							} catch (JSONException e) {}

							// depth
							try {
								bouee.setDepth(buoyObject.getDouble("depth"));
							} catch (JSONException e) {}

							// wind sector
							try {
								bouee.setWindSector(buoyObject.getJSONObject("locales").getString("wind_sector"));
							} catch (JSONException e) {}

							// status
							try {
								// The buoy's "status" is stored on the reservation, not on the
								// DOBouee.
								reservation.setStatueeBouee(buoyObject.getInt("status"));
							} catch (JSONException e) {}

							// The buoy is attached even if every buoy field failed to parse.
							reservation.setBouee(bouee);

							// date debut
							try {
								reservation.setDateDebut(object.getString("from"));
							} catch (JSONException e) {}

							// date fin
							try {
								reservation.setDateFin(object.getString("to"));
							} catch (JSONException e) {}

							// prix ttc
							try {
								// The price is read as a double from "total_ttc"; a missing or
								// non-numeric value leaves it unset.
								reservation.setPrixTTC(object.getDouble("total_ttc"));
							} catch (JSONException e) {}
						}
					}
				}
	    	}
	    	
	    	// Check if the view is displayed
	    	if (getView() == null) {
	    		return;
			}
	    	
			refreshData();
	    }
	}
}
