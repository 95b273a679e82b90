/*
 * Shows two campaign list fragments in a ViewPager and keeps them in step with two action-bar
 * tabs. Selecting a tab moves the pager to the tab's position, and swiping a page selects the tab
 * with that index, so tab order must match the adapter's positions (0 is WaitCampaignListFragment,
 * 1 is MyCampaignListFragment). The adapter caches the fragment at each position, which lets the
 * refresh menu action find the visible list, start the loading animation and stop it when the
 * fragment's reload calls back.
 */
package com.norrodor.adverdriver.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.fragment.AbstractCampaignListFragment;
import com.norrodor.adverdriver.activity.fragment.MyCampaignListFragment;
import com.norrodor.adverdriver.activity.fragment.WaitCampaignListFragment;

/**
 * Campaign lists shown as action bar tabs backed by a {@link android.support.v4.view.ViewPager}.
 */
public class CampaignTabActivity extends AbstractActivity {

    PagerAdapter mPagerAdapter;

    ViewPager   mViewPager;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.campaign_tab);


        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.

        mViewPager = (ViewPager) findViewById(R.id.pager);

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle("Рекл. Кампании");

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Each TabListener looks up the pager in its constructor, so these tabs have to be created
        // after setContentView has inflated R.id.pager.
        ActionBar.Tab tab = actionBar.newTab().setText("Новые").setTabListener(new TabListener(this));
        actionBar.addTab(tab);
        tab = actionBar.newTab().setText("Мои Кампании").setTabListener(new TabListener(this));

        actionBar.addTab(tab);

        mPagerAdapter = new PagerAdapter( getSupportFragmentManager());


        mViewPager.setAdapter(mPagerAdapter);


        // Setting the tab from onPageSelected completes the two-way link begun by TabListener.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });

    }





    public static class TabListener implements ActionBar.TabListener {
        private final ViewPager mViewPager;

        public TabListener(Activity activity) {
            // The pager is fetched once here and kept, so the listener always drives the pager
            // present in the layout when the listener was built.
            mViewPager = (ViewPager) activity.findViewById(R.id.pager);
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)

        {
            // When the tab is selected, switch to the
            // corresponding page in the ViewPager.


            mViewPager.setCurrentItem(tab.getPosition());

        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }



    }




    @Override
    protected void refreshAction(MenuItem menuItem) {
        int currentItemPos = mViewPager.getCurrentItem();


        // The fragment can be null if its page has not been instantiated yet; then nothing is
        // reloaded and no animation is started.
        AbstractCampaignListFragment fragment = mPagerAdapter.getCurrentFragment(currentItemPos);

        if (fragment != null) {

            // start loading animation
            startMenuItemLoadingAnimation();

            fragment.reloadAction(new AbstractCampaignListFragment.IAbstractCampaignListFragment() {
                @Override
                public void finishAction(MenuItem menuItem) {
                    CampaignTabActivity.this.clearMenuItemLoadingAnimation();

                }
            }, menuItem);

        }
    }






    public class PagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The page count and the cache size both come from this constant, so getItem,
         * createFragment and getCurrentFragment only see positions 0 and 1.
         */
        static final int SIZE = 2;
        /**
         * Caches one fragment per position so getCurrentFragment can reach the fragment the
         * adapter handed out, whether getItem made it or it was restored after recreation.
         */
        AbstractCampaignListFragment[] campaignListFragments = new AbstractCampaignListFragment[SIZE];

        public PagerAdapter(FragmentManager fm)

        {

            super(fm);

        }


        @Override
        public Fragment getItem(int position)

        {

            // A fragment already cached, whether made here or restored through instantiateItem, is
            // reused instead of being created again.
            AbstractCampaignListFragment fragment = campaignListFragments[position];
            if (fragment == null) {
                fragment = createFragment(position);
                campaignListFragments[position] = fragment;
            }

            return fragment;

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A restored fragment comes back here without getItem, so it is cached here too.
            campaignListFragments[position] = (AbstractCampaignListFragment) super.instantiateItem(container, position);
            return campaignListFragments[position];
        }

        public AbstractCampaignListFragment createFragment(int position) {
            AbstractCampaignListFragment fragment = null;
            // Positions outside 0 and 1 leave the fragment null; getCount keeps the pager from
            // asking for them.
            switch (position) {
                case 0: {
                    fragment = new WaitCampaignListFragment();
                    break;
                }
                case 1: {
                    fragment = new MyCampaignListFragment();
                    break;
                }
            }
            return fragment;
        }

        public AbstractCampaignListFragment getCurrentFragment(int position) {
            // Positions 2 and up throw; a negative position fails on the array access instead. A
            // position that was never instantiated returns null.
            if (position >= SIZE) {
                throw new IllegalArgumentException("Position is invalid");
            }

            return campaignListFragments[position];
        }

        @Override
        public int getCount() {

            return SIZE;

        }


        @Override

        public CharSequence getPageTitle(int position)

        {

            // Titles are numbered from 1, so position 0 gives "OBJECT 1" and position 1 gives
            // "OBJECT 2".
            return "OBJECT " + (position + 1);

        }

    }

}
