/*
 * Switches Wi-Fi, Bluetooth and mobile data off and later back on, for two separate triggers
 * called the power path and the screen path. turnOffEverything reads which radios the user chose
 * in the "preference" file. For each chosen radio it saves the current on state and then turns the
 * radio off. turnOnWhatWasActive reads the same choices and turns back on only the radios whose
 * saved state was on. Two flags in that file, turn_off_state_pc and turn_off_state_bs, make one
 * path's switch-off block the other path until it is restored. Bluetooth switching is skipped
 * whenever the last headset check from setBLEHeadsetListener found a connected headset.
 */
package com.obvebex.sardow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothProfile.ServiceListener;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ToggleUtils {

	//vars for saving previous state
	public static String SAVED_IsWiFiTurnedOn = "is_wifi_turned_on";
	/**
	 * Both paths use the same saved-state keys, so one path's saved value can overwrite the
	 * other's. The two turn-off flags stop the second path from saving over the first while the
	 * first holds radios off.
	 */
	public static String SAVED_IsBLETurnedOn = "is_ble_turned_on";
	public static String SAVED_IsMobDataTurnedOn = "is_mobdata_turned_on";
	public static String SAVED_TurnOffState_bs = "turn_off_state_bs";
	public static String SAVED_TurnOffState_pc = "turn_off_state_pc";
	
	//vars for saving wifi/ble/mobdata preference
	public static Boolean disableWiFi;
	/**
	 * Like disableWiFi, these are overwritten from preferences on every turnOffEverything or
	 * turnOnWhatWasActive call, so they only show the choices of the last path that ran.
	 */
	public static Boolean disableBLE;
	public static Boolean disableMobData;
	
	// check if a Bluetooth headset is connected
    static boolean bleHeadsetConnected = false;
	
    /**
     * Switch off everything 
	 * @param context
	 * @param power true for the power path, false for the screen path
	 */
	public static void turnOffEverything(Context context, boolean power) {
		// Both methods read and write the same "preference" file.
		SharedPreferences settings = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		if (power) {
			// The power path acts only when the screen path has not already switched radios off.
			// If it has, this call does nothing and the pc flag is not set.
			if (!getTurnOffState_bs(settings)) {
				// With power true the "pref_*" keys are used, and with power false the
				// "pref_*_screen" keys. A missing key means that radio is left alone.
				disableWiFi = settings.getBoolean("pref_wifi", false);
				disableBLE = settings.getBoolean("pref_ble", false);
				disableMobData = settings.getBoolean("pref_mobdata", false);
				if (disableWiFi) {
					WifiManager wifim = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					// The state is saved before switching so the restore can tell whether Wi-Fi
					// was on. If Wi-Fi was already off, false is saved and Wi-Fi stays off on
					// restore.
					boolean wifiState = wifim.isWifiEnabled();
					setIsWiFiTurnedOn(wifiState, settings);
					switchWiFi(true, context);
				}
				if (disableBLE) {
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// With no Bluetooth adapter nothing is saved, and the saved Bluetooth state
					// keeps its last value.
					if (mBluetoothAdapter != null) {
						boolean bleState = mBluetoothAdapter.isEnabled();
						setIsBLETurnedOn(bleState, settings);
						switchBluetooth(true);
					}
				}
				
				if (disableMobData) {
					// getMobileDataState returns false when its reflective read fails. A failed
					// read therefore saves false, and data is not turned back on later.
					boolean mobDataState = getMobileDataState(context);
					setIsMobDataTurnedOn(mobDataState, settings);
					switchMobileData(true, context);
				}
				// Tells the screen path that this path switched things off. The screen path checks
				// this flag before it acts.
				setTurnOffState_pc(true, settings);
			}
		} else {
			// Mirrors the power branch but uses the "_screen" keys. It is skipped while the power
			// path holds radios off.
			if (!getTurnOffState_pc(settings)) {
				disableWiFi = settings.getBoolean("pref_wifi_screen", false);
				disableBLE = settings.getBoolean("pref_ble_screen", false);
				disableMobData = settings.getBoolean("pref_mobdata_screen", false);
				if (disableWiFi) {
					WifiManager wifim = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					boolean wifiState = wifim.isWifiEnabled();
					setIsWiFiTurnedOn(wifiState, settings);
					switchWiFi(true, context);
				}
				if (disableBLE) {
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBluetoothAdapter != null) {
						boolean bleState = mBluetoothAdapter.isEnabled();
						setIsBLETurnedOn(bleState, settings);
						switchBluetooth(true);
					}
				}
				
				if (disableMobData) {
					boolean mobDataState = getMobileDataState(context);
					setIsMobDataTurnedOn(mobDataState, settings);
					switchMobileData(true, context);
				}
				// Tells the power path that the screen path switched things off.
				setTurnOffState_bs(true, settings);
			}
		}
	}
	
	/**
	 * Switch on turned off services
	 * @param context
	 * @param power true for the power path, false for the screen path
	 */
	public static void turnOnWhatWasActive(Context context, boolean power) {
		SharedPreferences settings = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		if (power) {
			// If the screen path holds radios off, nothing is restored here, because those radios
			// are restored by the screen path's own call.
			if (!getTurnOffState_bs(settings)) {
				disableWiFi = settings.getBoolean("pref_wifi", false);
				disableBLE = settings.getBoolean("pref_ble", false);
				disableMobData = settings.getBoolean("pref_mobdata", false);
				if (disableWiFi) {
					boolean wifiState = getIsWiFiTurnedOn(settings);
					// The saved state is cleared before switching, so a repeated restore does
					// nothing. For example, Wi-Fi on at turn-off saves true. The first restore
					// reads true, stores false and turns Wi-Fi on, and a second restore reads
					// false and leaves Wi-Fi alone.
					setIsWiFiTurnedOn(false, settings);
					if (wifiState) 
						switchWiFi(false, context);
				}
				
				if (disableBLE) {
					boolean bleState = getIsBLETurnedOn(settings);
					setIsBLETurnedOn(false, settings);
					if (bleState)
						switchBluetooth(false);
				}
				
				if (disableMobData) {
					boolean mobDataState = getIsMobDataTurnedOn(settings);
					setIsMobDataTurnedOn(false, settings);
					if (mobDataState)
						switchMobileData(false, context);
				}
			}
			// The pc flag is cleared even when the restore above was skipped, so after this call
			// the screen path can act again.
			setTurnOffState_pc(false, settings);
		} else {
			// Screen-path restore. It is skipped while the power path holds radios off, so the
			// power path's saved states are left for its own restore.
			if (!getTurnOffState_pc(settings)) {
				disableWiFi = settings.getBoolean("pref_wifi_screen", false);
				disableBLE = settings.getBoolean("pref_ble_screen", false);
				disableMobData = settings.getBoolean("pref_mobdata_screen", false);
				if (disableWiFi) {
					boolean wifiState = getIsWiFiTurnedOn(settings);
					setIsWiFiTurnedOn(false, settings);
					if (wifiState)
						switchWiFi(false, context);
				}
				if (disableBLE) {
					boolean bleState = getIsBLETurnedOn(settings);
					setIsBLETurnedOn(false, settings);
					if (bleState)
						switchBluetooth(false);
				}
				
				if (disableMobData) {
					boolean mobDataState = getIsMobDataTurnedOn(settings);
					setIsMobDataTurnedOn(false, settings);
					if (mobDataState)
						switchMobileData(false, context);
				}
			}
			// The bs flag is cleared unconditionally, which unblocks the power path.
			setTurnOffState_bs(false, settings);
		}
	}

	/**
	 * Switch WiFi
	 * @param wifiOff if true - turn off, if false - turn on
	 * @param context
	 */
	public static void switchWiFi(boolean wifiOff, Context context) {
		// The state is logged before switching but never used for a decision. setWifiEnabled is
		// called even when Wi-Fi is already in the target state.
		AppUtils.writeFileSD("- switching WiFi");

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		boolean wifiState = wifiManager.isWifiEnabled();
		AppUtils.writeFileSD("before switching: isWifiEnabled = "+ wifiState);

		if (wifiOff) {
			wifiManager.setWifiEnabled(false);
		} else {
			wifiManager.setWifiEnabled(true);
		}
	}
	
    /*
     * Switch Bluetooth, unless a Bluetooth headset is connected
     */
	public static void switchBluetooth(boolean btOff) {
		AppUtils.writeFileSD("- switching Bluetooth");
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean bleState = bluetoothAdapter.isEnabled();
		AppUtils.writeFileSD("before switching BLE: isEnabled = "+ bleState);
		
		// When the last headset check found a connected device, both turning off and turning on
		// are skipped and the radio stays as it is.
		if(!bleHeadsetConnected) {
			if (btOff) {
				// Disabling is requested only when the adapter reports enabled. Enabling is
				// requested without a check.
				if (bluetoothAdapter.isEnabled())
					bluetoothAdapter.disable();
			} else {
				bluetoothAdapter.enable();
			}
		}
	}
	
	// Checks once whether a Bluetooth headset is connected and stores the result
	public static void setBLEHeadsetListener(Context context) {
		// If there is no adapter, the listener is still built but no proxy is requested, so
		// bleHeadsetConnected keeps its previous value.
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		ServiceListener mProfileListener = new ServiceListener() {
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				// getProfileProxy answers asynchronously, so the flag changes some time after
				// setBLEHeadsetListener returns. A switchBluetooth call made before then uses the
				// earlier value.
				if(profile == BluetoothProfile.HEADSET) {
					BluetoothHeadset mBluetoothHeadset = (BluetoothHeadset) proxy;
					List<BluetoothDevice> listbluetoothDevice = mBluetoothHeadset.getConnectedDevices();
					// The proxy is closed right after reading, so this is a one-time check and not
					// a continuing listener. It is closed before the flag is set, because closing
					// calls onServiceDisconnected on current Android.
					mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
					// One or more connected headset devices set the flag, and an empty list clears
					// it.
					if (listbluetoothDevice.size() > 0) {
						bleHeadsetConnected = true;
					}else {
						bleHeadsetConnected = false;
					}
				}
			}
			public void onServiceDisconnected(int profile) {
				bleHeadsetConnected = false;
			}
		};
		
		if(mBluetoothAdapter != null) {
			mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
		}
	}

	/**
	 * Switch mobile data
	 * @param mobDataOff if true - turn off, if false - turn on
	 * @param context
	 */
	public static void switchMobileData(boolean mobDataOff, Context context) {
		AppUtils.writeFileSD("- switching MobData");

		boolean isMobDataEnabled = getMobileDataState(context);
		AppUtils.writeFileSD("before switching: isMobDataEnabled = "+ isMobDataEnabled);

		// Both branches pass the inverse of mobDataOff. True leads to setMobileDataState(false),
		// and false leads to setMobileDataState(true).
		if (mobDataOff)
			setMobileDataState(!mobDataOff, context);
		else
			setMobileDataState(!mobDataOff, context);
	}
	
    private static void setMobileDataState(boolean mobileDataEnabled, Context context) {
        Method dataMtd;
        // On API 19 and lower, ConnectivityManager's setMobileDataEnabled is looked up by name,
        // made accessible and invoked. Invocation failures are only printed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            ConnectivityManager dataManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            } catch (NoSuchMethodException e) {
                dataMtd = null;
                e.printStackTrace();
            }

            dataMtd.setAccessible(true);
            try {
                dataMtd.invoke(dataManager, mobileDataEnabled);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Above API 19, TelephonyManager's setDataEnabled is looked up by name and invoked. Any
        // exception is written to the log file, and a toast tells the user the change needs system
        // rights.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            try {
                TelephonyManager telMgr = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                Method setDataEnabled = telMgr.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
                if (null != setDataEnabled) {
                    setDataEnabled.invoke(telMgr, mobileDataEnabled);
                }
            }
            catch (Exception ex) {
                AppUtils.writeFileSD(ex.getMessage());
                Toast.makeText(context, "Can't change mobile data state without system rights", Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        }
    }

    /**
     * MobileData state getter
     * @return mobile state
     */
    public static boolean getMobileDataState(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isOpen = false;
            try {
                // The method is looked up on the runtime class of the manager object and made
                // accessible, and the boxed result is unboxed. Any exception leaves isOpen at
                // false.
                Class<?> cmClass = Class.forName(cm.getClass().getName());
                Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true);
                isOpen = (Boolean) method.invoke(cm);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isOpen;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            try {
                TelephonyManager telephonyService = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                Method getDataEnabled = telephonyService.getClass().getDeclaredMethod("getDataEnabled");

                if (null != getDataEnabled) {
                    // The reflected value is returned directly. An exception falls through to the
                    // final return false.
                    return (Boolean) getDataEnabled.invoke(telephonyService);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
		// Reached on newer versions only when the reflective call threw, so "unknown" is reported
		// as off.
		return false;
    }
    
    public static boolean getIsWiFiTurnedOn(SharedPreferences setting) {
    	// A missing key reads as false, so a radio whose state was never saved counts as off and
    	// is not turned back on.
    	return setting.getBoolean(SAVED_IsWiFiTurnedOn, false);
    }
    
    public static void setIsWiFiTurnedOn(boolean value, SharedPreferences setting) {
    	SharedPreferences.Editor editor = setting.edit();
    	editor.putBoolean(SAVED_IsWiFiTurnedOn, value);
    	// commit writes synchronously, and its boolean success result is ignored. The same holds
    	// for every setter below.
    	editor.commit();
    }
    
    public static boolean getIsBLETurnedOn(SharedPreferences setting) {
    	return  setting.getBoolean(SAVED_IsBLETurnedOn, false);
    }
    
    public static void setIsBLETurnedOn(boolean value, SharedPreferences setting) {
    	SharedPreferences.Editor editor = setting.edit();
    	editor.putBoolean(SAVED_IsBLETurnedOn, value);
    	editor.commit();
    }
    
    public static boolean getIsMobDataTurnedOn(SharedPreferences setting) {
		return setting.getBoolean(SAVED_IsMobDataTurnedOn, false); 
    }
    
    public static void setIsMobDataTurnedOn(boolean value, SharedPreferences setting) {
    	SharedPreferences.Editor editor = setting.edit();				
    	editor.putBoolean(SAVED_IsMobDataTurnedOn, value);
    	editor.commit();
    }

    /**
     * True while the screen path (power false) has switched radios off and not yet restored them.
     */
    public static boolean getTurnOffState_bs(SharedPreferences setting) {
    	// A missing key reads as false, so on first run neither path is blocked.
    	return setting.getBoolean(SAVED_TurnOffState_bs, false);
    }
    
    public static void setTurnOffState_bs(boolean value, SharedPreferences setting) {
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean(SAVED_TurnOffState_bs, value);
		editor.commit();
    }
    
    /**
     * True while the power path (power true) has switched radios off and not yet restored them.
     */
    public static boolean getTurnOffState_pc(SharedPreferences setting) {
    	return setting.getBoolean(SAVED_TurnOffState_pc, false);
    }
    
    public static void setTurnOffState_pc(boolean value, SharedPreferences setting) {
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean(SAVED_TurnOffState_pc, value);
		editor.commit();
    }
}
