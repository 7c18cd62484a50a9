/*
 * Static helpers for value conversion, size and progress formatting, and process lookup. The
 * converters take an arbitrary Object, often from parsed JSON, and fall back to a default instead
 * of throwing on null or unparsable input. getCurProcessName caches its answer in a static field
 * once a lookup succeeds.
 */
package com.quaviro.sled.util;

import android.app.ActivityManager;
import android.content.Context;

import com.quaviro.sled.AppGlobal;

import java.util.Date;

import org.json.JSONObject;

public class Util {

    public static String toString(Object obj) {
        // JSONObject.NULL is treated like null, so a JSON null becomes "" instead of the text
        // "null".
        return obj == null || obj == JSONObject.NULL ? "" : obj.toString();
    }

	public static <T> T def(T obj,T defaultValue){
		return obj != null ? obj : defaultValue;
	}
	
	/**
	 * Replaces the current value with handler's result while it is non-null and judge accepts it;
	 * nothing is returned, so any outcome lives in what judge or handler do, and the loop never
	 * ends if handler keeps returning accepted values.
	 */
	public static <T> void incursive(T root,Method.Func1<T,Boolean> judge,Method.Func1<T,T> handler){
		T tmpT = root;
		while(tmpT != null && judge.invoke(tmpT)){
			tmpT = handler.invoke(tmpT);
		}
	}
	
    /**
     * 字节单位转换(保留两位小数)
     * @param filesize
     * @return
     */
    public static String FormatFileSize(float filesize) {
        // Thresholds are checked from largest down; e.g. 1536 is under 1024*1024 but at least
        // 1024, so it prints 1536/1024 as "1.50 K".
        String result = "0";
        if (filesize >= 1024 * 1024 * 1024) {
            result = String.format("%.2f G", filesize / 1024 / 1024 / 1024);
        } else if (filesize >= 1024 * 1024) {
            result = String.format("%.2f M", filesize / 1024 / 1024);
        } else if (filesize >= 1024) {
            result = String.format("%.2f K", filesize / 1024);
        } else {
            result = String.format("%.2f b", filesize);
        }
        return result;
    }

	/**
	 * Stays null when no running process matched this pid, so the lookup is repeated on the next
	 * call.
	 */
	protected static String curProcessName = null;

	public static String getCurProcessName(Context context) {
		if(curProcessName == null) {
			//get the process pid
			int pid = android.os.Process.myPid();
			//get the ActivityManager reference
			ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			//get the process name or nothing
			for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
				if (appProcess.pid == pid) {
					curProcessName = appProcess.processName;
					break;
				}
			}
		}
		// Returns "" when no match was found.
		return curProcessName == null ? "" : curProcessName;
	}

	public static int getProgress(long increment, long totalCount) {
		// 100.0 forces floating-point division, e.g. 250 of 1000 gives 25; with totalCount 0, a
		// positive increment gives infinity, which casts to Integer.MAX_VALUE and is capped to
		// 100, while 0/0 gives NaN, which casts to 0. Only the upper bound is clamped.
		int p = (int) (100.0 * increment / totalCount);
		if(p > 100)
			p = 100;
		return p;
	}
	
	public static Boolean getBoolean(Object obj){
		return getBoolean(obj, false);
	}
	
	public static Boolean getBoolean(Object obj,Boolean defaultValue){
		Boolean tmp = defaultValue;
		if(obj != null){
            // A real Boolean is returned as is; anything else fails the cast and is judged by its
            // lower-cased text, where only "1" and "true" are true, so the default applies only to
            // null.
            try{
                tmp = (Boolean) obj;
            }catch (Exception ex){
                String str = obj.toString().toLowerCase();
                tmp =  str.equals("1") || str.equals("true");
            }
		}
		return tmp;
	}


    public static Date getDate(Object obj) {
        return getDate(obj, null);
    }

    public static Date getDate(Object obj, Date defaultValue) {
        Date tmp = defaultValue;
        if (obj != null) {
            // Strings are tried as epoch milliseconds, then with AppGlobal sdf1, sdfGMT, sdf3 and
            // sdf2 in that order; the first success wins, and other types or total failure keep
            // the default.
            if (obj instanceof Date) {
                tmp = (Date) obj;
            } else if (obj instanceof Long) {
                try {
                    tmp = new Date((Long) obj);
                } catch (Exception ex) {

                }
            } else if (obj instanceof String) {
                String value = (String) obj;

                try {
                    tmp = new Date(Long.parseLong(value));
                } catch (Exception ex) {
                    try {
                        tmp = AppGlobal.sdf1.parse(value);
                    } catch (Exception e) {
                        try {
                            tmp = AppGlobal.sdfGMT.parse(value);
                        } catch (Exception e1) {
                            try {
                                tmp = AppGlobal.sdf3.parse(value);
                            } catch (Exception e2) {
                                try {
                                    tmp = AppGlobal.sdf2.parse(value);
                                } catch (Exception e3) {

                                }
                            }
                        }
                    }
                }
            }
        }
        return tmp;
    }

	public static Integer getInteger(Object obj) {
		return getInteger(obj, null);
	}

	public static Integer getInteger(Object obj, Integer defaultValue) {
		Integer tmp = null;
		if (obj instanceof Integer) {
			tmp = (Integer) obj;
		} else {
			tmp = defaultValue;
			// A null obj throws inside the try and is caught, giving defaultValue; "12" parses,
			// while "12.0" or out-of-range text keeps the default.
			try {
				String strValue = obj.toString();
				tmp = Integer.parseInt(strValue);
			} catch (Exception ex) {

			}
		}
		return tmp;
	}
}
