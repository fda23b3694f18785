/*
 * Shows a centered dialog with three swipeable tabs: two SummaryFragment pages with MODE 1 and 2,
 * and an AccountListFragment page without its toolbar. onCreateView fills the parallel Titles and
 * Fragments lists, inflates the layout and gives the ViewPager a PagerAdapter that reads those
 * lists by position. Tab selection is wired after a layout pass and stored in App.InfoDialogTab. A
 * delayed call reads that value back, so the dialog reopens on the last chosen tab. onResume sizes
 * the window to 350 by 400 dp.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;

public class InfoDialogFragment extends BaseDialogFragment {
    ViewGroup layout;

    TabLayout tabLayout;
    ViewPager viewPager;

    /**
     * Titles, Fragments and Icons are indexed together by page position. Titles sets the page
     * count, so Fragments must hold at least as many entries. Icons is left empty here, so the
     * tabs show plain text titles.
     */
    public ArrayList<String> Titles     = new ArrayList<>();
    public ArrayList<Fragment>  Fragments  = new ArrayList<>();
    public ArrayList<String> Icons      = new ArrayList<>();

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        Titles.add("收支結算");
        Titles.add("預算餘額");
        Titles.add("帳戶餘額");

        SummaryFragment summary1 =  new SummaryFragment();
        summary1.MODE = 1;
        Fragments.add(summary1);

        SummaryFragment summary2 =  new SummaryFragment();
        summary2.MODE = 2;
        Fragments.add(summary2);

        AccountListFragment frgAcc = new AccountListFragment();
        frgAcc.SHOW_TOOLBAR = false;
        Fragments.add(frgAcc);


        // Inflated without a parent because the dialog window hosts the returned view.
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_info, null);

        tabLayout = (TabLayout) layout.findViewById(R.id.tabLayout);
        viewPager = (ViewPager)layout.findViewById(R.id.viewpager);

        // The child fragment manager makes the page fragments belong to this dialog rather than to
        // the host activity.
        FragmentManager mgr = getChildFragmentManager();
        viewPager.setAdapter(new PagerAdapter(mgr));
        // Swiping pages moves the tab indicator; the tab-to-page direction is wired in the posted
        // runnable below.
        viewPager.addOnPageChangeListener( new TabLayout.TabLayoutOnPageChangeListener( tabLayout ) );

        // Posted so the tabs are built after the view is attached. setupWithViewPager creates one
        // tab per adapter page, using getPageTitle for each label.
        tabLayout.post( new Runnable() {
            public void run() {
                tabLayout.setupWithViewPager( viewPager );

                tabLayout.setOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Moves the pager to the chosen tab and records its index in
                        // App.InfoDialogTab, so the next opening can restore it.
                        viewPager.setCurrentItem(tab.getPosition());
                        int pos = tab.getPosition();
                        Util.log("onTabSelected:" + pos);
                        App.InfoDialogTab = pos;
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        int pos = tab.getPosition();
                        Util.log("onTabReselected:" + pos);
                    }
                });
            }
        });

        // requestFeature has to run before the dialog's content view is set, which is why it is
        // done here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); //Remove Title Bar

        //Close the dialog on an outside touch
        getDialog().setCanceledOnTouchOutside(true);

        // Delayed by 100 ms so the saved tab is applied after the adapter and tabs exist. For
        // example, if tab 2 (accounts) was last chosen, the dialog reopens on it.
        viewPager.postDelayed(new Runnable(){
            public void run(){
                viewPager.setCurrentItem(App.InfoDialogTab);
            }
        }, 100);

        return layout;
    }

    @Override
    public void onHiddenChanged (boolean hidden) {
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and ask getItem again. getItem always
     * returns the same preset instance from Fragments for a position.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) Fragments.get(position);
        }

        @Override
        public int getCount() {
            return Titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With no icons, only the title text is used. Otherwise Util.getPageTitle combines the
            // title with the drawable looked up from the icon name at the same position.
            if ( Icons.size() == 0 )
                return Titles.get(position);

            String title = Titles.get(position);
            Drawable dIcon = Util.getDrawable(Icons.get(position));

            return Util.getPageTitle(title, dIcon);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. The size is given in dp and converted to pixels, so the dialog
        // scales with screen density.
        Window window = getDialog().getWindow();
        window.setLayout(Util.dp2px(350), Util.dp2px(400));
        window.setGravity(Gravity.CENTER);
    }
}
