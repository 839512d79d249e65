/*
 * Pages through BaseFragment pages in the order addFragment received them. The count is the size
 * of that list, and getItem returns the stored instance, typed as BaseFragment. Each page's title
 * is kept at the same index in a parallel list.
 */
package app.obdanor;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import alarm.ui.BaseFragment;

public class TypedFragmentAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private final List fragments = new ArrayList<>();
    private final List titles = new ArrayList<>();

    public TypedFragmentAdapter(FragmentManager fm) {
        this(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }
    
    public TypedFragmentAdapter(FragmentManager fm, int behavior) {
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

    public void addFragment(BaseFragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
    
    @Override
    public BaseFragment getItem(int position) {
        // The cast holds because addFragment is the only way in and accepts only a BaseFragment.
        return (BaseFragment)fragments.get(position);
    }

}
