/*
 * Builds a FragmentTabHost with one tab per TabUtil title, using the bottom or top layout
 * according to BOTTOM_TAB. Each tab's tag is its title and its content is the class of the
 * fragment at the same index, so the host makes its own instances rather than using the stored
 * objects. A tab change maps the tag back to a list index and passes the stored fragment to
 * onAttachFragment.
 */
package eclipse.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import eclipse.R;
import eclipse.TabUtil;
import eclipse.Util;
import eclipse.v4.WebViewFragment;

import java.util.ArrayList;

/**
 * TabHost Activity 클래스
 *
 */
public class TabHostActivity extends FragmentActivity {
	public ArrayList Titles = new ArrayList();		// 제목 
	public ArrayList Fragments = new ArrayList();	// 프래그먼트
	public ArrayList Icons = new ArrayList();		// 아이콘 아미맵 이름(앞에 ic_는 붙여야 함)
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       if(TabUtil.BOTTOM_TAB)
        	setContentView(R.layout.activity_tabhost_bottom);
       else
    	   setContentView(R.layout.activity_tabhost);
 
        FragmentTabHost tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must come before any addTab; tab content goes into realtabcontent.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        TabWidget tabs = (TabWidget)findViewById(android.R.id.tabs);
        
        TabUtil.getTabData(this.Titles, this.Fragments, this.Icons, "v4");        
   
        for (int i=0; i<this.Titles.size(); i++) {
        	String title = (String)this.Titles.get(i);
        	Object fragment = this.Fragments.get(i);        	
        	if(this.Icons.size() > 0) {
        		// With icons, each tab gets a custom indicator view; otherwise the title text is
        		// the indicator.
        		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(getTabIndicator(title, (String)this.Icons.get(i))),   		         
        		fragment.getClass(),
		            null);
        	} else {
        		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title),   		         
        		fragment.getClass(),
		            null);	        	
        	}
        }
        
        TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// The tag is the title, so indexOf finds its position; duplicate titles all map to
				// the first match.
				int position = TabHostActivity.this.Titles.indexOf(tabId);
				Fragment fragment = (Fragment)TabHostActivity.this.Fragments.get(position);
				TabHostActivity.this.onAttachFragment(fragment);
			}
		};
			
		tabHost.setOnTabChangedListener(listener);        
    }
    
    private View getTabIndicator(String title, String icon) {
    	View view;
    	// ICON_HORIZONTAL picks the horizontal indicator layout; false picks the vertical one.
    	if(TabUtil.ICON_HORIZONTAL)
    		view = LayoutInflater.from(this).inflate(R.layout.tab_indicator_h, null);
    	else
    		view = LayoutInflater.from(this).inflate(R.layout.tab_indicator_v, null);
    		
    	ImageView iv = (ImageView)view.findViewById(R.id.icon);
    	Drawable drawable = Util.getDrawable(icon);
    	iv.setImageDrawable(drawable);
    	TextView tv = (TextView)view.findViewById(R.id.title);
    	tv.setText(title);
    	return view;
    }
        
    @Override
    public void onAttachFragment(Fragment fragment) {   	
    	super.onAttachFragment(fragment);
    	
    	if(fragment.getClass() == WebViewFragment.class) {
    	}
    }
}
