/*
 * Lists the comments of one spot and lets the user post a comment, report one or delete one. Each
 * network action is a DOAsyncTask subclass: doInBackground calls DOCompteWebServices, and
 * onPostExecute hides activity.mainLoadingLayout. GetComments rebuilds the list and its adapter,
 * and each write task starts a GetComments afterwards so the screen matches the server. spot and
 * detailSpotFragment must be set before the view is created, because initViews starts a load at
 * once and a successful load writes the count into detailSpotFragment.
 */
package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.adapters.DOCommentsAdapter;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOCommentaire;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOKeyboardEditText;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DOCommentairesFragment  extends Fragment {
	private ListView commentsListView;
	private DOMainActivity activity;
	/**
	 * Its id is sent with every web call. Its comment count is overwritten after each successful
	 * load.
	 */
	public DOSpot spot;
	/**
	 * Replaced in the background by each GetComments and then handed to a new adapter.
	 */
	private ArrayList<DOCommentaire> arrayOfComments;
	private DOKeyboardEditText messageEditText;
	/**
	 * Its nbMessageTextView shows the comment count; it must be non-null whenever a load succeeds.
	 */
	public DODetailSpotFragment detailSpotFragment;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Any host other than a DOMainActivity makes this cast throw.
		activity = (DOMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_commentaires, container, false);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }
    
    public void initViews() {

		ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});

    	commentsListView = (ListView) getView().findViewById(R.id.commentsListView);

		arrayOfComments = new ArrayList<DOCommentaire>();

    	messageEditText = (DOKeyboardEditText) getView().findViewById(R.id.messageEditText);

		ImageView sendImageView = (ImageView) getView().findViewById(R.id.sendImageView);
		sendImageView.setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
    	sendImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay is shown here and hidden in Comment.onPostExecute.
				activity.mainLoadingLayout.setVisibility(View.VISIBLE);

				Comment comment = new Comment();
				// The text is copied into the task before the field is cleared, so it can be put
				// back if the call fails.
				comment.message = messageEditText.getText().toString();
				comment.startTask();

				messageEditText.setText("");
				closeKeyboardAction();
			}
		});

		// Initial load, shown behind the loading overlay.
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		GetComments getComments = new GetComments();
		getComments.startTask();
    }

	/**
	 * Public way to reload the list; it does the same as the initial load.
	 */
	public void refresh() {
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		GetComments getComments = new GetComments();
		getComments.startTask();
	}

	private void closeKeyboardAction() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the edit field's window token.
		imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
	}

	/**
	 * Asks for confirmation first. Yes reports the comment by its id and reloads the list, while
	 * No only closes the dialog.
	 */
	public void signalerAction(final DOCommentaire commentaire) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.Signaler_ce_commentaire)).setPositiveButton(
				R.string.OUI, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.mainLoadingLayout.setVisibility(View.VISIBLE);
						SignalerCommentaire signalerCommentaire = new SignalerCommentaire();
						signalerCommentaire.idCommentaire = commentaire.getIdCommentaire();
						signalerCommentaire.startTask();
					}
				}).setNegativeButton(R.string.NON,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Same confirm-then-act flow as signalerAction, but the server call deletes the comment.
	 */
	public void supprimerAction(final DOCommentaire commentaire) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.Supprimer_mon_commentaire)).setPositiveButton(
				R.string.OUI, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.mainLoadingLayout.setVisibility(View.VISIBLE);
						SupprimerCommentaire supprimerCommentaire = new SupprimerCommentaire();
						supprimerCommentaire.idCommentaire = commentaire.getIdCommentaire();
						supprimerCommentaire.startTask();
					}
				}).setNegativeButton(R.string.NON,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	public class GetComments extends DOAsyncTask {
		public DOResultFlux resultFlux;
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread, and spot must be non-null here.
			resultFlux = DOCompteWebServices.getCommentairesForSpot(activity, spot.getIdSpot());

			arrayOfComments = new ArrayList<DOCommentaire>();

			// Entries whose get() throws a JSONException are skipped, so the list can be shorter
			// than the results array.
			if(resultFlux.isSuccess() && resultFlux.getResultsArray() != null) {
				for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
					JSONObject object = null;
					try {
						object = (JSONObject) resultFlux.getResultsArray().get(i);
					} catch (JSONException e) {
					}
					if (object != null) {
						DOCommentaire commentaire = new DOCommentaire(object, activity);
						arrayOfComments.add(commentaire);
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void v) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			// The count and the list view are only replaced when the call succeeded. After a
			// failed call the earlier count and adapter stay on screen.
			if(resultFlux.isSuccess() && resultFlux.getResultsArray() != null) {
				// The count becomes the number of parsed comments; for example, three parsed
				// entries make the detail screen show "3".
				spot.setComments(arrayOfComments.size());
				detailSpotFragment.nbMessageTextView.setText("" + spot.getComments());
				DOCommentsAdapter adapter = new DOCommentsAdapter(activity, R.layout.row_comments, arrayOfComments);
				// Gives the adapter a reference back to this fragment so its rows can reach it.
				adapter.commentairesFragment = DOCommentairesFragment.this;
				commentsListView.setAdapter(adapter);
			}
		}
	}

	public class Comment extends DOAsyncTask {
		public DOResultFlux resultFlux;
		public String message;
		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = DOCompteWebServices.addSpotComment(activity, spot.getIdSpot(), message);
			return null;
		}
		@Override
		protected void onPostExecute(Void v) {
			// On failure the typed text is put back in the field. The list is reloaded either way,
			// so it reflects whatever the server now holds. The loading overlay is hidden before
			// that reload returns.
			activity.mainLoadingLayout.setVisibility(View.GONE);
			if (resultFlux == null || !resultFlux.isSuccess()) {
				messageEditText.setText(message);
			}
			GetComments getComments = new GetComments();
			getComments.startTask();
		}
	}

	public class SignalerCommentaire extends DOAsyncTask {
		public DOResultFlux resultFlux;
		public int idCommentaire;
		@Override
		protected Void doInBackground(Void... params) {
			// The list is reloaded whatever the outcome of the report.
			resultFlux = DOCompteWebServices.reportComment(activity, idCommentaire, spot.getIdSpot());
			return null;
		}
		@Override
		protected void onPostExecute(Void v) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			GetComments getComments = new GetComments();
			getComments.startTask();
		}
	}

	public class SupprimerCommentaire extends DOAsyncTask {
		public DOResultFlux resultFlux;
		public int idCommentaire;
		@Override
		protected Void doInBackground(Void... params) {
			// The list is reloaded whatever the outcome of the delete, so a deleted comment
			// disappears once the server confirms it.
			resultFlux = DOCompteWebServices.deleteSpotComment(activity, idCommentaire, spot.getIdSpot());
			return null;
		}
		@Override
		protected void onPostExecute(Void v) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			GetComments getComments = new GetComments();
			getComments.startTask();
		}
	}

    @Override
                public void onResume(){
                      super.onResume();
                }

    @Override
      public void onDestroy(){
                  super.onDestroy();
                  // Hides the keyboard when the fragment is destroyed; this relies on
                  // messageEditText having been set in initViews.
                  closeKeyboardAction();
    }
}
