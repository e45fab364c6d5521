/*
 * Supplies fragments to a ViewPager in one of two modes. One mode uses a fixed array of ready
 * fragments. The other creates one instance of a fragment class per item of a data list, passing
 * that item as a serializable argument under dataKey. Only the array constructor sets
 * givenFragments, and whether it is null selects the mode in getItem and getCount.
 */
package fr.caltetia.caltetia.x_base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseAdapterPagerFragments  extends FragmentStatePagerAdapter {

    private Class<? extends Fragment> fragmentType;
    private ArrayList<? extends Serializable> fragmentsDataSet;
    private String dataKey;
    private ArrayList<Fragment> givenFragments;

    public BaseAdapterPagerFragments(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        givenFragments = new ArrayList<Fragment>();
        for (Fragment fragment : fragments) {
            givenFragments.add(fragment);
        }
    }

    public BaseAdapterPagerFragments(FragmentManager fm, Class<? extends Fragment> fragmentType, ArrayList<? extends BaseSerializable> dataSet) {
        // The argument key is taken from the first item, so an empty list makes ArrayList.get
        // throw.
        this(fm, fragmentType, dataSet, dataSet.get(0).getKey());
    }

    public BaseAdapterPagerFragments(FragmentManager fm, Class<? extends Fragment> fragmentType, ArrayList<? extends Serializable> dataSet, String dataKey) {
        super(fm);
        this.fragmentType = fragmentType;
        this.dataKey = dataKey;
        fragmentsDataSet = dataSet;
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment fragment;
        if (givenFragments != null) {
            fragment = givenFragments.get(pos);
        }
        else {
            try {
                // Reflection needs an accessible no-argument constructor. Any failure here is
                // swallowed and null is returned.
                fragment = fragmentType.newInstance();
                Bundle args = new Bundle();
                args.putSerializable(dataKey, fragmentsDataSet.get(pos));
                fragment.setArguments(args);
            } catch (Exception e) {
                fragment = null;
            }
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        // In list mode each getItem call builds a new fragment, so reading the title creates two
        // instances.
        return getItem(pos) instanceof BaseFragment ? ((BaseFragment)getItem(pos)).getTitle() : super.getPageTitle(pos);
    }

    @Override
    public int getCount() {
        // The count follows the active mode: array size or data list size.
        return givenFragments != null ? givenFragments.size() : fragmentsDataSet.size();
    }
}
