/*
 * Feeds a ViewPager2 with one StorefrontFragment per filter group string, and asks the owning
 * StorefrontGroupFragment to build each page and its title. Each page's stable id is the hash of
 * its group string. getItemId and containsItem must agree on that id so the adapter can match kept
 * fragments to groups. getFragment rebuilds the same "f" plus id tag that FragmentStateAdapter
 * gives the fragments it adds, so it can find a live page.
 */
package com.altero.pugpigbolt.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.ui.fragment.StorefrontFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;

import java.util.ArrayList;

public class StorefrontPagerAdapter extends FragmentStateAdapter {
    /**
     * Held by reference, not copied, and read on every call, so changing it without notifying the
     * adapter puts page count and ids out of step.
     */
    private final ArrayList<String> filters;
    private final FragmentManager fragmentManager;
    private final StorefrontGroupFragment parent;
    
    public StorefrontPagerAdapter(FragmentManager fragmentManager,
                                  Lifecycle lifecycle,
                                  StorefrontGroupFragment fragment,
                                  ArrayList<String> filters) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        parent = fragment;
        this.filters = filters;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return parent.fragmentForGroup(filters.get(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        // Must be true exactly for the ids getItemId can return. For example, a group whose hash
        // is 12345 makes both methods yield 12345, so its fragment is kept when the list changes.
        return filters.stream().anyMatch(g -> g.hashCode() == itemId);
    }

    @Override
    public long getItemId(int position) {
        return filters.get(position).hashCode();
    }

    public CharSequence getPageTitle(int position) {
        return parent.titleForGroup(filters.get(position));
    }

    public String getFilterGroup(int position) {
        if (position >= 0 && position < filters.size()) {
            return filters.get(position);
        } else {
            return null;
        }
    }

    public int indexOfFilterGroup(String filter) {
        return filters.indexOf(filter);
    }

    public StorefrontFragment getFragment(int position) {
        var group = getFilterGroup(position);
        // An out-of-range position falls back to the position itself as the id, and the cast
        // yields null when no fragment carries that tag.
        String id = "f" + (group != null ? group.hashCode() : position);
        Fragment fragment = this.fragmentManager.findFragmentByTag(id);
        return (StorefrontFragment)fragment;
    }
}
