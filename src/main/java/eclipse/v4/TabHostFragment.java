/*
 * Builds a FragmentTabHost whose tabs come from the Titles, Fragments and Icons lists filled by
 * TabUtil.getTabData, read as parallel lists by index. Each tab uses its title as both tag and
 * label, and gets a custom icon indicator when Icons is non-empty. Tab content is managed by the
 * child fragment manager, so the tabs' fragments are nested inside this one.
 */
package eclipse.v4;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import eclipse.R;
import eclipse.TabUtil;
import eclipse.Util;

import java.util.ArrayList;

public class TabHostFragment extends Fragment {
    private FragmentTabHost tabHost;
    public ArrayList Titles = new ArrayList();
    public ArrayList Fragments = new ArrayList();
    public ArrayList Icons = new ArrayList();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tabhost, container, false);
        tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // Must run before any addTab; realtabcontent is the container the host puts the selected
        // tab's fragment into.
        tabHost.setup(getActivity(), this.getChildFragmentManager(), R.id.realtabcontent);
        TabUtil.getTabData(Titles, Fragments, Icons, "v4");
        for (int i = 0; i < Titles.size(); ++i) {
            String title = (String) Titles.get(i);
            Object fragment = Fragments.get(i);
            // Icons is used for every tab or for none; when it has entries it needs one per title,
            // since it is read at index i.
            if (Icons.size() > 0) {
                // Only the fragment's class is passed, so the host creates its own instance of
                // that class with null arguments.
                tabHost.addTab(tabHost.newTabSpec(title).setIndicator(this.getTabIndicator(title, (String) Icons.get(i))), fragment.getClass(), null);
            } else {
                tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title), fragment.getClass(), null);
            }
        }
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tags equal titles, so indexOf finds the tab's position; with duplicate titles it
                // returns the first. The instance from the list is passed on, not the one the host
                // shows.
                int i = Titles.indexOf(tabId);
                Fragment fragment = (Fragment) Fragments.get(i);
                onAttachFragment(fragment);
            }
        });
        return rootView;
    }

    private View getTabIndicator(String title, String icon) {
        View view;
        // Selects the side-by-side or stacked indicator layout; both must contain views with the
        // ids icon and title.
        if (TabUtil.ICON_HORIZONTAL) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_h, null);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_v, null);
        }
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        Drawable drawable = Util.getDrawable(icon);
        iv.setImageDrawable(drawable);
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(title);
        return view;
    }

    public void onAttachFragment(Fragment fragment) {
        if (fragment.getClass() == WebViewFragment.class) {
        }
    }
}
