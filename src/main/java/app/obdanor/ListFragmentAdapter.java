/*
 * Pages through fragments in the order addFragment received them. The page count is the size of
 * that list, and getItem returns the stored instance at the position. Each fragment's title is
 * stored at the same index in a parallel list.
 */
package app.obdanor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class ListFragmentAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private final List fragments = new ArrayList<>();
    private final List titles = new ArrayList<>();

    public ListFragmentAdapter(FragmentManager fm) {
        this(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }
    
    public ListFragmentAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }
    
    @Override
    public Fragment getItem(int position) {
        // Only addFragment adds to this raw list, and it accepts only a Fragment, so the cast
        // holds.
        return (Fragment)fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

}
