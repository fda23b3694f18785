package eclipse.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import eclipse.R;
import eclipse.TabUtil;
import eclipse.Util;

import java.util.ArrayList;

/**
 * NavigationView Activity 클래스
 *
 */
public class NavigationViewActivity extends AppCompatActivity {
	/**
	 * These settings are static, so they apply to every instance and must be set before onCreate
	 * runs. A value of -1 means no header.
	 */
	public static int HEADER_ID = R.layout.navview_header;	// -1: header 없음
	/**
	 * At -1, the menu is built from TabUtil tab data. Any other value inflates that menu resource,
	 * takes Titles from it and leaves Fragments to the subclass; an item without its fragment
	 * switches nothing.
	 */
	public static int MENU_ID = -1;							// menu 없는 경우(menu_id: 메뉴리소스 아이디)
	
	private DrawerLayout drawerLayout;
	public NavigationView navigationView;
	public Toolbar toolbar;
	private Menu menu;   
	  
	public ArrayList Titles = new ArrayList();		// 제목 
	public ArrayList Fragments = new ArrayList();	// 프래그먼트
	public ArrayList Icons = new ArrayList();		// 아이콘 아미맵 이름(앞에 ic_는 붙여야 함)
  
    /**
     * NavigationView 메뉴 설정
     * @param menu_id	메뉴 리소스 아이디
     */
    public void setMenu(int menu_id) {
    	// Does nothing until onCreate has stored the menu.
    	if(menu != null) {  
	        MenuInflater inflater = getMenuInflater();  
	        inflater.inflate(menu_id, menu);
    	}
    }
    
    /**
     * NavigationView 헤더 설정
     * @param header_id	헤더 리소스 아이디
     */
    public void setHeaderView(int header_id) {
    	// Does nothing before onCreate has found the view, or when header_id is -1.
    	if(navigationView != null && header_id != -1)
    		navigationView.inflateHeaderView(header_id);
    }
    
    /**
     * 툴바 설정(미구현. 리소스에서 직접 설정해야 함)
     * @param toolbar_id	툴바 리소스 아이디
     */
    public void setToolbar(int toolbar_id) {
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {      
    	super.onCreate(savedInstanceState);      
        setContentView(R.layout.activity_navview);
        
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);        
        
        navigationView = (NavigationView)findViewById(R.id.navigation_view);
        if(this.HEADER_ID != -1)
        	setHeaderView(HEADER_ID);

        menu = navigationView.getMenu();
        // Removes any items the layout's own menu declares, so only the items added here appear.
        menu.clear();
        
        if(this.MENU_ID != -1) {
        	 setMenu(this.MENU_ID);
        	 this.Titles.addAll(Util.getMenuTitleArray(menu));
        	 Util.log(this.Titles);
        } else {
        	TabUtil.getTabData(this.Titles, this.Fragments, this.Icons, "v4");
        	for(int i=0; i<this.Titles.size(); i++) {
        		String title = (String)this.Titles.get(i);
        		// Items carry only a title. The listener finds the fragment by title, so duplicate
        		// titles all resolve to the first matching fragment.
        		MenuItem item = menu.add(title);
        		if(TabUtil.ITEM_CHECKABLE)
		        	item.setCheckable(true);
		        
		        // Icons is empty or holds one name per title.
		        if(this.Icons.size() != 0) {
		        	Drawable drawable = Util.getDrawable((String)this.Icons.get(i));
		        	item.setIcon(drawable);
		        }
        	}               
        }        
        
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				// Leaves exactly one item checked.
				if(TabUtil.ITEM_CHECKABLE) {
					Util.uncheckMenu(menu);	// 다른 메뉴는 uncheck
					item.setChecked(true);	
				}
				
				// drawerLayout is assigned later in onCreate, but a selection can only happen
				// after onCreate has finished.
				drawerLayout.closeDrawers();
				// The title is trimmed before lookup. A stored title with leading or trailing
				// spaces therefore never matches, and nothing switches.
				String title = item.getTitle().toString().trim();				
				int pos = NavigationViewActivity.this.Titles.indexOf(title);
				if(pos != -1 && pos < NavigationViewActivity.this.Fragments.size()) {
					Fragment fragment = (Fragment)NavigationViewActivity.this.Fragments.get(pos);
					Util.switchSupportFragment(NavigationViewActivity.this, R.id.frame, fragment);
				}
				
				item.getItemId();
				return true;
			}
		});
        
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer);
        // The toggle links the toolbar button to the drawer and hides the keyboard on both opening
        // and closing.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 						
				R.string.openDrawer, R.string.closeDrawer) {
			@Override
			public void onDrawerClosed(View drawerView) {
				// 키보드 숨기기
				Util.hideKeyboard();
				
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// 키보드 숨기기
				Util.hideKeyboard();
				
				super.onDrawerOpened(drawerView);
			}		
        };
		
        // 오픈/클로즈시 아이콘 모양(화살표<->삼선) 변경
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Sets the toggle icon to match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
    }
     
    @Override    
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
