/*
 * Supplies one intro page fragment per URL, in list order, each built from its URL and the same
 * load-finished runnable.
 */
package com.sap.twogoandroid.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class IntroFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List<String> mPageURLs;
    private final Runnable mOnLoadFinishedRunnable;

    public IntroFragmentPagerAdapter(final FragmentManager fragmentManager,
                                     final List<String> pageURLs,
                                     final Runnable onLoadFinishedRunnable) {

        super(fragmentManager);

        mPageURLs = pageURLs;
        mOnLoadFinishedRunnable = onLoadFinishedRunnable;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for positions that have no fragment yet, so the URL
        // list is read again only for pages not yet created.
        return IntroPageFragment.newInstance(mPageURLs.get(position), mOnLoadFinishedRunnable);
    }

    @Override
    public int getCount() {
        return mPageURLs.size();
    }
}
