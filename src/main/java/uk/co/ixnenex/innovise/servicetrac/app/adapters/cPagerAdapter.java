/*
 * Serves a caller-supplied list of fragments to a pager, one page per list entry, in list order.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class cPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> marrFragments;

    public cPagerAdapter(FragmentManager fm, List<Fragment> pFragments) {

        super(fm);
        marrFragments = pFragments;

    }

    @Override
    public Fragment getItem(int position) {

        // The position must lie within the list; the list is read on each call rather than copied.
        return marrFragments.get(position);
    }

    @Override
    public int getCount() {

        return marrFragments.size();
    }
}
