/*
 * Supplies a ViewPager with tutorial pages. Positions 0 to 5 each build a new
 * DOTutorielPageFragment whose page field is the position plus one, and positions 6 and up return
 * null. getCount returns the count given to the constructor.
 */
package fr.quamevik.app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fr.quamevik.app.fragments.DOTutorielPageFragment;

public class DOTutorielAdapter extends FragmentStatePagerAdapter {
    /**
     * Page count reported to the pager, fixed at construction.
     */
    int mNumOfTabs;

    public DOTutorielAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment; position 0 becomes page 1, position 5 becomes page 6.
        switch (position) {
            case 0:

                DOTutorielPageFragment tab1 = new DOTutorielPageFragment();
                tab1.page = 1;
                return tab1;
            case 1:

                DOTutorielPageFragment tab2 = new DOTutorielPageFragment();
                tab2.page = 2;
                return tab2;
            case 2:

                DOTutorielPageFragment tab3 = new DOTutorielPageFragment();
                tab3.page = 3;
                return tab3;

            case 3:

                DOTutorielPageFragment tab4 = new DOTutorielPageFragment();
                tab4.page = 4;
                return tab4;
            case 4:

                DOTutorielPageFragment tab5 = new DOTutorielPageFragment();
                tab5.page = 5;
                return tab5;

            case 5:

                DOTutorielPageFragment tab6 = new DOTutorielPageFragment();
                tab6.page = 6;
                return tab6;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
