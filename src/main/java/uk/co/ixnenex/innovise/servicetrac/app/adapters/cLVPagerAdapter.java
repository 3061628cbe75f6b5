/*
 * Supplies one list fragment per tab type to a pager, with tab titles that carry a result count.
 * The tab type list passed in sets both the number of pages and which cLVFragment each position
 * creates. setPageResultCount stores a formatted title per tab type, and getPageTitle reads it
 * back, falling back to a generic name until a count is set. instantiateItem and destroyItem keep
 * registeredFragments in step with the pages the pager currently holds, so the two lookup methods
 * find only fragments that are live in it.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment.eTabTypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class cLVPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps position to fragment; entries are added as pages are created and removed as they are
     * destroyed.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    /**
     * Formatted tab titles keyed by tab type; a tab with no entry gets the fallback title.
     */
    Hashtable<eTabTypeEnumerator, String> mdicResultCount = new Hashtable<eTabTypeEnumerator, String>();
    ArrayList<eTabTypeEnumerator> mlstTabTypes = null;

    public cLVPagerAdapter(FragmentManager fm, ArrayList<eTabTypeEnumerator> lstTabTypes) {
        super(fm);

        mlstTabTypes = lstTabTypes;
    }

    @Override
    public Fragment getItem(int position) {
        return cLVFragment.newInstance(getTabType(position));
    }

    @Override
    public int getCount() {
        if (mlstTabTypes == null)
            return 0;
        else
            return mlstTabTypes.size();
    }

    public ArrayList<eTabTypeEnumerator> getTabs(){
        return mlstTabTypes == null ? new ArrayList<eTabTypeEnumerator>() : mlstTabTypes;
    }

    /**
     * Builds one tab's title from a string resource and the count, for example the audits title
     * formatted with 12. The tasks tab uses the jobs wording when the web service version check
     * passes. Tab types outside the switch store nothing, so their title stays the fallback.
     */
    public void setPageResultCount(Context oContext, eTabTypeEnumerator enumTabType, int intCount) throws Exception {

        switch (enumTabType){
            case kAUDITS:
                mdicResultCount.put(enumTabType, oContext.getString(R.string.todo_tab_title_audits, intCount));
                break;
            case kADHOC:
                mdicResultCount.put(enumTabType, oContext.getString(R.string.todo_tab_title_adhoc, intCount));
                break;
            case kTASKS:

                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(oContext)) {
                    mdicResultCount.put(enumTabType, oContext.getString(R.string.todo_tab_title_jobs, intCount));
                }else {
                    mdicResultCount.put(enumTabType, oContext.getString(R.string.todo_tab_title_tasks, intCount));
                }
                break;
            case kHIGH_PRIORITY:
                mdicResultCount.put(enumTabType, oContext.getString(R.string.todo_tab_title_high_priority, intCount));
                break;

            default: break;
        }

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A tab whose count has never been set, for example at position 2, is titled "Tab 2".
        if (mdicResultCount.containsKey(getTabType(position))) {
            return mdicResultCount.get(getTabType(position));
        }else {
            return "Tab " + position;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may hand back a fragment it already holds rather than a new one, so the
        // map stores whatever it returns.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Gives null for a null list or any position outside it, for example -1 or the list size.
     */
    public eTabTypeEnumerator getTabType(int position){
        return mlstTabTypes != null && position >=0 && position < mlstTabTypes.size() ? mlstTabTypes.get(position) : null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }


    /**
     * Gives -1 when the list is null or the type is absent; indexOf returns the first matching
     * position.
     */
    public int getTabPosition(eTabTypeEnumerator tabType){
        return mlstTabTypes != null ? mlstTabTypes.indexOf(tabType) : -1;
    }

    /**
     * Gives null when no fragment is registered at that position or the registered fragment is not
     * a cLVFragment.
     */
    public cLVFragment getRegisteredFragment(int position) {
        Fragment fragment = registeredFragments.get(position);

        if (fragment != null){
          if (fragment instanceof cLVFragment)
              return (cLVFragment)fragment;
          else
              return null;
        }else
            return null;
    }

    /**
     * Linear scan in which the first registered fragment with a matching tab type wins. A tab
     * whose page is not currently instantiated gives null.
     */
    public cLVFragment getRegisteredFragment(eTabTypeEnumerator enumType)
    {
        // Iterates the registered entries and looks each one up by its stored position key.
        for (int iPosition = 0; iPosition < registeredFragments.size(); iPosition++)
        {
            cLVFragment oFragment = this.getRegisteredFragment(registeredFragments.keyAt(iPosition));
            if (oFragment != null && oFragment.getTabType() == enumType){
                return oFragment;
            }
        }

        return null;
    }
}
