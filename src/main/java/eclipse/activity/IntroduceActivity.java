package eclipse.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import eclipse.R;
import eclipse.Util;
import eclipse.v4.ImageViewPagerFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Introduce Activity 클래스
 *
 */
public class IntroduceActivity extends AppCompatActivity {
	/**
	 * Set IMAGES before this activity starts. The timer below reads IMAGES.size() on every tick.
	 */
	public static ArrayList IMAGES;		// 인트로 이미지 에셋 리소스 파일명 저장
	public static String MESSAGE_SKIP;	// 건너뛰기 확인 메시지
	Button btnSkip;
	ViewPager pager;
	Timer timer;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);
        btnSkip = (Button)findViewById(R.id.btnSkip);

        // Create a new Fragment to be placed in the activity layout
        final ImageViewPagerFragment fragment = new ImageViewPagerFragment();
        // The fragment shares this same list reference.
        fragment.IMAGES = IMAGES;

        // Add the fragment to the 'container' layout
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, fragment).commit();
        
        // Falls back to the string resource when the message is null or empty, so the skip button
        // normally asks for confirmation.
        if(MESSAGE_SKIP == null || MESSAGE_SKIP.isEmpty())
        	MESSAGE_SKIP = getString(R.string.introduce_skip_message);
        btnSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(IntroduceActivity.MESSAGE_SKIP != null) {
					// The activity finishes only when the user confirms. No listener is given for
					// the negative button.
					Util.showConfirm("", IntroduceActivity.MESSAGE_SKIP,
						new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								IntroduceActivity.this.finish();				
							}
					}, null);	
				} else
					IntroduceActivity.this.finish();
			}
		});
        
        // Polls every 500 ms, starting immediately, on the Timer's own thread, until the last page
        // or onDestroy. PAGER can still be null until the fragment has built its view, so that tick
        // returns early.
        timer = new Timer();
	     	timer.schedule(new TimerTask() {

				@Override
				public void run() {
					if(fragment.PAGER == null)
						return;
					
					pager = fragment.PAGER;
					if(pager.getCurrentItem() == IMAGES.size() -1) {
						// The button text is changed on the UI thread because the timer thread
						// must not touch views.
						IntroduceActivity.this.runOnUiThread(new Runnable() {									
							@Override
							public void run() {								
								btnSkip.setText(getString(R.string.introduce_done));
								// The Runnable has no cancel method, so this cancels the enclosing
								// TimerTask and stops further polling.
								cancel();
							}
						});							
					}					
				}
	     	}, new Date(), 500);
    }
    
    @Override
	protected void onStart() {	
		super.onStart();
		// Registers this activity with Util on every start, not just on first creation.
		Util.setActivity(this);		
	}

    @Override  
    protected void onResume() {        
        super.onResume();
        Util.setFullScreen(this);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

}
