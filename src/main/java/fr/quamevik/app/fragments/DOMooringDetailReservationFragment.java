/*
 * Shows one mooring reservation and controls its buoy lock. When the view is created, it fills in
 * the fixed details, shows the loading overlay and runs an Order request; the status that request
 * returns becomes the reservation's buoy state. reloadView then picks a panel from the reservation
 * status, the start and end dates and that buoy state. Clicks on the padlock or its label start
 * Ouvrir or Fermer requests, which share one lock flag. Payment goes through InitiatePayment to a
 * web view fragment and cancellation goes through CancelOrder, while a 100 ms countdown rebuilds
 * the panel once the start time is reached.
 */
package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOReservation;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * The reservation field must be set before the view is created, because initViews reads it
 * straight away, and the host activity must be a DOMainActivity.
 */
public class DOMooringDetailReservationFragment extends Fragment {

	/**
	 * Every field read here and every request id comes from this object, and the tasks change its
	 * buoy state in place.
	 */
	public DOReservation reservation;

    /**
     * Set in onAttach and used for fonts, dialogs, the loading overlay and navigation, so nothing
     * that uses it may run before attachment.
     */
    private DOMainActivity activity;
    /**
     * Stays null until the first reloadView; refreshTimer treats null or a non-visible message as
     * the signal to stop counting down.
     */
    private TextView messageOuvertureTextView;
	/**
	 * Set when an open or close request starts and cleared in that task's onPostExecute whatever
	 * the outcome, so a second tap during the request does nothing.
	 */
	private boolean verrouOuvertureFermeture;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (DOMainActivity) context;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mooring_detail_reservation, null);
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Runs here rather than in onCreateView because initViews finds its widgets through
    	// getView(), which only returns the inflated layout once onCreateView has returned.
    	this.initViews();
    }
    
    //-----------------------------------
    // Refresh Timer
    //-----------------------------------
    
    private void refreshTimer() {
    	
    	// Ends the loop once the view has been destroyed, so a runnable still queued after the
    	// user leaves does not touch missing widgets.
    	if (getView() == null) {
    		return;
    	}
    	
    	// The countdown runs only while the opening message is showing; every branch of reloadView
    	// except the pre-start one hides it or sets a fixed text, so the loop stops by itself
    	// after a rebuild in those states.
    	if (messageOuvertureTextView != null && messageOuvertureTextView.getVisibility() == View.VISIBLE) {
    		// The start date must match this pattern; a string that fails to parse leaves
    		// dateDebut null.
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		Date dateDebut = null;
    		try {
    			dateDebut = formatter.parse(reservation.getDateDebut());
    		} catch (ParseException e) {
    		}
    		// The result is treated as the seconds left until the start; zero or a negative value
    		// means the opening time has come.
    		int secondsRestante = DOUtils.getSecondsBetween(new Date(), dateDebut);
    		if (secondsRestante != 0 && secondsRestante >= 0) {
            	// Splits the seconds into parts, e.g. 93784 s gives 26 h, 3 min and 4 s, and the
            	// next block turns the 26 hours into 1 day and 2 hours.
            	int minuteRestante = (secondsRestante / 60) % 60;
            	int heureRestante = (secondsRestante / 3600);
            	int secondeRestante = secondsRestante % 60;
            	int jourRestante = 0;
            	// Days are split off only above 24 hours, so exactly 86400 s stays as 24 hours
            	// with no day count and uses the seconds format 24h00mn00s.
            	if (heureRestante > 24) {
            		jourRestante = heureRestante / 24;
            		heureRestante -= jourRestante * 24;
            	}
            	// With days left, the seconds are dropped and the singular or plural day string is
            	// chosen, so 93784 s shows 1, the singular day word and 02h03mn.
            	if (jourRestante > 0) {
            		if (jourRestante > 1) {
            			messageOuvertureTextView.setText(getString(R.string.Ouverture_possible_dans) + " " + jourRestante + " " + getString(R.string.jours) + " " + String.format("%02d", heureRestante) + "h" + String.format("%02d", minuteRestante) + "mn");
            		}
            		else {
            			messageOuvertureTextView.setText(getString(R.string.Ouverture_possible_dans) + " " + jourRestante + " " + getString(R.string.jour) + " " + String.format("%02d", heureRestante) + "h" + String.format("%02d", minuteRestante) + "mn");
            		}
            	}
            	else {
            		// Under a day left, the hours, minutes and seconds are each zero-padded to two
            		// digits, e.g. 3725 s shows 01h02mn05s.
            		messageOuvertureTextView.setText(getString(R.string.Ouverture_possible_dans) + " " + String.format("%02d", heureRestante) + "h" + String.format("%02d", minuteRestante) + "mn" + String.format("%02d", secondeRestante) + "s");
            	}
            	
    			// Re-posts itself every 100 ms so the seconds display stays current; the view and
    			// visibility checks at the top are the only ways the chain ends.
    			Handler handler = new Handler();
            	handler.postDelayed(new Runnable() {
            		public void run() {
            			refreshTimer();
            		}
            	}, 100);
    		}
    		else {
    			// Once the start time is reached, the whole panel is rebuilt so the padlock
    			// switches from its waiting state to the in-progress state.
    			reloadView();
    		}
    	}
    }
    
    //-----------------------------------
    // INIT VIEWS
    //-----------------------------------
    
    private void initViews() {

        // The back arrow pops this fragment with back(true), while the task callbacks further down
        // use back(false).
        ImageView leftMenuImageView = (ImageView)getView().findViewById(R.id.backImageView);
        leftMenuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                activity.back(true);
			}
		});        
        TextView quamevikLogoTextView = (TextView)getView().findViewById(R.id.quamevikLogoTextView);
        quamevikLogoTextView.setTypeface(DOFonts.getMontSerratRegular(activity));
        TextView mooringLogoTextView = (TextView)getView().findViewById(R.id.mooringLogoTextView);
        mooringLogoTextView.setTypeface(DOFonts.getMontSerratRegular(activity));
        TextView responsableTextView = (TextView)getView().findViewById(R.id.responsableTextView);
        responsableTextView.setTypeface(DOFonts.getBarlowItalic(activity));
        TextView mesreservationsDetailTextView = (TextView)getView().findViewById(R.id.mesreservationsDetailTextView);
        mesreservationsDetailTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView nomBoueTextView = (TextView)getView().findViewById(R.id.nomBoueTextView);
        nomBoueTextView.setTypeface(DOFonts.getBarlowBold(activity));
        // The buoy must be non-null here, since its name and coordinates are read without a check.
        nomBoueTextView.setText(reservation.getBouee().getName());
        TextView coordonnesTextView = (TextView)getView().findViewById(R.id.coordonnesTextView);
        coordonnesTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // Shows the coordinates as latitude, a slash, then longitude, for example 47.1 / -2.3.
        coordonnesTextView.setText(reservation.getBouee().getLatitude() + " / " + reservation.getBouee().getLongitude());
        TextView dateResaTextView = (TextView)getView().findViewById(R.id.dateResaTextView);
        dateResaTextView.setTypeface(DOFonts.getBarlowBold(activity));
        // Start and end dates are shown as raw strings, one per line, with no reformatting.
        dateResaTextView.setText(reservation.getDateDebut() + "\n" + reservation.getDateFin());
        // The padlock and payment panels are not built here; they wait for Order's onPostExecute
        // to call reloadView with the buoy status returned by the server.
        Order t = new Order();
        // The overlay stays up until Order's onPostExecute hides it, whether or not the request
        // succeeded.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        t.startTask();                

    }
    
    private void reloadView() {
    	
    	// Rebuilds the whole action area from the current reservation state; it is called after
    	// Order finishes and again by the countdown, so every listener and text is set again on
    	// each call.
    	ImageView cadenasImageView = (ImageView)getView().findViewById(R.id.cadenasImageView);
    	RelativeLayout contentLayout = (RelativeLayout)getView().findViewById(R.id.contentLayout);
    	// The content area becomes visible only here, so nothing below the header shows until the
    	// first reloadView.
    	contentLayout.setVisibility(View.VISIBLE);
    	TextView cliquerTextView = (TextView)getView().findViewById(R.id.cliquerTextView);
    	cliquerTextView.setTypeface(DOFonts.getBarlowBold(activity));
    	messageOuvertureTextView = (TextView)getView().findViewById(R.id.messageOuvertureTextView);
    	messageOuvertureTextView.setTypeface(DOFonts.getBarlowBold(activity));
    	// Hidden by default; only the pre-start and open-buoy branches below make it visible
    	// again.
    	messageOuvertureTextView.setVisibility(View.GONE);
		LinearLayout cadenasLayout = (LinearLayout)getView().findViewById(R.id.cadenasLayout);
		LinearLayout paiementLayout = (LinearLayout)getView().findViewById(R.id.paiementLayout);
		// Status 0 shows the payment panel, status 2 shows a closed padlock with no actions, and
		// any other value goes into the date and buoy-state logic.
		if (reservation.getStatut() == 0) {
			//-----------------------------------
			// EN ATTENTE DE REGLEMENT
			//-----------------------------------
			paiementLayout.setVisibility(View.VISIBLE);
			cadenasLayout.setVisibility(View.GONE);
	    	TextView prixTextView = (TextView)getView().findViewById(R.id.prixTextView);
	    	prixTextView.setTypeface(DOFonts.getBarlowBold(activity));
	    	// The price is shown with two decimals followed by a fixed euro and TTC suffix, e.g.
	    	// 25.5 becomes 25.50€ TTC.
	    	prixTextView.setText(getString(R.string.TOTAL) + " " + String.format("%.2f€ TTC", reservation.getPrixTTC()));
	    	TextView paiementCBTextView = (TextView)getView().findViewById(R.id.paiementCBTextView);
	    	paiementCBTextView.setTypeface(DOFonts.getBarlowRegular(activity));
	    	TextView messagepaiementCBTextView = (TextView)getView().findViewById(R.id.messagepaiementCBTextView);
	    	messagepaiementCBTextView.setTypeface(DOFonts.getBarlowRegular(activity));
	    	TextView validerTextView = (TextView)getView().findViewById(R.id.validerTextView);
	    	validerTextView.setTypeface(DOFonts.getBarlowBold(activity));
	    	// The pay button starts InitiatePayment directly, with no confirmation and no loading
	    	// overlay.
	    	validerTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					validerAction();
				}
			});
		}
		else if (reservation.getStatut() == 2) {
			//-----------------------------------
			// TERMINE
			//-----------------------------------
			paiementLayout.setVisibility(View.GONE);
			cadenasLayout.setVisibility(View.VISIBLE);
	   		// Empty listeners replace any open or close action left by an earlier rebuild, so a
	   		// finished reservation ignores taps.
	   		cadenasImageView.setImageResource(R.drawable.mooring_cadenas);
	   		cadenasImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
      	   	cliquerTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
        	cliquerTextView.setText(getString(R.string.La_reservation_est_terminee));
			messageOuvertureTextView.setVisibility(View.GONE);
		}
		else {
			//-----------------------------------
			// EN COURS DE BOUEE
			//-----------------------------------
			paiementLayout.setVisibility(View.GONE);
			cadenasLayout.setVisibility(View.VISIBLE);
			// Both dates use the same pattern; a failed parse leaves the date null.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dateDebut = null;
			try {
				dateDebut = formatter.parse(reservation.getDateDebut());
			} catch (Exception e) {
			}
			Date dateFin = null;
			try {
				dateFin = formatter.parse(reservation.getDateFin());
			} catch (Exception e) {
			}
			// Before the start time, the padlock is shown closed and tapping it already calls
			// ouvrirAction, with the countdown shown beneath it.
			if (new Date().before(dateDebut) == true) {
				//-----------------------------------
				// EN ATTENTE DE DEBUT
				//-----------------------------------
	    		int secondsRestante = DOUtils.getSecondsBetween(new Date(), dateDebut);
	            int minuteRestante = (secondsRestante / 60) % 60;
	            int heureRestante = (secondsRestante / 3600);
	            int secondeRestante = secondsRestante % 60;
	            int jourRestante = 0;
	            // Days are split off only above 24 hours, as in refreshTimer.
	            if (heureRestante > 24) {
	            	jourRestante = heureRestante / 24;
	            	heureRestante -= jourRestante * 24;
	            }
        		cadenasImageView.setImageResource(R.drawable.mooring_cadenas);
        		cadenasImageView.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					ouvrirAction();
    				}
    			});
              	cliquerTextView.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					ouvrirAction();
    				}
    			});
              	// The label invites opening even before the start time; the countdown message is
              	// what tells the user the wait that remains.
              	cliquerTextView.setText(getString(R.string.Cliquez_pour_ouvrir));
        		// Making the message visible is what lets refreshTimer keep ticking instead of
        		// stopping at its visibility check.
        		messageOuvertureTextView.setVisibility(View.VISIBLE);
        		if (jourRestante > 0) {
        			if (jourRestante > 1) {
            			messageOuvertureTextView.setText(getString(R.string.Ouverture_possible_dans) + " " + jourRestante + " " + getString(R.string.jours) + " " + String.format("%02d", heureRestante) + "h" + String.format("%02d", minuteRestante) + "mn");
            		}
            		else {
            			messageOuvertureTextView.setText(getString(R.string.Ouverture_possible_dans) + " " + jourRestante + " " + getString(R.string.jour) + " " + String.format("%02d", heureRestante) + "h" + String.format("%02d", minuteRestante) + "mn");
            		}
            	}
            	else {
            		messageOuvertureTextView.setText(getString(R.string.Ouverture_possible_dans) + " " + String.format("%02d", heureRestante) + "h" + String.format("%02d", minuteRestante) + "mn" + String.format("%02d", secondeRestante) + "s");
            	}
    			// Starts the countdown loop that refreshTimer then keeps alive.
    			Handler handler = new Handler();
            	handler.postDelayed(new Runnable() {
            		public void run() {
            			refreshTimer();
            		}
            	}, 100);
			}
	        else if (dateFin.before(new Date()) == true) {
				//-----------------------------------
				// TERMINE
				//-----------------------------------
	      		cadenasImageView.setImageResource(R.drawable.mooring_cadenas);
	       		// After the end date the default is a closed, inactive padlock; the buoy-state
	       		// check below overrides this when the buoy is still open.
	       		cadenasImageView.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    				}
    			});
          	   	cliquerTextView.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    				}
    			});
            	cliquerTextView.setText(getString(R.string.La_reservation_est_terminee));
    			messageOuvertureTextView.setVisibility(View.GONE);
        		// A non-zero buoy state after the end date means the buoy is still open, so the
        		// user is offered a close action and shown the departure message.
        		if (reservation.getStatueeBouee() != 0) {
            		cliquerTextView.setText(getString(R.string.Cliquez_pour_fermer));
            		cadenasImageView.setImageResource(R.drawable.mooring_cadenas_open);
            		cadenasImageView.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					fermerAction();
        				}
        			});
                  	cliquerTextView.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					fermerAction();
        				}
        			});
                  	messageOuvertureTextView.setVisibility(View.VISIBLE);
                  	messageOuvertureTextView.setText(getString(R.string.message_depart_bouee));
        		}
			}
			else {
				//-----------------------------------
				// EN COURS
				//-----------------------------------
	        	if (reservation.getStatueeBouee() == 0) {
	        		// Buoy state 0 means closed, and the in-progress window offers to open it;
	        		// Ouvrir sets state 1 and Fermer sets state 0 on success.
	        		cliquerTextView.setText(getString(R.string.Cliquez_pour_ouvrir));
	        		cadenasImageView.setImageResource(R.drawable.mooring_cadenas);
	        		cadenasImageView.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					ouvrirAction();
        				}
        			});
                  	cliquerTextView.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					ouvrirAction();
        				}
        			});
	        	}
	        	else {
	        		// Any non-zero buoy state is treated as open and offers closing, which goes
	        		// through a confirmation dialog in fermerAction.
	        		cliquerTextView.setText(getString(R.string.Cliquez_pour_fermer));
	        		cadenasImageView.setImageResource(R.drawable.mooring_cadenas_open);
	        		cadenasImageView.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					fermerAction();
        				}
        			});
                  	cliquerTextView.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					fermerAction();
        				}
        			});
                  	// Shows the departure message as a fixed text, so refreshTimer finds the
                  	// message visible but does nothing, because no countdown was started in this
                  	// branch.
                  	messageOuvertureTextView.setVisibility(View.VISIBLE);
                  	messageOuvertureTextView.setText(getString(R.string.message_depart_bouee));
	        	}
			}
		}
    	// The cancel button is made visible first; the two checks at the end of this method hide
    	// it again where cancelling is not allowed.
    	TextView annulerTextView = (TextView)getView().findViewById(R.id.annulerTextView);
    	annulerTextView.setTypeface(DOFonts.getBarlowBold(activity));
    	annulerTextView.setVisibility(View.VISIBLE);
    	// Cancelling asks for confirmation, and only the positive answer shows the overlay and
    	// runs CancelOrder.
    	annulerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(activity)
				.setMessage(getString(R.string.Etes_vous_certain_de_vouloir_annuler_votre_reservation))
				.setPositiveButton(R.string.OUI, 
						new DialogInterface.OnClickListener() {
                    		@Override
                    		public void onClick(DialogInterface dialog, int button) {
                    			activity.mainLoadingLayout.setVisibility(View.VISIBLE);                    
                    			CancelOrder t = new CancelOrder();
                    			t.startTask();
                    		}
                    	})
                    	.setNegativeButton(R.string.NON,
                      	   	new DialogInterface.OnClickListener() {
                      	   		@Override
                      	   		public void onClick(DialogInterface dialog, int button) {
                      	   		}
                      	   	})
                    	.show();
			}
		});
    	// Unpaid reservations (status 0) never show the cancel button.
    	if (reservation.getStatut() == 0) {
    		annulerTextView.setVisibility(View.GONE);
    	}
    	// Parses the start date again for the cancel rule, independently of the branch above.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateDebut = null;
		try {
			dateDebut = formatter.parse(reservation.getDateDebut());
		} catch (ParseException e) {
		}
    	// Cancelling is allowed only before the start time; from the start onward the button is
    	// hidden, e.g. at the exact start instant before() is false.
    	if (new Date().before(dateDebut) == false) {
    		annulerTextView.setVisibility(View.GONE);
    	}

    }
    
    /**
     * Opens the buoy without confirmation, unlike fermerAction.
     */
    private void ouvrirAction() {
    	// Ignores taps while an open or close request is still running.
    	if (verrouOuvertureFermeture == true) {
    		return;
    	}
    	verrouOuvertureFermeture = true;
    	activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		Ouvrir t = new Ouvrir();
		t.startTask();
    }
    
    /**
     * Closing asks for confirmation, and the lock is set only once the user confirms.
     */
    private void fermerAction() {
    	// Checked before the dialog so that no confirmation appears while a request is still
    	// running.
    	if (verrouOuvertureFermeture == true) {
    		return;
    	}
		// Two dialogs can be opened by tapping twice before confirming, since the lock is set only
		// in the positive handler.
		new AlertDialog.Builder(activity)
		.setMessage(getString(R.string.message_fermeture_bouee))
		.setPositiveButton(R.string.OUI,
			new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int button) {
            		// Set before the task starts so that taps during the request return early;
            		// Fermer's onPostExecute clears it.
            		verrouOuvertureFermeture = true;
            		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            		Fermer t = new Fermer();
            		t.startTask();
            	}
            })
            .setNegativeButton(R.string.NON,
            	new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int button) {
                	}
                })
            .show();
    }
    
    /**
     * No lock or overlay guards payment, so each tap starts a new InitiatePayment request.
     */
    private void validerAction() {
    	InitiatePayment t = new InitiatePayment();
    	t.startTask();
    }

	//-----------------------------------
	// Order
	//-----------------------------------
	
	public class Order extends DOAsyncTask {

		/**
		 * Filled in doInBackground and read in onPostExecute; it stays null if the web service
		 * returned nothing.
		 */
		public DOResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... args) {
	   		DOAppPreferences appPrefs = new DOAppPreferences(activity);
    		// Asks the server for the current order state of this reservation, identified by its
    		// id.
    		resultFlux = DOCompteWebServices.order(activity, reservation.getIdReservation());
    		return null;
		 }

		@Override
		protected void onPostExecute(Void args) {
			// Hides the overlay shown in initViews before any result is handled, so it goes away
			// even when the request fails.
			activity.mainLoadingLayout.setVisibility(View.GONE);
    		if (resultFlux != null) {
        		try {
        			// The response's status integer becomes the buoy state; a missing key leaves
        			// the previous state and reloadView still runs.
        			int status = resultFlux.getResultDict().getInt("status");
        			reservation.setStatueeBouee(status);
        		} catch (JSONException e) {
        		}
    		}
    		// Skips the rebuild if the view was destroyed while the request ran, since reloadView
    		// looks up widgets through getView().
    		if (getView() != null) {
    			reloadView();
    		}
		}
	}

	//-----------------------------------
	// Ouvrir
	//-----------------------------------
	
	public class Ouvrir extends DOAsyncTask {

		public DOResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... args) {
	   		DOAppPreferences appPrefs = new DOAppPreferences(activity);
    		// The last argument 1 requests opening; Fermer sends 0 for closing.
    		resultFlux = DOCompteWebServices.operateBuoy(activity, reservation.getIdReservation(), 1);
    		try {
    			// Waits five seconds after the request before returning, so the overlay and the
    			// lock stay in place at least that long.
    			Thread.sleep(5000);
    		} catch (InterruptedException e) {
    		}
    		return null;
		 }

		@Override
		protected void onPostExecute(Void args) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			// Cleared on every outcome, including a null result, so the padlock can be tapped
			// again.
			verrouOuvertureFermeture = false;
    		// Success and failure both show the server's message field; if that field is missing,
    		// no dialog appears at all.
    		if (resultFlux != null && resultFlux.isSuccess() == true) {
        		try {
        			String message = resultFlux.getResultDict().getString(("message"));
        			new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK,
                      	new DialogInterface.OnClickListener() {
                       	@Override
                       	public void onClick(DialogInterface dialog, int button) {
                       		// Local state is updated only when the user dismisses the success
                       		// dialog, and the fragment is then left, so the panel is not rebuilt
                       		// here.
                       		reservation.setStatueeBouee(1);
                           	// Records the open buoy under the key open_ followed by the
                           	// reservation id; Fermer stores null under the same key.
                           	new DOAppPreferences(activity).saveVariable("open_" + reservation.getIdReservation(), "OK");
                       		activity.back(false);
		        		}
                    })
                    .show();
        		} catch (JSONException e) {
        		}
    		}
    		else if (resultFlux != null && resultFlux.isSuccess() == false) {
        		try {
        			String message = resultFlux.getResultDict().getString(("message"));
        			new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK,
                    	new DialogInterface.OnClickListener() {
                    		@Override
                       		public void onClick(DialogInterface dialog, int button) {
		        			}
                        })
                   		.show(); 
        		} catch (JSONException e) {
        		}
    		}
		}
	}
	
	
	//-----------------------------------
	// Fermer
	//-----------------------------------
		
	public class Fermer extends DOAsyncTask {

		public DOResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... args) {
	   		DOAppPreferences appPrefs = new DOAppPreferences(activity);
    		// Sends 0 as the operation, the closing counterpart of Ouvrir's 1.
    		resultFlux = DOCompteWebServices.operateBuoy(activity, reservation.getIdReservation(), 0);
    		try {
    			Thread.sleep(5000);
    		} catch (InterruptedException e) {
    		}
    		return null;
		 }

		@Override
		protected void onPostExecute(Void args) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			// Cleared on every outcome so that closing can be tried again after a failure.
			verrouOuvertureFermeture = false;
    		if (resultFlux != null && resultFlux.isSuccess() == true) {
        		try {
        			String message = resultFlux.getResultDict().getString(("message"));
        			new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK,
                      	new DialogInterface.OnClickListener() {
                       	@Override
                       	public void onClick(DialogInterface dialog, int button) {
                       		// Buoy state 0 matches the closed check in reloadView for a later
                       		// display of this reservation.
                       		reservation.setStatueeBouee(0);
                           	// Saves null under the same open_ key that Ouvrir filled after a
                           	// successful opening.
                           	new DOAppPreferences(activity).saveVariable("open_" + reservation.getIdReservation(), null);
                       		activity.back(false);
		        		}
                    })
                    .show();
        		} catch (JSONException e) {
        		}
    		}
    		else if (resultFlux != null && resultFlux.isSuccess() == false) {
        		try {
        			String message = resultFlux.getResultDict().getString(("message"));
        			new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK,
                    	new DialogInterface.OnClickListener() {
                    		@Override
                       		public void onClick(DialogInterface dialog, int button) {
		        			}
                        })
                   		.show(); 
        		} catch (JSONException e) {
        		}
    		}
		}
	}
	
	//-----------------------------------
	// CancelOrder
	//-----------------------------------
	
	public class CancelOrder extends DOAsyncTask {

		public DOResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... args) {
	   		DOAppPreferences appPrefs = new DOAppPreferences(activity);
    		// Asks the server to cancel the order for this reservation id.
    		resultFlux = DOCompteWebServices.cancelOrder(activity, reservation.getIdReservation());
    		return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
    		// On success, the server message is shown and OK leaves the fragment; on failure, the
    		// message is shown only if the response carries a result dictionary.
    		if (resultFlux != null && resultFlux.isSuccess() == true) {
        		try {
        			String message = resultFlux.getResultDict().getString(("message"));
        			new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK,
                      	new DialogInterface.OnClickListener() {
                       	@Override
                       	public void onClick(DialogInterface dialog, int button) {
                            // Leaves without reloading, so the cancelled reservation is not shown
                            // again by this fragment.
                            activity.back(false);
		        		}
                    })
                    .show();
        		} catch (JSONException e) {
        		}
    		}
    		else if (resultFlux != null && resultFlux.getResultDict() != null && resultFlux.isSuccess() == false) {
        		// The failure branch requires a non-null result dictionary, unlike the success
        		// branch above.
        		try {
        			String message = resultFlux.getResultDict().getString(("message"));
        			new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK,
                    	new DialogInterface.OnClickListener() {
                    		@Override
                       		public void onClick(DialogInterface dialog, int button) {
		        			}
                        })
                   		.show(); 
        		} catch (JSONException e) {
        		}
    		}
		}
	}
	
	//-----------------------------------
	// InitiatePayment
	//-----------------------------------
		
	public class InitiatePayment extends DOAsyncTask {

		public DOResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... args) {
	   		DOAppPreferences appPrefs = new DOAppPreferences(activity);
    		// Asks the server to start a payment for this reservation before the payment page
    		// opens.
    		resultFlux = DOCompteWebServices.initiatePayment(activity, reservation.getIdReservation());
    		return null;
		}

		@Override
		protected void onPostExecute(Void args) {
    		// This task never touched the loading overlay, so onPostExecute only chooses between
    		// the payment page and an error dialog.
    		if (resultFlux != null && resultFlux.isSuccess() == true) {
    			double montant = reservation.getPrixTTC();
    			// Copies the reservation id onto the buoy as its order id, since the web view
    			// fragment receives only the buoy and the amount.
    			reservation.getBouee().setOrderId(reservation.getIdReservation());
    			DOMooringWebViewFragment mooringWebViewFragment = new DOMooringWebViewFragment();
    			// The amount is passed in cents, e.g. a price of 25.5 becomes round(2550.0) =
    			// 2550.
    			mooringWebViewFragment.amount = (int)Math.round(montant * 100.0);
    			mooringWebViewFragment.bouee = reservation.getBouee();
    	        activity.pushFragment(mooringWebViewFragment, true);
    		}
    		else if (resultFlux != null && resultFlux.isSuccess() == false) {
    			// Any failure shows the fixed expired-reservation text rather than the server's
    			// message; a null result shows nothing.
    			new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.Votre_reservation_est_expiree))
                .setPositiveButton(R.string.OK,
                	new DialogInterface.OnClickListener() {
                		@Override
                   		public void onClick(DialogInterface dialog, int button) {
	        			}
                    })
               		.show(); 
    		}
		}
	}
	
}
