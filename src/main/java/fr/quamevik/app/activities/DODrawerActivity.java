/*
 * Base activity that drives navigation as a stack of fragments in R.id.fragmentContainerLayout,
 * kept in historyFragments with the visible fragment last and the root at index 0. The push
 * methods hide the current top and add the new fragment, so back can show the old one again.
 * replaceFragment and pushFragmentAndRemoveOther add first and prune older entries after a delay,
 * while setFragment resets the stack to one entry. back pops a level or, at the root, redirects or
 * asks to quit. onCreate opens the database, configures ImageLoader and creates the list, so
 * navigation calls must come after it.
 */
package fr.quamevik.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import fr.quamevik.app.DAO.DOQueriesLibrary;
import fr.quamevik.app.R;
import fr.quamevik.app.fragments.DOConnexionFragment;
import fr.quamevik.app.fragments.DOInscriptionEtape3Fragment;
import fr.quamevik.app.fragments.DOInscriptionEtape4Fragment;
import fr.quamevik.app.fragments.DOMapBoxFragment;
import fr.quamevik.app.utils.DOAppPreferences;

import java.util.ArrayList;

public class DODrawerActivity extends FragmentActivity {

    /**
     * Mirrors the container, with the last element as the visible fragment. pushFragment and
     * pushModalFragment read the last element, so the list needs at least one entry first,
     * normally placed by setFragment.
     */
    public ArrayList<Fragment> historyFragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ouverture de la base de données
        DOQueriesLibrary.open(this);

        // Loading, empty-URI and failed images all show R.drawable.vide, and loaded images are
        // cached both in memory and on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.vide)
                .showImageForEmptyUri(R.drawable.vide)
                .showImageOnFail(R.drawable.vide)
                .build();

// Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
        this.historyFragments = new ArrayList<Fragment>();
    }

    /**
     * The animated form runs no animation itself and only delays the removal by 1000 ms. new
     * Handler() binds to the calling thread's Looper, so this must be called from a thread that
     * has one, such as the main thread.
     */
    public void removeFragment(final Fragment fragment, boolean animated) {
        if (animated) {
            Handler handler = new Handler();
            final DODrawerActivity self = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    self.removeFragment(fragment);
                }
            }, 1000);
        }
        else {
            this.removeFragment(fragment);
        }
    }

    /**
     * Supprime un fragment du container et de l'historique
     *
     * @param fragment
     */
    public void removeFragment(final Fragment fragment) {
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        // The list entry goes at once, while the container removal happens when the transaction
        // executes; a fragment that is not in the list is still removed from the container.
        this.historyFragments.remove(fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed()
    {
        this.back(true);
    }

    /**
     * Ajout d'un fragement dans le container
     *
     * @param fragment
     */
    public void pushFragment(Fragment fragment, boolean animated) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animated) {
            fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        // Hiding rather than removing keeps the previous fragment and its state alive so back can
        // show it again; with an empty history this get throws IndexOutOfBoundsException.
        fragmentTransaction.hide(this.historyFragments.get(this.historyFragments.size() - 1));
        fragmentTransaction.add(R.id.fragmentContainerLayout, fragment);
        // commitAllowingStateLoss does not throw when the activity state has already been saved,
        // whereas the plain commit in pushModalFragment throws IllegalStateException in that case.
        fragmentTransaction.commitAllowingStateLoss();
        this.historyFragments.add(fragment);
    }

    /**
     * Ajout d'un fragement dans le container
     *
     * @param fragment
     */
    public void pushModalFragment(Fragment fragment, boolean animated) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animated) {
            // Modal screens slide vertically instead of horizontally; otherwise the stack handling
            // is the same as in pushFragment.
            fragmentTransaction.setCustomAnimations(R.anim.bottom_translate, R.anim.top_translate);
        }
        fragmentTransaction.hide(this.historyFragments.get(this.historyFragments.size() - 1));
        fragmentTransaction.add(R.id.fragmentContainerLayout, fragment);
        fragmentTransaction.commit();
        this.historyFragments.add(fragment);
    }

    /**
     * Ajout d'un fragement dans le container
     *
     * @param fragment
     */
    public void replaceFragment(final Fragment fragment, boolean animated) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animated) {
            fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }

        // The new fragment is added over the current one without hiding it, and the old one stays
        // attached until the delayed removal below.
        fragmentTransaction.add(R.id.fragmentContainerLayout, fragment);
        fragmentTransaction.commit();
        this.historyFragments.add(fragment);
        if (this.historyFragments != null && this.historyFragments.size() > 1) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The index is read when the runnable runs, 700 ms later. For example, [A,B]
                    // replaced by C becomes [A,B,C], then B is removed, leaving [A,C]. A push made
                    // within those 700 ms changes which fragment sits at size-2.
                    Fragment prevFragment = historyFragments.get(historyFragments.size() - 2);
                    removeFragment(prevFragment);
                }
            }, 700);
        }
    }

    /**
     * Only a DOMainActivity with more than one entry is unwound, but backNavbar runs in every
     * case.
     */
    public void backToFirst(boolean animated) {
        if (this instanceof DOMainActivity) {
            if (this.historyFragments.size() > 1) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (animated) {
                    fragmentTransaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
                }
                // Removes every entry above the root in one transaction. For example, [A,B,C]
                // removes C and B, shows A and leaves the history as [A].
                for (int i = this.historyFragments.size() - 1; i > 0; i--) {
                    fragmentTransaction.remove(this.historyFragments.get(i));
                }

                Fragment firstFragment = this.historyFragments.get(0);
                fragmentTransaction.show(firstFragment);
                this.historyFragments.clear();
                this.historyFragments.add(firstFragment);
                fragmentTransaction.commit();
                if (this.historyFragments.size() > 0) {
                    // Hide and show do not trigger a fragment's onResume, so it is called by hand
                    // to refresh the root; backNavbar below calls it once more.
                    this.historyFragments.get(this.historyFragments.size() - 1).onResume();
                }
            }
        }
        this.backNavbar();
    }

    public void backTo(Fragment fragment) {
        if (this instanceof DOMainActivity) {
            if (this.historyFragments.size() > 1) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The loop stops at the target or at index 1, and each removed fragment also leaves
                // the list. Example: [A,B,C,D] with backTo(B) removes D and C and leaves
                // history [A,B].
                for (int i = this.historyFragments.size() - 1; i > 0 && ! this.historyFragments.get(i).equals(fragment) ; i--) {
                    fragmentTransaction.remove(this.historyFragments.remove(i));
                }

                // If the target is not in the history, the loop has already removed everything
                // above the root, and the target is shown anyway.
                fragmentTransaction.show(fragment);
                fragmentTransaction.commit();
                if (this.historyFragments.size() > 0) {
                    this.historyFragments.get(this.historyFragments.size() - 1).onResume();
                }
            }
        }
    }

    /**
     * For example, pushing D onto [A,B,C] gives [A,B,C,D]; 700 ms later B and C are removed, each
     * in its own transaction, and the history becomes [A,D]. The root at index 0 is not removed.
     */
    public void pushFragmentAndRemoveOther(Fragment fragment, boolean animated) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animated) {
            fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        fragmentTransaction.add(R.id.fragmentContainerLayout, fragment);
        fragmentTransaction.commit();
        this.historyFragments.add(fragment);
        // If the history was empty before the call, its size is 1 after the add and nothing is
        // scheduled.
        Handler handler = new Handler();
        if (this.historyFragments.size() > 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment firstFragment = historyFragments.get(0);
                    Fragment finalFragment = historyFragments.get(historyFragments.size() - 1);
                    for (int i = 1; i <= historyFragments.size() - 1; i++) {
                        if (i != historyFragments.size() - 1) {
                            FragmentManager fragmentManager = DODrawerActivity.this.getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(historyFragments.get(i));
                            fragmentTransaction.commit();
                        }
                    }
                    historyFragments.clear();
                    historyFragments.add(firstFragment);
                    historyFragments.add(finalFragment);
                }
            }, 700);
        }
    }

    /**
     * Remplace le contenu du container par le fragment
     *
     * @param fragment
     */
    public void setFragment(Fragment fragment, boolean animated) {
        // replace detaches every fragment added to the container, so the history is cleared to
        // hold only the new fragment; this is what starts or resets the stack.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animated) {
            fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        fragmentTransaction.replace(R.id.fragmentContainerLayout, fragment);
        fragmentTransaction.commitAllowingStateLoss();
        this.historyFragments.clear();
        this.historyFragments.add(fragment);
    }

    public void back(boolean animated) {
        // Every back first restores the container to fill its parent with weight 1 and no margins,
        // whichever branch follows.
        FrameLayout fragmentContainerLayoutTmp = (FrameLayout) this.findViewById(R.id.fragmentContainerLayout);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params2.setMargins(0, 0, 0, 0);
        params2.weight = 1.0f;
        fragmentContainerLayoutTmp.setLayoutParams(params2);
        if (this.historyFragments != null && this.historyFragments.size() > 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (animated) {
                fragmentTransaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }
            // The previous entry is shown before the top is removed, in the same transaction. For
            // example, [A,B] shows A, removes B and leaves [A].
            fragmentTransaction.show(this.historyFragments.get(this.historyFragments.size() - 2));
            fragmentTransaction.remove(this.historyFragments.get(this.historyFragments.size() - 1));
            this.historyFragments.remove(this.historyFragments.size() - 1);
            fragmentTransaction.commit();
            this.backNavbar();
        }
        else if (this.historyFragments != null && this.historyFragments.size() == 1 && (!(this.historyFragments.get(0) instanceof DOMapBoxFragment) && !(this.historyFragments.get(0) instanceof DOConnexionFragment) && !(this.historyFragments.get(0) instanceof DOInscriptionEtape4Fragment) && !(this.historyFragments.get(0) instanceof DOInscriptionEtape3Fragment))) {
            DOAppPreferences appPreferences = new DOAppPreferences(this);
            if (appPreferences.getVariable("access_token") != null && appPreferences.getVariable("access_token").length() > 0) {
                this.setFragment(new DOMapBoxFragment(), false);
            }
            else {
                this.setFragment(new DOConnexionFragment(), false);
            }
        }
        else {
            // Reached at one of those four root screens or with an empty or null history;
            // confirming finishes the activity, and declining leaves everything as it is.
            new AlertDialog.Builder(this).setMessage(getString(R.string.Souhaitez_vous_quitter_l_application)).setPositiveButton(R.string.OUI,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Rien à faire : l'utilisateur reste dans l'application.
                }
            }).show();
        }
    }

    /**
     * Re-runs onResume on the top fragment because showing a hidden fragment does not call it;
     * with an empty history it does nothing.
     */
    public void backNavbar() {
        if (this.historyFragments.size() > 0) {
            this.historyFragments.get(this.historyFragments.size() - 1).onResume();
        }

    }

    /**
     * Returns null rather than throwing when the history is empty.
     */
    public Fragment getCurrentFragment() {
        if (this.historyFragments.size() > 0) {
            return this.historyFragments.get(this.historyFragments.size() - 1);
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    // Getters and Setters

    public ArrayList<Fragment> getHistoryFragments() {
        return historyFragments;
    }

    /**
     * Swaps the list reference without touching the container, so the caller must supply a list
     * that matches the attached fragments.
     */
    public void setHistoryFragments(ArrayList<Fragment> historyFragments) {
        this.historyFragments = historyFragments;
    }


}
