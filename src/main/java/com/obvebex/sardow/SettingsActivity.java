package com.obvebex.sardow;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same "preference" file that ToggleUtils reads
		getPreferenceManager().setSharedPreferencesName("preference");
		addPreferencesFromResource(R.xml.preferences);
		// The log and getDataEnabled need these at run time
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The service below starts without waiting for the user's answer to this request.
			requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 0);
		}
		// Runs on every opening; starting an already running service does not register a second
		// receiver.
		startService(new Intent(this, ToggleService.class));
	}
}
