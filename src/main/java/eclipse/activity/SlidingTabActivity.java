/*
 * Shows TabUtil tabs as ViewPager pages inside a retained SlidingTabFragment. onCreate fills
 * Titles, Fragments and Icons before adding the fragment, so the PagerAdapter the fragment builds
 * in onViewCreated reads complete lists. The adapter resolves every position against those lists.
 * A page selection passes the fragment at that index to the activity's onAttachFragment.
 */
package eclipse.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eclipse.R;
import eclipse.TabUtil;
import eclipse.Util;

import java.util.ArrayList;

/**
 * Sliding Tab Activity 클래스
 *
 */
public class SlidingTabActivity extends AppCompatActivity {
	public ArrayList Titles = new ArrayList();		// 제목 
	public ArrayList Fragments = new ArrayList();	// 프래그먼트
	public ArrayList Icons = new ArrayList();		// 아이콘 아미맵 이름(앞에 ic_는 붙여야 함)
    	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // "v4" asks for support library fragments, the kind FragmentPagerAdapter serves; this must
        // precede initTabFragment because the adapter reads these lists.
        TabUtil.getTabData(this.Titles, this.Fragments, this.Icons, "v4");
 
        setContentView(R.layout.activity_sliding_tab);
        
        initToolbar();
        initTabFragment(savedInstanceState);
    }
     
	private void initToolbar() {
		ActionBar actionBar = getSupportActionBar();
		
		// TabUtil sets HIDE_ACTIONBAR to true, so by default the bar is hidden.
		if(TabUtil.HIDE_ACTIONBAR)
			actionBar.hide();
	}
	
	private void initTabFragment(Bundle savedInstanceState) {
		// After recreation the FragmentManager restores the fragment it already holds, so adding
		// here again would stack a second copy.
		if(savedInstanceState == null){
            SlidingTabFragment fragment = new SlidingTabFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, fragment).commit();
            // commit only schedules the transaction, so setting retain here still applies before
            // the fragment attaches.
            fragment.setRetainInstance(true);
        }
	}
    
	public class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows Titles, so Fragments must hold at least as many entries.
            return SlidingTabActivity.this.Titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment)SlidingTabActivity.this.Fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	CharSequence sequence = null;
        	// With no icons the title is used as is; otherwise the icon at the same index is
        	// combined with the title through Util.getPageTitle.
        	if(SlidingTabActivity.this.Icons.size() == 0) {
        		sequence = (String)SlidingTabActivity.this.Titles.get(position);        					        		
        	} else {
	        	String title = (String)SlidingTabActivity.this.Titles.get(position);
	        	Drawable drawable = Util.getDrawable((String)SlidingTabActivity.this.Icons.get(position));
	        	sequence = Util.getPageTitle(title, drawable);
        	}
        	
        	return sequence;            
        }
    }
	
	// <Fragment> android support v4 사용
	@SuppressLint("ValidFragment")
	public static class SlidingTabFragment extends Fragment {
        private SlidingTabLayout tabs;
        private ViewPager pager;
        private FragmentPagerAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment            
            return inflater.inflate(R.layout.fragment_tab, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {            
            final SlidingTabActivity activity = (SlidingTabActivity) getActivity();
            // PagerAdapter is an inner class, so it needs the activity instance;
            // getFragmentManager here is the manager that holds this fragment, not a child
            // manager.
            adapter = activity.new PagerAdapter(getFragmentManager());
            pager = (ViewPager)view.findViewById(R.id.pager);
            pager.setAdapter(adapter);
            
            // for tab fragment visible lifecycle event             
            ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// The pager position indexes straight into Fragments, so page order and list
					// order must match.
					Fragment fragment = (Fragment)activity.Fragments.get(position);
					activity.onAttachFragment(fragment);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			};
			
			pager.setOnPageChangeListener(listener); 

            tabs = (SlidingTabLayout)view.findViewById(R.id.tabs);
            // Bound after the pager has both its adapter and its listener.
            tabs.setViewPager(pager);
        }
    }
}
