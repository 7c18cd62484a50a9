/*
 * Shows native date or time picker dialogs for the Cordova "date" and "time" actions and returns
 * the chosen values as JSON. execute reads a default-value object and a format string, then runs
 * showDate or showTime on the UI thread, where dialogs must be created. After the date dialog is
 * shown, showDate can hide its year, month or day spinners; it finds the DatePicker by searching
 * the window's view tree recursively. Each dialog's listener answers through the callback context
 * captured when that dialog was built.
 */
package bingo.touch.newcore.plugins.wheel;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import bingo.touch.newcore.ExCordovaPlugin;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateTimePickerPlugin extends ExCordovaPlugin {
    private static String TAG = "DateTimePickerPlugin";
    private CallbackContext callbackContext;

    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        // Both actions need an object at index 0 and a string at index 1. If either is missing,
        // JSONException is thrown before the action is checked, even for unknown actions.
        final JSONObject defaultValue = args.getJSONObject(0);
        final String format = args.getString(1);
        if (action.equals("date")) {

            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The field is set again on the UI thread just before showDate reads it,
                        // so the dialog answers this call's context even if another execute ran in
                        // between.
                        DateTimePickerPlugin.this.callbackContext = callbackContext;
                        showDate(defaultValue, format);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;
        }
        if (action.equals("time")) {
            // Without a third argument, the clock defaults to 24-hour mode.
            final boolean is24Hours = args.length() > 2 ? args.getBoolean(2) : true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        DateTimePickerPlugin.this.callbackContext = callbackContext;
                        showTime(defaultValue, format, is24Hours);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;
        }
        // Unknown actions return false so the caller is told the action is invalid.
        return false;
    }

    private void showDate(JSONObject defaultValue, final String format) throws JSONException {
        // Copied into a final local so the listener keeps replying to this dialog's caller even
        // after a later call replaces the field.
        final CallbackContext callbackContext = this.callbackContext;
        int year = defaultValue.getInt("year");
        // The caller sends months 1 to 12 while the dialog counts from 0, so month 3 becomes 2
        // here and onDateSet adds 1 back.
        int month = defaultValue.getInt("month") - 1;
        int day = defaultValue.getInt("day");
        DatePickerDialog dateDialog = new DatePickerDialog((Context) cordova, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                JSONObject response = new JSONObject();
                int month = monthOfYear + 1;
                try {
                    response.put("year", year);
                    response.put("month", month);
                    response.put("day", dayOfMonth);
                    // The parts are not zero-padded: month 3 and day 7 give a string ending in
                    // "-3-7".
                    response.put("full", year + "-" + month + "-" + dayOfMonth);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(response);
            }
        }, year, month, day);
        dateDialog.setTitle("请选择日期");
        dateDialog.show();
        // The search runs only after show(), because the dialog's view tree exists by then. If no
        // DatePicker is found, all fields stay visible.
        DatePicker dp = findDatePicker((ViewGroup) dateDialog.getWindow().getDecorView());
        // 按格式隐藏不需要的年/月/日字段（0:年 1:月 2:日）
        if (dp != null) {
            // Formats match case-insensitively. "yyyy-mm" hides the day, "mm-dd" hides the year,
            // and any other format, such as "yyyy-mm-dd", leaves all three visible.
            if (format.equalsIgnoreCase("yyyy-mm") || format.equalsIgnoreCase("yyyy:mm")) {
                ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
            } else if (format.equalsIgnoreCase("yyyy")) {
                (((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(1)).setVisibility(View.GONE);
                ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
            } else if (format.equalsIgnoreCase("mm")) {
                ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(0).setVisibility(View.GONE);
                ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
            } else if (format.equalsIgnoreCase("dd")) {
                ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(0).setVisibility(View.GONE);
                ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
            } else if (format.equalsIgnoreCase("mm-dd") || format.equalsIgnoreCase("mm:dd")) {
                ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(0).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Depth-first search that returns the first DatePicker it finds, or null when there is none or
     * a lookup throws.
     */
    private DatePicker findDatePicker(ViewGroup parent) {
        try {
            if (parent != null) {
                int count = parent.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = parent.getChildAt(i);
                    DatePicker result;
                    if (child instanceof DatePicker) {
                        result = (DatePicker) child;
                        return result;
                    } else if (child instanceof ViewGroup) {
                        result = findDatePicker((ViewGroup) child);
                        if (result != null)
                            return result;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void showTime(JSONObject defaultValue, final String format, final boolean is24Hours) throws JSONException {
        final CallbackContext callbackContext = this.callbackContext;
        int hour = defaultValue.getInt("hour");
        int minute = defaultValue.getInt("minute");
        TimePickerDialog timeDialog = new TimePickerDialog((Context) cordova, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                JSONObject response = new JSONObject();
                try {
                    response.put("hour", hourOfDay);
                    response.put("minute", minute);
                    // Only "hh:mm" and "hh-mm" add a "full" string, again without padding, so hour
                    // 9 and minute 5 give "9:5". Any other format returns hour and minute alone.
                    if(format.equalsIgnoreCase("hh:mm")){
                        response.put("full", hourOfDay + ":" + minute);
                    }
                    else if(format.equalsIgnoreCase("hh-mm")){
                        response.put("full", hourOfDay + "-" + minute);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(response);
            }
        }, hour, minute, is24Hours);
        timeDialog.setTitle("请选择时间");
        timeDialog.show();
    }
}
