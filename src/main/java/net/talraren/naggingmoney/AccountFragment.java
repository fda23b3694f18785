/*
 * Hosts three pages in a ViewPager, with a TabLayout over them: the account list, transfer history
 * and schedule settings. Titles, Fragments and the tab positions share the same indexes, and the
 * tab listener casts each Fragments entry by its position. Choosing a tab moves the pager and
 * refreshes that page. Showing this fragment again refreshes the account list and, when both
 * pin-lock settings are on, asks for the PIN.
 */
package net.talraren.naggingmoney;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eclipse.Util;

import java.util.ArrayList;

public class AccountFragment extends Fragment {

    /**
     * Its size sets the page count, and the tab listener and onHiddenChanged rely on its order
     * matching Fragments.
     */
    public ArrayList Titles    = new ArrayList();
    public ArrayList Fragments = new ArrayList();
    /**
     * When left empty, tabs show plain titles. When filled, it must have one entry per title.
     */
    public ArrayList Icons     = new ArrayList();

    ViewGroup layout; // Root Layout
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pages are made once; a rebuilt view (back stack, detach and attach) keeps them.
        if (Titles.isEmpty()) {
            Titles.add("帳戶列表");
            Titles.add("轉帳記錄");
            Titles.add("排程設定");

            Fragments.add( new AccountListFragment() );
            Fragments.add( new AccountHistoryFragment() );
            Fragments.add( new ScheduleListFragment() );
        }

        layout = (ViewGroup) inflater.inflate(R.layout.fragment_tablayout, container, false);
        tabLayout = (TabLayout) layout.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) layout.findViewById(R.id.viewpager);

        //當Tab切換時會觸發fragment有ｏｎpause/orReseume等事件
        FragmentManager mgr = getChildFragmentManager();
        // The pager uses the child fragment manager, so the page fragments belong to this
        // fragment.
        viewPager.setAdapter(new PagerAdapter(mgr));

        // Swiping the pager moves the tab indicator to match.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // The tab setup is posted, so it runs after onCreateView has returned and the layout is in
        // place.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);

                tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // The listener moves the pager itself, then refreshes only the page just
                        // selected.
                        viewPager.setCurrentItem(tab.getPosition());

                        int pos = tab.getPosition();
                        Util.log("onTabSelected:" + String.valueOf(pos));

                        if(pos==0) {
                           AccountListFragment frm = (AccountListFragment)Fragments.get(pos);
                           frm.refresh();
                        }
                        else if(pos==1) {
                            AccountHistoryFragment frm = (AccountHistoryFragment)Fragments.get(pos);
                            frm.refresh();
                        }
                        else if(pos==2) {
                            ScheduleListFragment frm = (ScheduleListFragment)Fragments.get(pos);
                            frm.refresh();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        int pos = tab.getPosition();
                        Util.log("onTabReselected:" + String.valueOf(pos));
                    }
                });
            }
        });

        return layout;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only the change to visible acts. Hiding this fragment does nothing.
        if(! hidden) {
          Util.log("AccountFragment.onHiddenChanged");
          AccountListFragment frm = (AccountListFragment)Fragments.get(0);
          frm.refresh();

            // The PIN prompt needs both the global pin-lock setting and the account-specific one.
            if( Util.getAppConfigBoolean("enable_pinlock") &&
                    Util.getAppConfigBoolean("pinlock_account")) {
                App.showUnlockPin();
            }
        }
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {
        //InnerClass
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Hands the pager the shared page instances from Fragments rather than building new
            // ones.
            return (Fragment)Fragments.get(position);
        }

        // After a restore (e.g. a rotation) the pager shows the restored pages, not the ones made
        // in onCreateView, so Fragments takes each page the pager shows.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            Fragments.set(position, page);
            return page;
        }

        @Override
        public int getCount() {
            return Titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence sequence;
            // With no icons, the title is plain text. Otherwise each title is combined with its
            // icon drawable through Util.getPageTitle.
            if(Icons.size()==0) {
                sequence = (String) Titles.get(position);
            }
            else {
                String title = (String)Titles.get(position);
                Drawable d = Util.getDrawable((String) Icons.get(position));
                sequence = Util.getPageTitle(title, d);
            }
            return sequence;
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
