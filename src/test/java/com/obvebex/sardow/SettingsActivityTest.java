/*
 * Builds SettingsActivity under Robolectric and checks four things in order: the six checkbox
 * preferences exist, a click stores its value in the "preference" file, READ_PHONE_STATE is the
 * second permission requested, and ToggleService was started.
 */
package com.obvebex.sardow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void showsTheSixChoicesSavesThemAndStartsTheService() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		String[] keys = {"pref_wifi", "pref_ble", "pref_mobdata", "pref_wifi_screen", "pref_ble_screen", "pref_mobdata_screen"};
		for (String key : keys) {
			assertTrue(key, activity.findPreference(key) instanceof CheckBoxPreference);
		}

		// Position 0 is the screen category, 1 its Wi-Fi box
		activity.getListView().performItemClick(null, 1, 1);

		// Reads the same file name the activity sets, which is also the file ToggleServiceTest
		// fills to drive the service.
		assertTrue(activity.getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean("pref_wifi_screen", false));
		// Index 1 because onCreate requests WRITE_EXTERNAL_STORAGE first and READ_PHONE_STATE
		// second.
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
		// The activity starts the service itself, not only when a box is ticked.
		assertEquals(ToggleService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}
}
