/*
 * Collects SIM and device details from an Android TelephonyManager, reaching per-slot data on
 * dual-SIM devices by calling slot-indexed methods through reflection. Two reflective helpers look
 * up a public method by name that takes one int slot index, invoke it, and turn any failure into a
 * private checked exception. Callers catch that exception to switch from the "Gemini"-suffixed
 * method names to the plain ones. setCTelephoneInfo stores slot readiness in instance fields,
 * which isDualSim and the getters then read. getDualSimInfo and getSingleSimInfo each return a
 * JSON array of objects with the same five keys. A static accessor hands out one shared instance.
 */
package bingo.touch.newcore.utils;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTelephoneInfo {
	private String imeiSIM1;//IMEI号
	private String imeiSIM2;
	private String line1Number;
	private String line2Number;
	private String networkType1;
	private String networkType2;
	private String simSerialNumber1;
	private String simSerialNumber2;
	private String subscriberId1;
	private String subscriberId2;

	private String iNumeric1;
	private String iNumeric2;

	private String iDataConnected1;
	/**
	 * Starting at "0" makes isDataConnected2 return false until this field holds "1" or "2".
	 */
	private String iDataConnected2 = "0";

	public static CTelephoneInfo getCTelephoneInfo() {
		if (CTelephoneInfo == null) {
			CTelephoneInfo = new CTelephoneInfo();
		}
		return CTelephoneInfo;
	}

	private String simCountryIso1;
	private String simCountryIso2;
	private String deviceSoftwareVersion1;
	private String deviceSoftwareVersion2;
	private String voiceMailAlphaTag1;
	private String voiceMailAlphaTag2;
	private String voiceMailNumber1;
	private String voiceMailNumber2;
	/**
	 * These two flags are written only by setCTelephoneInfo, so they hold their default false
	 * until that method has run.
	 */
	private boolean isSIM1Ready;
	private boolean isSIM2Ready;

	/**
	 * Refreshes the readiness flags and then reports only the second slot, so this returns true
	 * just when a SIM in slot 1 reads as ready; it is false when neither per-slot lookup exists.
	 */
	public boolean isDualSim(TelephonyManager telephone) {
		setCTelephoneInfo(telephone);
		return isSIM2Ready;
	}

	public String getImeiSIM1() {
		return imeiSIM1;
	}

	public String getImeiSIM2() {
		return imeiSIM2;
	}

	public boolean isSIM1Ready() {
		return isSIM1Ready;
	}

	public boolean isSIM2Ready() {
		return isSIM2Ready;
	}

	public String getLine1Number() {
		return line1Number;
	}

	public String getLine2Number() {
		return line2Number;
	}

	public String getNetworkType1() {
		return networkType1;
	}

	public String getNetworkType2() {
		return networkType2;
	}

	public String getSimSerialNumber1() {
		return simSerialNumber1;
	}

	public String getSimSerialNumber2() {
		return simSerialNumber2;
	}

	public String getSubscriberId1() {
		return subscriberId1;
	}

	public String getSubscriberId2() {
		return subscriberId2;
	}

	public boolean isDataConnected1() {
		// TextUtils.equals accepts null, so an unset value gives false instead of throwing.
		return TextUtils.equals(iDataConnected1, "2") || TextUtils.equals(iDataConnected1, "1");
	}

	public boolean isDataConnected2() {
		return TextUtils.equals(iDataConnected2, "2") || TextUtils.equals(iDataConnected2, "1");
	}

	public String getiNumeric1() {
		return iNumeric1;
	}

	public String getiNumeric2() {
		return iNumeric2;
	}

	public String getINumeric1() {
		return iNumeric1;
	}

	public String getINumeric2() {
		return iNumeric2;
	}

	/**
	 * The slot-2 code is chosen only when imeiSIM2 is set and the slot-1 code is null or shorter
	 * than two characters. For example, iNumeric1 "" and iNumeric2 "123" give "123". If neither
	 * code qualifies, iNumeric1 is returned as is.
	 */
	public String getINumeric() {
		if (imeiSIM2 != null) {
			if (iNumeric1 != null && iNumeric1.length() > 1) {
				return iNumeric1;
			} else if (iNumeric2 != null && iNumeric2.length() > 1) {
				return iNumeric2;
			}
		}
		return iNumeric1;
	}

	public String getiDataConnected1() {
		return iDataConnected1;
	}

	public String getiDataConnected2() {
		return iDataConnected2;
	}

	public String getSimCountryIso1() {
		return simCountryIso1;
	}

	public String getSimCountryIso2() {
		return simCountryIso2;
	}

	public String getDeviceSoftwareVersion1() {
		return deviceSoftwareVersion1;
	}

	public String getDeviceSoftwareVersion2() {
		return deviceSoftwareVersion2;
	}

	public String getVoiceMailAlphaTag1() {
		return voiceMailAlphaTag1;
	}

	public String getVoiceMailAlphaTag2() {
		return voiceMailAlphaTag2;
	}

	public String getVoiceMailNumber1() {
		return voiceMailNumber1;
	}

	public String getVoiceMailNumber2() {
		return voiceMailNumber2;
	}

	/**
	 * In expressions such as the null check in getCTelephoneInfo, this simple name refers to this
	 * field, not to the class of the same name.
	 */
	private static CTelephoneInfo CTelephoneInfo;

	/**
	 * Sets slot 1 from the plain getSimState() first and slot 2 to false, so those values remain
	 * if both reflective attempts fail. Reflective results then overwrite them slot by slot. If
	 * "getSimStateGemini" succeeds for slot 0 but throws for slot 1, the "getSimState" fallback
	 * re-reads both slots. If that fallback also fails, any value the Gemini attempt already wrote
	 * stays.
	 */
	public void setCTelephoneInfo(TelephonyManager telephony) {
		isSIM1Ready = telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
		isSIM2Ready = false;
		try {
			isSIM1Ready = getSIMStateBySlot("getSimStateGemini", 0, telephony);
			isSIM2Ready = getSIMStateBySlot("getSimStateGemini", 1, telephony);
		} catch (CTelephoneInfo.GeminiMethodNotFoundException e) {
			e.printStackTrace();

			try {
				isSIM1Ready = getSIMStateBySlot("getSimState", 0, telephony);
				isSIM2Ready = getSIMStateBySlot("getSimState", 1, telephony);
			} catch (CTelephoneInfo.GeminiMethodNotFoundException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns the invoked method's result as text, or null when it returns null. Every failure is
	 * reported as a GeminiMethodNotFoundException naming the method, not only a missing method.
	 */
	private static String getOperatorBySlot(String predictedMethodName, int slotID, TelephonyManager telephony) throws CTelephoneInfo.GeminiMethodNotFoundException {
		String inumeric = null;
		try {
			// Resolving by the object's runtime class lets getMethod find public methods declared
			// on that subclass as well as on TelephonyManager.
			Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
			Class<?>[] parameter = new Class[] { Integer.TYPE };
			// Only a public method with exactly one primitive int parameter matches, so a
			// same-named method with another signature also counts as not found.
			Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);
			Object[] obParameter = new Object[1];
			obParameter[0] = Integer.valueOf(slotID);
			Object ob_phone = getSimID.invoke(telephony, obParameter);
			if (ob_phone != null) {
				inumeric = ob_phone.toString();
			}
			return inumeric;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CTelephoneInfo.GeminiMethodNotFoundException(predictedMethodName);
		}
	}

	private static boolean getSIMStateBySlot(String predictedMethodName, int slotID, TelephonyManager telephony)
			throws CTelephoneInfo.GeminiMethodNotFoundException {
		boolean isReady = false;
		try {
			Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
			Class<?>[] parameter = new Class[] { Integer.TYPE };
			Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName, parameter);
			Object[] obParameter = new Object[1];
			obParameter[0] = Integer.valueOf(slotID);
			Object ob_phone = getSimStateGemini.invoke(telephony, obParameter);
			if (ob_phone != null) {
				// A result that is not an integer makes parseInt throw, and the catch below
				// reports that as a missing method too.
				int simState = Integer.parseInt(ob_phone.toString());
				if (simState == TelephonyManager.SIM_STATE_READY) {
					isReady = true;
				}
			}
			return isReady;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CTelephoneInfo.GeminiMethodNotFoundException(predictedMethodName);
		}
	}

	/**
	 * The array always has two entries, slot 0 first. Each entry comes from getSlotIdSimInfo, so
	 * its values may be null.
	 */
	public JSONArray getDualSimInfo(TelephonyManager telephony) {
		JSONArray array = new JSONArray();
		array.put(getSlotIdSimInfo(0,telephony));
		array.put(getSlotIdSimInfo(1,telephony));
		return array;
	}

	/**
	 * The first Gemini lookup that throws sends control to the plain-named lookups, which start
	 * again from the device id. Values read before the failure stay unless those lookups overwrite
	 * them. If the fallback also throws partway, the remaining keys stay null.
	 */
	public JSONObject getSlotIdSimInfo(int slotId,TelephonyManager telephonyManager) {
		String deviceId=null;//设备唯一标识
		String operatorName=null;//运营商名称
		String subscriberId=null;//imsi
		String simSerialNumber=null;
		String simCountryIso=null;//国家
		try {
			deviceId=getOperatorBySlot("getDeviceIdGemini",slotId,telephonyManager);
			operatorName=getOperatorBySlot("getSimOperatorGemini",slotId,telephonyManager);
			telephonyManager.getLine1Number();
			subscriberId=getOperatorBySlot("getSubscriberIdGemini",slotId,telephonyManager);
			simSerialNumber=getOperatorBySlot("getSimSerialNumberGemini",slotId,telephonyManager);
			getOperatorBySlot("getNetworkTypeGemini",slotId,telephonyManager);
			simCountryIso=getOperatorBySlot("getSimCountryIsoGemini",slotId,telephonyManager);
			getOperatorBySlot("getDeviceSoftwareVersionGemini",slotId,telephonyManager);
			getOperatorBySlot("getVoiceMailAlphaTagGemini",slotId,telephonyManager);
			getOperatorBySlot("getVoiceMailNumberGemini",slotId,telephonyManager);
		} catch (CTelephoneInfo.GeminiMethodNotFoundException e) {
			e.printStackTrace();
			try {
				deviceId=getOperatorBySlot("getDeviceId",slotId,telephonyManager);
				operatorName=getOperatorBySlot("getSimOperator",slotId,telephonyManager);
				getOperatorBySlot("getLine1Number",slotId,telephonyManager);
				subscriberId=getOperatorBySlot("getSubscriberId",slotId,telephonyManager);
				simSerialNumber=getOperatorBySlot("getSimSerialNumber",slotId,telephonyManager);
				getOperatorBySlot("getNetworkType",slotId,telephonyManager);
				simCountryIso=getOperatorBySlot("getSimCountryIso",slotId,telephonyManager);
				getOperatorBySlot("getDeviceSoftwareVersion",slotId,telephonyManager);
				getOperatorBySlot("getVoiceMailAlphaTag",slotId,telephonyManager);
				getOperatorBySlot("getVoiceMailNumber",slotId,telephonyManager);
			} catch (CTelephoneInfo.GeminiMethodNotFoundException e1) {
				e1.printStackTrace();
			}
		}

		Map<String,Object> simInfo=new HashMap<String, Object>();
		simInfo.put("deviceId",deviceId);
		simInfo.put("operatorName",operatorName);
		simInfo.put("simCountryIso",simCountryIso);
		simInfo.put("subscriberId",subscriberId);
		simInfo.put("simSerialNumber",simSerialNumber);
		// The resulting object carries the same five keys in every case, whichever lookup path
		// supplied the values.
		JSONObject object=new JSONObject(simInfo);

		return object;

	}

	/**
	 * Reads the standard getters of the default line and wraps the single object in an array.
	 * Callers can therefore handle this result and getDualSimInfo's the same way, with one element
	 * here instead of two.
	 */
	public JSONArray getSingleSimInfo(TelephonyManager telMgr) {

		String deviceId=telMgr.getDeviceId();
		telMgr.getLine1Number();
		String operatorName=telMgr.getSimOperatorName();
		String  simCountryIso=telMgr.getSimCountryIso();
		String simSerialNumber=telMgr.getSimSerialNumber();
		String subscriberId=telMgr.getSubscriberId();
		telMgr.getNetworkType();
		telMgr.getDeviceSoftwareVersion();
		telMgr.getVoiceMailAlphaTag();
		telMgr.getVoiceMailNumber();

		Map<String,Object> simInfo=new HashMap<String, Object>();
		simInfo.put("deviceId",deviceId);
		simInfo.put("operatorName",operatorName);
		simInfo.put("simCountryIso",simCountryIso);
		simInfo.put("subscriberId",subscriberId);
		simInfo.put("simSerialNumber",simSerialNumber);
		JSONObject object=new JSONObject(simInfo);

		JSONArray array=new JSONArray();
		array.put(object);
		return array;

	}



	/**
	 * A private checked exception, so only this class throws or catches it. Its message is the
	 * reflective method name that failed.
	 */
	private static class GeminiMethodNotFoundException extends Exception {
		private static final long serialVersionUID = -3241033488141442594L;

		public GeminiMethodNotFoundException(String info) {
			super(info);
		}
	}
}
