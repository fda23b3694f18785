package eclipse.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import eclipse.R;
import eclipse.TabUtil;
import eclipse.Util;

import java.util.ArrayList;

/**
 * Shows pages built from three parallel lists filled by TabUtil.getTabData. Titles sets the page
 * count, so Fragments, and Icons when it is not empty, need at least as many entries.
 */
public class TabLayoutActivity extends FragmentActivity {
    // Datas
    public ArrayList Titles = new ArrayList();
    public ArrayList Fragments = new ArrayList();
    public ArrayList Icons = new ArrayList();

    // Adapters
    private SimpleFragmentPagerAdapter pagerAdapter;

    // Views
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lists are filled before the adapter exists, because getCount reads Titles.size() as
        // soon as the ViewPager gets the adapter.
        TabUtil.getTabData(Titles, Fragments, Icons, "v4");
        setContentView(R.layout.activity_tablayout);
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        // Give the TabLayout the ViewPager
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // This must follow setAdapter, because the tabs are built from the adapter's pages and
        // titles.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
        private Context context;

        public SimpleFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        // Return the Fragment associated with a specified position.
        @Override
        public Fragment getItem(int position) {
            return (Fragment) Fragments.get(position);
        }

        // Return the number of views available.
        @Override
        public int getCount() {
            return Titles.size();
        }

        // This method may be called by the ViewPager to obtain a title string
        // to describe the specified page.
        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence ret;
            // An empty Icons list gives plain text titles. Otherwise Icons is read at the same
            // position as Titles.
            if (Icons.size() == 0)
                ret = (String) Titles.get(position);
            else {
                String title = (String) Titles.get(position);
                String icon = (String) Icons.get(position);
                Drawable img = Util.getDrawable(icon);
                ret = Util.getPageTitle(title, img);
            }
            return (ret);
        }
    }
}
