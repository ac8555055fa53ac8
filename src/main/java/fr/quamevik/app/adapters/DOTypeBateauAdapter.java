/*
 * Supplies a ViewPager with boat-type pages. Positions 0 to 7 each build a new
 * DOTypeBateauPageFragment whose page field is the position plus one, and other positions return
 * null. getCount returns the count passed to the constructor, so the pager asks for positions 0 up
 * to that count minus one.
 */
package fr.quamevik.app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fr.quamevik.app.fragments.DOTypeBateauPageFragment;

public class DOTypeBateauAdapter extends FragmentStatePagerAdapter {
    /**
     * Page count reported to the pager, fixed at construction.
     */
    int mNumOfTabs;

    public DOTypeBateauAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment; for example, position 3 gives page 4 and position 7
        // gives page 8.
        switch (position) {
            case 0:

                DOTypeBateauPageFragment tab1 = new DOTypeBateauPageFragment();
                tab1.page = 1;
                return tab1;
            case 1:

                DOTypeBateauPageFragment tab2 = new DOTypeBateauPageFragment();
                tab2.page = 2;
                return tab2;
            case 2:

                DOTypeBateauPageFragment tab3 = new DOTypeBateauPageFragment();
                tab3.page = 3;
                return tab3;

            case 3:

                DOTypeBateauPageFragment tab4 = new DOTypeBateauPageFragment();
                tab4.page = 4;
                return tab4;
            case 4:

                DOTypeBateauPageFragment tab5 = new DOTypeBateauPageFragment();
                tab5.page = 5;
                return tab5;

            case 5:

                DOTypeBateauPageFragment tab6 = new DOTypeBateauPageFragment();
                tab6.page = 6;
                return tab6;
            case 6:

                DOTypeBateauPageFragment tab7 = new DOTypeBateauPageFragment();
                tab7.page = 7;
                return tab7;
            case 7:

                DOTypeBateauPageFragment tab8 = new DOTypeBateauPageFragment();
                tab8.page = 8;
                return tab8;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
