/*
 * Shows TabUtil tab data as native ActionBar tabs. The theme is set, getTabData fills the three
 * lists, and then one tab is added per title, each with a TabListener bound to the fragment at the
 * same index. The empty type string makes getTabData build android.app.Fragment defaults when
 * nothing was supplied.
 */
package eclipse.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import eclipse.TabUtil;
import eclipse.Util;

import java.util.ArrayList;

/**
 * ActionBar Tab 구현 클래스
 *
 */
public class ActionBarTabActivity extends Activity {
	public ArrayList Titles = new ArrayList();		// 제목 
	public ArrayList Fragments = new ArrayList();	// 프래그먼트
	public ArrayList Icons = new ArrayList();		// 아이콘 아미맵 이름(앞에 ic_는 붙여야 함)
	  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate so the window is created with this theme.
    	this.setTheme(TabUtil.THEME);
        try {
			super.onCreate(savedInstanceState);	
	        TabUtil.getTabData(this.Titles, this.Fragments, this.Icons, "");
	        // Window features must be requested before setContentView, or Android throws.
	        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
	        this.setContentView(Util.getResourceId(this, "layout", "activity_actionbar_tab"));
	
	        final ActionBar actionBar = this.getActionBar();
	        if(actionBar != null) {
		         actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		         for (int i=0; i<this.Titles.size(); i++) {	                 	
		             	String title = (String) this.Titles.get(i);
		             	Fragment fragment = (Fragment) this.Fragments.get(i);
		             	ActionBar.Tab tab = actionBar.newTab().setText(title);
		             	// Icons are read by the same index as titles, so when any are present, one
		             	// is expected for each tab.
		             	if(this.Icons.size() > 0)
		             		tab.setIcon(Util.getDrawable((String) this.Icons.get(i)));
		
		             	tab.setTabListener(new TabListener(fragment));
		                actionBar.addTab(tab);
		         }	         
	     }
        } catch(Exception ex) {}
    }

    @Override    
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
