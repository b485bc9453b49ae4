/*
 * Drives ToggleService end to end under Robolectric. Each test stores choices in the "preference"
 * file, sets the shadow Wi-Fi, Bluetooth and mobile-data states, and sends broadcasts. It then
 * drains the main looper so the registered receiver runs, and asserts the resulting radio states.
 * Keys with the "_screen" suffix govern screen events, and keys without a suffix govern charger
 * events. setUp starts the service so that its receiver is registered before any test sends.
 */
package com.obvebex.sardow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class ToggleServiceTest {

	private Application context;
	private WifiManager wifi;
	private BluetoothAdapter bluetooth;
	private TelephonyManager telephony;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The installer grants it to the app
		shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH);
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Robolectric.setupService(ToggleService.class);
	}

	@After
	public void tearDown() {
		// The static flag outlives a test, so it is reset here, or a headset found in one test
		// could keep Bluetooth on in the next.
		ToggleUtils.bleHeadsetConnected = false;
	}

	/**
	 * Turns on all three radio choices for one event kind, "_screen" or "". Because commit writes
	 * synchronously, the receiver reads these values.
	 */
	private SharedPreferences choose(String suffix) {
		SharedPreferences settings = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		settings.edit().putBoolean("pref_wifi" + suffix, true).putBoolean("pref_ble" + suffix, true)
				.putBoolean("pref_mobdata" + suffix, true).commit();
		return settings;
	}

	private void radios(boolean on, boolean data) {
		wifi.setWifiEnabled(on);
		shadowOf(bluetooth).setEnabled(on);
		shadowOf(telephony).setDataEnabled(data);
	}

	private void send(String action) {
		context.sendBroadcast(new Intent(action));
		// sendBroadcast only queues the delivery, so the looper must be idled to run the receiver
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertRadios(boolean on, boolean data) {
		assertEquals(on, wifi.isWifiEnabled());
		assertEquals(on, bluetooth.isEnabled());
		assertEquals(data, telephony.isDataEnabled());
	}

	@Test
	public void screenOffSwitchesOffAndScreenOnRestoresWhatWasOn() {
		choose("_screen");
		// Mobile data starts off, so the restore must not turn it on.
		radios(true, false);

		send(Intent.ACTION_SCREEN_OFF);
		assertRadios(false, false);

		send(Intent.ACTION_SCREEN_ON);
		assertRadios(true, false);
	}

	@Test
	public void chargerSwitchesOffAndRestoresMobileDataToo() {
		choose("");
		radios(true, true);

		send(Intent.ACTION_POWER_CONNECTED);
		assertRadios(false, false);

		send(Intent.ACTION_POWER_DISCONNECTED);
		assertRadios(true, true);
	}

	@Test
	public void whatTheScreenSwitchedOffComesBackWhileCharging() {
		choose("_screen");
		radios(true, true);

		send(Intent.ACTION_SCREEN_OFF);
		// The charger is connected while the screen is off, and the screen-on restore must still
		// bring back all three radios.
		send(Intent.ACTION_POWER_CONNECTED);
		send(Intent.ACTION_SCREEN_ON);
		assertRadios(true, true);
	}

	@Test
	public void bluetoothStaysOnWhileAHeadsetIsConnected() {
		choose("_screen");
		radios(true, false);
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(bluetooth.getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(bluetooth).setProfileProxy(BluetoothProfile.HEADSET, headset);

		// The headset check answers after the event that starts it, so the next event sees it
		send(Intent.ACTION_SCREEN_ON);
		send(Intent.ACTION_SCREEN_OFF);

		assertFalse(wifi.isWifiEnabled());
		assertTrue(bluetooth.isEnabled());
	}

	@Test
	public void aDeviceWithoutBluetoothSavesNothing() {
		// With no Bluetooth support, switching everything off must not record a saved Bluetooth
		// state.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SharedPreferences settings = choose("_screen");

		send(Intent.ACTION_SCREEN_OFF);

		assertFalse(settings.contains(ToggleUtils.SAVED_IsBLETurnedOn));
	}
}
