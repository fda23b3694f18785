package eclipse;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * Static settings shared by every tab activity, plus a one-shot hand-off of tab data through
 * Titles, Fragments and Icons.
 */
public class TabUtil {	
	public static int MAX_TABS = 4;								// tab 개수
	public static boolean SHOW_ICON = false;					// 아이콘 표시 여부
	public static int THEME = android.R.style.Theme_Holo_Light;	// 테마
	public static int TEXT_SIZE = 14;							// 글자크기
	public static int TEXT_COLOR = Color.parseColor("#000000");	// 글자색상
	public static int TEXT_SPACE = 50;	
	public static int INDICATOR_COLOR = Color.parseColor("#FF3F9FE0");	// 인디케이터 색상
	public static boolean ICON_HORIZONTAL = true;	// 아이콘/글자 수평(horizontal)/수직(vertical) 배열
	public static boolean BOTTOM_TAB = false;		// 탭 하단위치
	
	// navigation drawer
	public static int DRAWER_ITEM_HEIGHT = 85;
	public static int DRAWER_ITEM_TEXT_SIZE = 18;
	
	public static boolean HIDE_ACTIONBAR = true;	// ActionBar 표시여부
	public static boolean ITEM_CHECKABLE = true;	// 메뉴 아이템 체크기능 적용여부(NavigationViewActivity)
	public static boolean HEADER_VIEW = true;
	
	public static ArrayList Titles = null;		// 제목 
	public static ArrayList Fragments = null;	// 프래그먼트
	public static ArrayList Icons = null;		// 아이콘 아미맵 이름(앞에 ic_는 붙여야 함)
	
	/**
	 * Stores a copy of the list, so later changes to al do not reach Titles.
	 */
	public static void setTitles(ArrayList al) {
		Titles = new ArrayList();
		Titles.addAll(al);
	}
	
	public static void setFragments(ArrayList al) {
		
		Fragments = new ArrayList();
		Fragments.addAll(al);		
	}
	
	public static void setIcons(ArrayList al) {
		Icons = new ArrayList();
		Icons.addAll(al);
	}
	
	/**
	 * 탭 제목/프래그먼트 가져오기
	 * @param titles	탭 제목
	 * @param fragments	프래그먼트
	 * @param icons		아이콘 맵 문자열
	 * @param type		프래그먼트 종류 (v4: support library version v4, 그외: native version)
	 */
	public static void getTabData(ArrayList titles, ArrayList fragments, ArrayList icons,
									String type) {
		Util.log("TabUtil.getTabData");
		// Fills the caller's lists only when titles is empty. Otherwise nothing changes.
		if(titles.size() <= 0) {		
			if(Titles == null) {
		        // With no staged data, builds MAX_TABS placeholder tabs titled "Tab 1", "Tab 2"
		        // and so on, each with an empty fragment. Type "v4" gives support fragments; any
		        // other type gives platform fragments.
		        for (int i = 0; i < TabUtil.MAX_TABS; i++) {
		    		titles.add("Tab " + String.valueOf(i+1));            	     
		     		if (type.equals("v4")) {
		     			if (i == 1)
		     				fragments.add(new android.support.v4.app.Fragment());
		     			else
		     				fragments.add(new android.support.v4.app.Fragment());
		     		} else {
		     			if (i == 1)
		     				fragments.add(new android.app.Fragment());
		     			else
		     				fragments.add(new android.app.Fragment());
		     		}
	     		
		     		// The icon list is either empty or holds one entry per title. Callers test its
		     		// size to choose.
		     		if(TabUtil.SHOW_ICON)
		     			icons.add("ic_drawer");
		        }
	      	} else {
		      	titles.addAll(Titles);         
		      	// setFragments must be called together with setTitles, because addAll on a null
		      	// list throws.
		      	fragments.addAll(Fragments);
		     	      	
		      	if(TabUtil.SHOW_ICON && icons != null && Icons != null)
		      		icons.addAll(Icons);
		      	
				// The staged data is used once. The next caller gets placeholder tabs unless the
				// setters run again.
				TabUtil.Titles = null;
				TabUtil.Fragments = null;
				TabUtil.Icons = null;		      	
	      	} 		    
		}
	} 	
}
