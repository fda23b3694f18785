package eclipse.v4;

import android.os.Bundle;

import com.github.machinarius.preferencefragment.PreferenceFragment;

/**
 * Preference screen page: shows the android.preference XML PREFERENCES_XML and stores the values
 * in the app's default SharedPreferences.
 */
public class SettingFragment extends PreferenceFragment {
	public int PREFERENCES_XML = -1;	// xml 리소스 아이디

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PREFERENCES_XML != -1)
			addPreferencesFromResource(PREFERENCES_XML);
	}
}
