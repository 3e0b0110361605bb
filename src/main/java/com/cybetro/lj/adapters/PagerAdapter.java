/*
 * Supplies a ViewPager with a fixed list of CategoryPage fragments and their titles. Pages are
 * torn down through destroyItem only after onDestroy has been called, and until then they stay
 * attached.
 */
package com.cybetro.lj.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.cybetro.lj.CategoryPage;

import java.util.ArrayList;

public class PagerAdapter extends FragmentPagerAdapter {
    private ArrayList<CategoryPage> pages = new ArrayList<>();
    private boolean isDestroied = false;

    public PagerAdapter(FragmentManager fm, ArrayList<CategoryPage> pages) {
        super(fm);
        this.pages = pages;
    }

    public void onDestroy() {
        isDestroied = true;
    }

    /**
     * The return type is CategoryPage, so CategoryPage has to be a Fragment for this override to compile.
     */
    @Override public CategoryPage getItem(int position) { return pages.get(position); }
    @Override public int getCount() { return pages.size(); }
    @Override public CharSequence getPageTitle(int position) {
        return getItem(position).getPageTitle();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Without the super call the fragment is not detached when the pager lets a page go, so
        // its view survives scrolling away.
        if (isDestroied)
            super.destroyItem(container, position, object);
    }
}
