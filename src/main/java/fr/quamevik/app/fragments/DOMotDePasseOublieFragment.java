/*
 * Shows a forgotten-password form and sends the typed e-mail to the server. The send button trims
 * the e-mail, shows a banner if it is blank, and otherwise shows the activity's loading layer and
 * starts a ResetPassword task, which calls DOCompteWebServices.resetPassword. In the task's
 * onPostExecute, success opens a dialog whose OK button goes back, and failure puts the server's
 * message, or a generic one, in the banner. The banner starts just above the top of generalLayout,
 * slides in with showErrorView and out with closeErrorView, and a Handler closes it after 5
 * seconds.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

/**
 * Forgotten password: sends the e-mail to resetPassword; the server mails a new password.
 */
public class DOMotDePasseOublieFragment extends Fragment {

    /**
     * Set in onAttach and used by every later step; the cast means the host must be a
     * DOMainActivity, or attaching throws ClassCastException.
     */
    private DOMainActivity activity;
    private EditText emailEditText;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;
    /**
     * The same runnable instance is posted and removed, which is what lets removeCallbacks cancel
     * a pending auto-close.
     */
    private final Handler autoCloseHandler = new Handler();
    private final Runnable autoCloseRunnable = new Runnable() {
        public void run() {
            closeErrorView();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mot_de_passe_oublie, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews calls getView(), which returns the view inflated by onCreateView, so it runs
        // here and not in onAttach.
        this.initViews();
    }

    private void initViews() {
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboardAction();
                activity.back(true);
            }
        });

        TextView titleTextView = getView().findViewById(R.id.titleTextView);
        titleTextView.setTypeface(DOFonts.getBarlowBold(activity));
        titleTextView.setText(getString(R.string.Mot_de_passe_oublie));

        TextView emailTextView = getView().findViewById(R.id.emailTextView);
        emailTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        emailTextView.setText(getString(R.string.Email));

        emailEditText = getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView envoyerTextView = getView().findViewById(R.id.envoyerTextView);
        envoyerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        envoyerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboardAction();

                // The e-mail is trimmed, so whitespace-only input such as "  " becomes "" and is
                // treated as blank.
                String email = emailEditText.getText().toString().trim();
                if (email.length() == 0) {
                    // errorTextView is assigned later in initViews, but this runs only on a click,
                    // after initViews has finished.
                    errorTextView.setText(getString(R.string.empty_email));
                    showErrorView();
                    return;
                }

                // The loading layer shown here is hidden again at the start of
                // ResetPassword.onPostExecute.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                ResetPassword resetPassword = new ResetPassword();
                // The e-mail is set before startTask because doInBackground reads this field.
                resetPassword.email = email;
                resetPassword.startTask();
            }
        });

        errorTextView = getView().findViewById(R.id.errorTextView);
        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);

        RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);
        // The banner is given a height of 58 dp and a top margin of -59 dp, so it sits out of
        // sight above the layout. For example, at a density of 2 these become 116 px and -118 px.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 58));
                params.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);

                errorLinearLayout.setLayoutParams(params);
            }
        });

        ImageView closeErrorImageView = getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeErrorView();
            }
        });
    }

    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This uses the window token of emailEditText, so it works only after initViews has
        // assigned that field.
        imm.hideSoftInputFromWindow(this.emailEditText.getWindowToken(), 0);
    }

    public void showErrorView() {

        // While the banner is visible, a further error changes only its text, with no new
        // animation and no reset of the 5-second timer.
        if (errorLinearLayout.getVisibility() == View.VISIBLE) return;

        errorLinearLayout.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
        anim.setDuration(300);
        anim.start();

        // Any pending close is removed first, so only one auto-close is ever queued.
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        autoCloseHandler.postDelayed(autoCloseRunnable, 5000);
    }

    public void closeErrorView() {

        // The timer is cancelled before the visibility check, so a manual close cannot be followed
        // by a stale auto-close.
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        if (errorLinearLayout.getVisibility() == View.GONE) return;

        ObjectAnimator anim = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
        anim.setDuration(300);
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The banner is set to GONE after the slide, so the next showErrorView passes its
                // visibility check and animates again.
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

    public class ResetPassword extends DOAsyncTask {

        public String email;
        /**
         * Stays null until doInBackground assigns it; onPostExecute treats null as a failure.
         */
        public DOResultFlux resultFlux = null;

        @Override
        protected Void doInBackground(Void... voids) {

            resultFlux = DOCompteWebServices.resetPassword(email, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The loading layer is hidden before the view check, so it is cleared even when the
            // user has already left the screen.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // If the fragment's view is gone, no dialog or banner is built on views that no longer
            // exist.
            if (getView() == null) return;

            if (resultFlux != null && resultFlux.isSuccess()) {
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.Mot_de_passe_oublie_envoye))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.back(true);
                            }
                        })
                        .show();
            } else {
                // The server's own message when it sent one, else a generic one.
                String message = null;
                if (resultFlux != null && resultFlux.getResultDict() != null) {
                    // optString with a null fallback gives null when the key is missing.
                    message = resultFlux.getResultDict().optString("message", null);
                }
                // An empty server message also falls back to the generic text.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.Une_erreur_est_survenue);
                }
                errorTextView.setText(message);
                showErrorView();
            }
        }
    }
}
