/*
 * Produces a device identifier that stays stable across calls: first the static cache, then the
 * value stored by SharedPrefManager, and otherwise an MD5Util hash of the IMEI, the build-derived
 * digits, ANDROID_ID and the Bluetooth address, with a random UUID as fallback, saved back to
 * preferences. Each getter helper catches exceptions and returns an empty string instead.
 * getDeviceID is a separate instance method that builds its own uppercase hex MD5 from the same
 * sources plus the Wi-Fi MAC through BaseApplication.Instance, and it neither caches nor stores
 * the result.
 */
package com.quaviro.sled.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quaviro.sled.atcompile.BaseApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceUniqueIdFactory {
	
	/**
	 * Process-wide cache: once it is non-empty, neither preferences nor hardware are read again.
	 */
	static String uniqueId;
	
	public static String generateDeviceUniqueId(Context context){
		if(!TextUtils.isEmpty(uniqueId)){
			return uniqueId;
		}else{
			uniqueId = SharedPrefManager.getInstance(context).getDeviceUniqueId();
			if(!TextUtils.isEmpty(uniqueId)){
				return uniqueId;
			}
			
			String imeiId = getImeiId(context);
			String buildId = getBuildId();
			String androidId = getAndroidId(context);
			String bluetoothId = getBluetoothId(context);
			
			LogPrint.debug("imeiId: " + imeiId + "; buildId: " + buildId + "; androidId: "+ androidId + "; bluetoothId: " + bluetoothId);
			
			// The concatenation order fixes the hash. Changing the order or the set of parts
			// changes the result only for devices with nothing stored yet, and a null part enters
			// the string as the text "null".
			uniqueId = imeiId + buildId + androidId + bluetoothId;
			uniqueId = MD5Util.strToMd5(uniqueId);
			
			// A random UUID replaces a hash that comes back null or blank.
			if(uniqueId == null || uniqueId.trim().equals("")){
			    uniqueId = UUID.randomUUID().toString();
			}
			
			// Storing the value lets later process starts return it from SharedPrefManager, even
			// if the hardware reads would now give different values.
			SharedPrefManager.getInstance(context).setDeviceUniqueId(uniqueId);
			return uniqueId;
		}
	}
	
	public static String getPhoneModel(){
		String phoneModel = "";
		try {
			phoneModel = Build.BRAND + " " + Build.MODEL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phoneModel;
	}
	
	/**
	 * Returns "" if the service call throws; a null from getDeviceId is returned as is.
	 */
	public static String getImeiId(Context context){
		String imeiId = "";
		try {
			TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			imeiId = telMgr.getDeviceId();
		} catch (Exception e) {
		}
		return imeiId;
	}
	
	/**
	 * After the "35" prefix, each of the 13 fields adds one digit equal to its length modulo 10,
	 * giving 15 characters; a 7-character BRAND adds 7.
	 */
	public static String getBuildId(){
		String buildId = "";
		try{
			buildId = "35" + (Build.BOARD.length()%10) +
				"" + (Build.BRAND.length()%10) +
				"" + (Build.CPU_ABI.length()%10) +
				"" + (Build.DEVICE.length()%10) +
				"" + (Build.DISPLAY.length()%10) +
				"" + (Build.HOST.length()%10) +
				"" + (Build.ID.length()%10) +
				"" + (Build.MANUFACTURER.length()%10) +
				"" + (Build.MODEL.length()%10) +
				"" + (Build.PRODUCT.length()%10) +
				"" + (Build.TAGS.length()%10) +
				"" + (Build.TYPE.length()%10) +
				"" + (Build.USER.length()%10);
		}catch(Exception e){
		}
		return buildId;
	}
	
	/**
	 * Returns "" when the lookup throws.
	 */
	public static String getAndroidId(Context context){
		String androidId = null;
		try {
			androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			androidId = "";
		}
		return androidId;
	}
	
	public static String getMacId(Context context){
		String wlanMacId = "";
		try {
			WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			wlanMacId = wifiMgr.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
		}
		return wlanMacId;
	}
	
	/**
	 * Returns "" when there is no adapter, since the null dereference is caught, or when the
	 * address is empty.
	 */
	public static String getBluetoothId(Context context){
		String bluetoothId = "";
		try{
			//默认蓝牙设备对象
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			//本地蓝牙地址
			bluetoothId = bluetoothAdapter.getAddress();
			if(TextUtils.isEmpty(bluetoothId))
				bluetoothId = "";
		}catch(Exception e){
			bluetoothId = "";
		}
		return bluetoothId;
	}
	
	/**
	 * Unlike generateDeviceUniqueId, this also uses the Wi-Fi MAC, takes its context from
	 * BaseApplication.Instance, does not catch service failures, and returns uppercase hex without
	 * caching or storing it.
	 */
	public String getDeviceID()
	{
		TelephonyManager TelephonyMgr = (TelephonyManager)BaseApplication.Instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String m_szImei = TelephonyMgr.getDeviceId(); // Requires READ_PHONE_STATE

		String m_szDevIDShort = "35" + (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10); //15 digits

		String m_szAndroidID = Settings.Secure.getString(BaseApplication.Instance.getContentResolver(), Settings.Secure.ANDROID_ID);

		WifiManager wm = (WifiManager) BaseApplication.Instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();

		BluetoothAdapter m_btAdapter = BluetoothAdapter.getDefaultAdapter();
		String m_szBTMAC = m_btAdapter != null ? m_btAdapter.getAddress() : null;
		System.out.println("m_szBTMAC "+m_szBTMAC);
		String m_szLongID = m_szImei + m_szDevIDShort
				+ m_szAndroidID+ m_szWLANMAC + m_szBTMAC;

		System.out.println("m_szLongID "+m_szLongID);
		// compute md5
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		// get md5 bytes
		byte p_md5Data[] = m.digest();
		// create a hex string
		String m_szUniqueID = new String();
		// Each byte is masked to 0–255 and written as two hex digits, with values up to 0xF given
		// a leading zero; for example, 0x0A becomes "0a", later uppercased to "0A".
		for (int i = 0; i < p_md5Data.length; i++) {
			int b = (0xFF & p_md5Data[i]);
			// if it is a single digit, make sure it have 0 in front (proper padding)
			if (b <= 0xF)
				m_szUniqueID += "0";
			// add number to string
			m_szUniqueID += Integer.toHexString(b);
		}   // hex string to uppercase
		m_szUniqueID = m_szUniqueID.toUpperCase();
		com.quaviro.sled.util.LogPrint.debug("-------------DeviceID------------",m_szUniqueID);

		LogPrint.debug("DeviceIdCheck","DeviceId that generated MPreferenceActivity:"+m_szUniqueID);

		return m_szUniqueID;
	}
}
