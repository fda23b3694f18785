package signin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Surefire's listener (pom.xml): installs the Graph stand-in before any test, so no run reaches Facebook. */
public class KeepFacebookLocal extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        FacebookGraph.install();
    }
}
