/*
 * Shows a swipeable set of fragment pages with a PagerTabStrip of titles above them. onCreate
 * hands the three public lists to TabUtil.getTabData and styles the strip from TabUtil constants.
 * It then attaches the inner PagerAdapter, which reads pages, page count and titles from those
 * same lists by position. When a page is selected, its fragment is passed to the activity's
 * onAttachFragment.
 */
package eclipse.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

import eclipse.R;
import eclipse.TabUtil;
import eclipse.Util;

import java.util.ArrayList;

public class ViewPagerTabActivity extends FragmentActivity {

    /**
     * Titles, Fragments and Icons are read in parallel: index n in each describes page n.
     */
    public ArrayList Titles = new ArrayList();
    public ArrayList Fragments = new ArrayList();
    public ArrayList Icons = new ArrayList();

    FragmentPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before the adapter is created, so the adapter never reads the lists before
        // getTabData has had them.
        TabUtil.getTabData(Titles, Fragments, Icons, "v4");
        setContentView(R.layout.activity_viewpager_tab);
        ViewPager vpPager = (ViewPager) findViewById(R.id.vpPager);
        PagerTabStrip strip = (PagerTabStrip) findViewById(R.id.strip);
        // The size is in scaled pixels, so it follows the user's font-size setting.
        strip.setTextSize(TypedValue.COMPLEX_UNIT_SP, TabUtil.TEXT_SIZE);
        strip.setTextColor(TabUtil.TEXT_COLOR);
        strip.setTextSpacing(TabUtil.TEXT_SPACE);
        strip.setDrawFullUnderline(true);
        strip.setTabIndicatorColor(TabUtil.INDICATOR_COLOR);

        adapter = new PagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapter);
        vpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position is the new page index, and Fragments must hold an entry there.
                onAttachFragment((Fragment) Fragments.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // The page count comes from Titles, so Fragments needs at least as many entries. For
            // example, three titles make pages 0 to 2, and each is looked up in Fragments.
            return Titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) Fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence ret;

            // An empty Icons list means text-only titles. Otherwise Icons must be at least as long
            // as Titles, since the icon is read at the same position and passed with the title to
            // Util.getPageTitle.
            if (Icons.size() == 0) {
                String title = (String) Titles.get(position);
                ret = title;
            } else {
                String title = (String) Titles.get(position);
                String icon = (String) Icons.get(position);
                Drawable img = Util.getDrawable(icon);
                ret = Util.getPageTitle(title, img);
            }
            return (ret);
        }
    }
}
