/*
 * Checks under Robolectric that switchWiFi, given true while Wi-Fi is on, turns Wi-Fi off and
 * appends its progress lines to the log file that AppUtils.writeFileSD writes on external storage.
 */
package com.obvebex.sardow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	@Test
	public void switchingWiFiOffIsLogged() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);

		ToggleUtils.switchWiFi(true, context);

		assertFalse(wifi.isWifiEnabled());
		// The asserts use contains rather than equality because writeFileSD appends, so the file
		// may hold lines from other writes.
		List<String> log = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), AppUtils.LOG_FILE).toPath());
		assertTrue(log.contains("- switching WiFi"));
		assertTrue(log.contains("before switching: isWifiEnabled = true"));
	}
}
