/*
 * A FragmentStatePagerAdapter that keeps a map from position to the fragments the pager currently
 * holds. instantiateItem records whatever fragment the superclass returns or restores. destroyItem
 * drops the entry before the superclass tears the fragment down. Callers can then reach the live
 * fragment at a position.
 */
package com.brivovia.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class CachingFragmentStatePagerAdapter extends FragmentStatePagerAdapter
{
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public CachingFragmentStatePagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    /**
     * Returns null for any position whose fragment is not currently instantiated.
     */
    public Fragment getRegisteredFragment(int position)
    {
        return registeredFragments.get(position);
    }
}
