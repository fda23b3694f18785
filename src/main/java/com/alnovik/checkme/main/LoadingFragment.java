/*
 * Shows a loading screen whose letters and three dots appear one by one on a repeating timer.
 * onCreateView moves the logo and the loading row by the action bar height, then schedules a
 * TimerTask every 200 ms. Each tick steps a frame counter and posts one visibility change to the
 * UI thread through the activity. The Timer is kept in a field so that onDestroy can cancel it
 * through cancelAnimation. When the stored "src" preference equals "7114", the logo is hidden.
 */
package com.alnovik.checkme.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnovik.checkme.R;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingFragment extends Fragment {
 
	/**
	 * Set in onCreateView and set back to null by cancelAnimation; null means no animation is
	 * running, so cancelling twice does nothing.
	 */
	private Timer animationTimer = null;
	
	private void cancelAnimation() {
		if (animationTimer != null) {
			// Timer.cancel discards all scheduled runs, but a run that is already executing still
			// finishes.
			animationTimer.cancel();
			animationTimer = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_checkme_loading, container, false);

    	// The logo gets bottom padding equal to the action bar height, and the loading row's top
    	// margin shrinks by the same amount.
    	int actionBarHeight = AppUtil.getActionBarHeight(getActivity());
		ImageView imgCmLogo = (ImageView)view.findViewById(R.id.imgCmLogo);
		imgCmLogo.setPadding(0, 0, 0, actionBarHeight);
        LinearLayout llayLoading = (LinearLayout)view.findViewById(R.id.llayLoading);
        // The cast assumes the loading row sits in a RelativeLayout; with any other parent,
        // getLayoutParams is a different type and this throws ClassCastException.
        RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams)llayLoading.getLayoutParams();
        // The margin is only reduced if it stays non-negative. A 300 px margin with a 56 px bar
        // becomes 244, but a 40 px margin would become -16, so it is left at 40.
        int newTopMargin = prms.topMargin - actionBarHeight;
        if (newTopMargin >= 0) {
			prms.topMargin = newTopMargin;
	  		llayLoading.setLayoutParams(prms);
        }
		
		final ImageView imgO = (ImageView)view.findViewById(R.id.imgO);
		final ImageView imgA = (ImageView)view.findViewById(R.id.imgA);
		final ImageView imgD = (ImageView)view.findViewById(R.id.imgD);
		final ImageView imgI = (ImageView)view.findViewById(R.id.imgI);
		final ImageView imgN = (ImageView)view.findViewById(R.id.imgN);
		final ImageView imgG = (ImageView)view.findViewById(R.id.imgG);
		final ImageView imgDot01 = (ImageView)view.findViewById(R.id.imgDot01);
		final ImageView imgDot02 = (ImageView)view.findViewById(R.id.imgDot02);
		final ImageView imgDot03 = (ImageView)view.findViewById(R.id.imgDot03);
		
		// Captured here so the timer thread can post work back with runOnUiThread, because views
		// may only be changed on the UI thread.
		final CheckmeMainActivity activity = (CheckmeMainActivity)getActivity();
		TimerTask timerTask = new TimerTask(){
			// Frame counter owned by the timer thread. It cycles through 0 to 12, so a full pass
			// takes 13 ticks of 200 ms, which is 2.6 s.
			int frame = 0;
		 
			public void run() {
				// Frame 0 hides every letter and dot, so each cycle starts again from an empty
				// row.
				if(frame == 0) {
					activity.runOnUiThread(new Thread() {
                        public void run() {
                            imgO.setVisibility(View.INVISIBLE);
                            imgA.setVisibility(View.INVISIBLE);
                            imgD.setVisibility(View.INVISIBLE);
                            imgI.setVisibility(View.INVISIBLE);
                            imgN.setVisibility(View.INVISIBLE);
                            imgG.setVisibility(View.INVISIBLE);
                            imgDot01.setVisibility(View.INVISIBLE);
                            imgDot02.setVisibility(View.INVISIBLE);
                            imgDot03.setVisibility(View.INVISIBLE);
                        }
                    });
				}
				else if(frame == 1) {
					// Frames 1 to 6 reveal one letter each, in the order imgO, imgA, imgD, imgI,
					// imgN, imgG.
					activity.runOnUiThread(new Thread() {
                        public void run() {
                            imgO.setVisibility(View.VISIBLE);
                        }
                    });
				}
				else if(frame == 2) {
					activity.runOnUiThread(new Thread() {
                        public void run() {
                            imgA.setVisibility(View.VISIBLE);
                        }
                    });
				}
				else if(frame == 3) {
					activity.runOnUiThread(new Thread() {
                        public void run() {
                            imgD.setVisibility(View.VISIBLE);
                        }
                    });
				}
				else if(frame == 4) {
					activity.runOnUiThread(new Thread() {
                        public void run() {
                            imgI.setVisibility(View.VISIBLE);
                        }
                    });
				}
				else if(frame == 5) {
					activity.runOnUiThread(new Thread() {
                        public void run() {
                            imgN.setVisibility(View.VISIBLE);
                        }
                    });
				}
				else if(frame == 6) {
					activity.runOnUiThread(new Thread() {
                        public void run() {
                            imgG.setVisibility(View.VISIBLE);
                        }
                    });
				}
				else if(frame == 7) {
					// Frames 7 to 9 reveal the three dots in turn.
					activity.runOnUiThread(new Thread() {
                        public void run() {
                        	imgDot01.setVisibility(View.VISIBLE);
                        }
                    });
				}
				else if(frame == 8) {
					activity.runOnUiThread(new Thread() {
                        public void run() {
                        	imgDot02.setVisibility(View.VISIBLE);
                        }
                    });
				}
				else if(frame == 9) {
					activity.runOnUiThread(new Thread() {
                        public void run() {
                        	imgDot03.setVisibility(View.VISIBLE);
                        }
                    });
				}
				else if(frame == 10) {
					// Frames 10 to 12 hide the last two dots and then bring them back one at a
					// time, so the dots blink once before frame 0 clears the row.
					activity.runOnUiThread(new Thread() {
                        public void run() {
                        	imgDot02.setVisibility(View.INVISIBLE);
                        	imgDot03.setVisibility(View.INVISIBLE);
                        }
                    });
				}
				else if(frame == 11) {
					activity.runOnUiThread(new Thread() {
                        public void run() {
                        	imgDot02.setVisibility(View.VISIBLE);
                        }
                    });
				}
				else if(frame == 12) {
					activity.runOnUiThread(new Thread() {
                        public void run() {
                        	imgDot03.setVisibility(View.VISIBLE);
                        }
                    });
				}
				
				// Wraps 12 back to 0, so the tick after frame 12 hides everything again.
				frame = (frame + 1) % 13;
			}
		};
		
		animationTimer = new Timer();
		// The first tick runs immediately because the delay is 0; later ticks follow every 200 ms
		// on the Timer's own thread.
		animationTimer.schedule(timerTask, 0, 200);
        // Calling equals on the literal means a missing (null) preference does not throw; the logo
        // is outside the animation, so hiding it does not affect the frames.
        if ("7114".equals(PrefsHelper.getPreference(getContext(), "src")))
            imgCmLogo.setVisibility(View.INVISIBLE);
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Stops the timer before the fragment is torn down, so ticks stop posting to its views.
		cancelAnimation();
		super.onDestroy();
	}
}
