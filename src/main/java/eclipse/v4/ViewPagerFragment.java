/*
 * Shows the fragments from TabUtil.getTabData as swipeable pages in a ViewPager. Page titles come
 * from Titles, combined with an icon by Util.getPageTitle when Icons has entries.
 */
package eclipse.v4;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eclipse.R;
import eclipse.TabUtil;
import eclipse.Util;

import java.util.ArrayList;

public class ViewPagerFragment extends Fragment {
    public ArrayList Titles = new ArrayList();
    public ArrayList Fragments = new ArrayList();
    public ArrayList Icons = new ArrayList();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TabUtil.getTabData(Titles, Fragments, Icons, "v4");
        View rootView = inflater.inflate(R.layout.fragment_viewpager, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // The child fragment manager owns the pages, so they are nested inside this fragment.
        viewPager.setAdapter(new MyAdapter(this.getChildFragmentManager()));
        return rootView;
    }

    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return Titles.size();
        }

        @Override
        public Fragment getItem(int index) {
            // Returns the stored instance itself. FragmentPagerAdapter asks only for positions
            // that have no fragment in the manager yet, so a restored page is reused and this
            // entry is not read again.
            return (Fragment) Fragments.get(index);
        }

        public CharSequence getPageTitle(int index) {
            CharSequence ret;
            // Titles and Icons are read at the same index, so Icons must be either empty or as
            // long as Titles.
            if (Icons.size() == 0) {
                ret = (String) Titles.get(index);
            } else {
                String title = (String) Titles.get(index);
                Drawable drawable = Util.getDrawable((String) Icons.get(index));
                ret = Util.getPageTitle(title, drawable);
            }
            return ret;
        }
    }
}
