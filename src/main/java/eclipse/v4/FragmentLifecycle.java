package eclipse.v4;

/**
 * Told by SimplePageChangeListener when its page is left (paused) or selected (resumed).
 */
public interface FragmentLifecycle {
	void onPauseFragment();

	void onResumeFragment();
}
