/*
 * Builds a date or time picker as an AlertDialog of wheel views and reports the confirmed choice
 * to a callback as a JSONObject. Callers configure it through chained setters (year range,
 * defaults, title, formats, type) and then call showDate, which opens the date picker or the time
 * picker depending on mTimeType. Wheel listeners copy each wheel's index into the mSelected
 * fields, and the positive button reads those fields to build the result. The confirmed values are
 * written back into the mDefault fields, so the next dialog opens on the last choice.
 */
package view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bingo.touch.newcore.plugins.wheel.ArrayWheelAdapter;
import bingo.touch.newcore.plugins.wheel.NumericWheelAdapter;
import bingo.touch.newcore.plugins.wheel.OnWheelChangedListener;
import bingo.touch.newcore.plugins.wheel.WheelView;

import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.OneSelectView;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectTimeView
{
    
    public static final String TIME_TYPE_YMD = "TIME_TYPE_YMD";//年月日
    public static final String TIME_TYPE_HM = "TIME_TYPE_HM";//时分
    public static final String TIME_TYPE_YMDHM = "TIME_TYPE_YMDHM";//年月日时分
    
    private Context mContext;
    private OneSelectView.OnSelectCallback mSelectCallback;
    
    /**
     * Bounds of the year wheel; both start at 0, so setMinYear and setMaxYear must be called
     * before the date picker is shown, and the default year must lie between them.
     */
    private int mMinYear;
    private int mMaxYear;
    
    private String mDateFormat = "yyyy-MM-dd";
    private String mTimeFormat = "HH:mm";
    
    /**
     * Initial wheel positions; a value of 0 counts as unset and is replaced by the current date or
     * time when a dialog opens. The month is zero-based, as in Calendar.MONTH.
     */
    private int mDefaultYear;
    private int mDefaultMonth;
    private int mDefaultDay;
    private int mDefaultHour;
    private int mDefaultMin;
    
    /**
     * Last values reported by the wheel listeners. The year is an index offset from mMinYear, the
     * month a zero-based index, and the day a day-of-month number starting at 1.
     */
    private int mSelectedYear;
    private int mSelectedMonth;
    private int mSelectedDay;
    private int mSelectedHour;
    private int mSelectedMin;
    /**
     * Labels for the month wheel, filled with "1" to "12" each time the date picker opens, so
     * wheel index 0 is shown and reported as "1".
     */
    private String[] mMonths = new String[12];
    private String mTitle;
    private String mTimeType = TIME_TYPE_YMD;
    
    public SelectTimeView(Context context)
    {
        mContext = context;
    }
    
    /**
     * Only the date and time types are dispatched here; for any other value of mTimeType, no
     * dialog is opened.
     */
    public void showDate()
    {
        if(TIME_TYPE_YMD.equals(mTimeType))
        {
            showDateSelect();
        }
        else if(TIME_TYPE_HM.equals(mTimeType))
        {
            showTimeSelect();
        }
    }
    
    private void showTimeSelect()
    {
        Calendar cal = Calendar.getInstance();
        // The hour and minute wheels start at 0, so wheel index equals the value and the default
        // can be passed straight to setCurrentItem.
        if(mDefaultHour == 0)
            mDefaultHour = cal.get(Calendar.HOUR_OF_DAY);
        if(mDefaultMin == 0)
            mDefaultMin = cal.get(Calendar.MINUTE);
        
        WheelView hours = new WheelView(mContext);
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(mContext, 0, 23);
        hours.setViewAdapter(hourAdapter);
        hours.addChangingListener(new OnWheelChangedListener()
        {
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                mSelectedHour = newValue;
            }
        });
        
        
        WheelView mins = new WheelView(mContext);
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(mContext, 0, 59, "%02d");
        mins.setViewAdapter(minAdapter);
        // Cyclic, so scrolling past 59 wraps back to 00; the hour wheel is not cyclic and stops at
        // 0 and 23.
        mins.setCyclic(true);
        mins.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                mSelectedMin = newValue;
            }
        });
        
        // Both wheels get the same width, converted by UnitConverter from 100 in the unit given by
        // the second argument.
        hours.setLayoutParams(new ViewGroup.LayoutParams((int)UnitConverter.applyDimension(mContext, 1, 100), ViewGroup.LayoutParams.WRAP_CONTENT));
        mins.setLayoutParams(new ViewGroup.LayoutParams((int)UnitConverter.applyDimension(mContext, 1, 100), ViewGroup.LayoutParams.WRAP_CONTENT));
        
        LinearLayout layout = new LinearLayout(mContext);
        layout.setGravity(Gravity.CENTER);
        layout.addView(hours);
        layout.addView(mins);
        
        hours.setCurrentItem(mDefaultHour);
        mins.setCurrentItem(mDefaultMin);
    
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
        build.setView(layout);
        build.setTitle(TextUtils.isEmpty(mTitle) ? "时间选择" : mTitle);
        build.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The format is compared case-insensitively, so the default "HH:mm" matches
                // "hh:mm"; hour 14 and minute 30 give "full" = "14:30". Any format other than the
                // two listed leaves "full" out of the result.
                JSONObject data = new JSONObject();
                try
                {
                    data.put("hour", mSelectedHour);
                    data.put("minute", mSelectedMin);
                    if(mTimeFormat.equalsIgnoreCase("hh:mm"))
                    {
                        data.put("full", mSelectedHour + ":" + mSelectedMin);
                    }
                    else if(mTimeFormat.equalsIgnoreCase("hh-mm"))
                    {
                        data.put("full", mSelectedHour + "-" + mSelectedMin);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Saving the selection as the default makes the next showTimeSelect open on it
                // instead of the current time.
                mDefaultHour = mSelectedHour;
                mDefaultMin = mSelectedMin;
                if(mSelectCallback != null)
                    mSelectCallback.success(data);
            }
        });
        build.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        build.show();
    }
    
    /**
     * Builds three wheels for year, month and day; any change to year or month rebuilds the day
     * wheel so its length matches that month.
     */
    private void showDateSelect()
    {
        for(int i = 0; i < mMonths.length; i++)
        {
            mMonths[i] = String.valueOf(i + 1);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar.MONTH is zero-based, which matches the month wheel index and the mMonths array.
        if(mDefaultYear == 0)
            mDefaultYear = cal.get(Calendar.YEAR);
        if(mDefaultMonth == 0)
            mDefaultMonth = cal.get(Calendar.MONTH);
        if(mDefaultDay == 0)
            mDefaultDay = cal.get(Calendar.DAY_OF_MONTH);
    
        // The year is tracked as a wheel index: with mMinYear 2000 and a default of 2024, the
        // index is 24.
        mSelectedYear = mDefaultYear - mMinYear;
        mSelectedMonth = mDefaultMonth;
        mSelectedDay = mDefaultDay;
        
        final WheelView month = new WheelView(mContext);
        final WheelView year = new WheelView(mContext);
        final WheelView day = new WheelView(mContext);
        year.setLayoutParams(new ViewGroup.LayoutParams(240, ViewGroup.LayoutParams.WRAP_CONTENT));
        month.setLayoutParams(new ViewGroup.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT));
        day.setLayoutParams(new ViewGroup.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // The last argument picks which item the adapter highlights, here the default month.
        DateArrayAdapter monthAdapter = new DateArrayAdapter(mContext, mMonths, mDefaultMonth);
        month.setViewAdapter(monthAdapter);
        month.setCurrentItem(mDefaultMonth);
        month.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                // updateDays reads the year and month from the wheels themselves, so it sees the
                // new month even though mSelectedMonth is set after it.
                updateDays(year, month, day);
                mSelectedMonth = newValue;
            }
        });
        
        // The year adapter covers mMinYear to mMaxYear inclusive and highlights the default year's
        // index.
        DateNumericAdapter yearAdapter = new DateNumericAdapter(mContext, mMinYear, mMaxYear, (mDefaultYear - mMinYear));
        year.setViewAdapter(yearAdapter);
        year.setCurrentItem(mDefaultYear - mMinYear);
        year.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays(year, month, day);
                mSelectedYear = newValue;
            }
        });
        
        // The day wheel gets its adapter from updateDays, so it has to run before the default day
        // can be selected; the day wheel index is the day minus 1.
        updateDays(year, month, day);
        day.setCurrentItem(mDefaultDay - 1);
        day.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                // Convert the zero-based wheel index back to a day of the month, so index 0
                // becomes day 1.
                mSelectedDay = newValue + 1;
            }
        });
        
        LinearLayout layout = new LinearLayout(mContext);
        layout.setGravity(Gravity.CENTER);
        layout.addView(year);
        layout.addView(month);
        layout.addView(day);
        
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
        build.setView(layout);
        build.setTitle(TextUtils.isEmpty(mTitle) ? "日期选择" : mTitle);
        build.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                JSONObject data = new JSONObject();
                try
                {
                    // The year is rebuilt from its index (2000 + 24 = 2024), and the month is
                    // reported as its label, so zero-based index 2 becomes "3".
                    data.put("year", mMinYear + mSelectedYear);
                    data.put("month", mMonths[mSelectedMonth]);
                    data.put("day", mSelectedDay);
                    // The default "yyyy-MM-dd" matches case-insensitively; March 5th 2024 gives
                    // "2024-3-5", and a colon format gives "2024:3:5". Other formats leave "full"
                    // out of the result.
                    if(mDateFormat.equalsIgnoreCase("yyyy-mm-dd"))
                    {
                        data.put("full", (mMinYear + mSelectedYear) + "-" + mMonths[mSelectedMonth] + "-" + mSelectedDay);
                    }
                    else if(mDateFormat.equalsIgnoreCase("yyyy:mm:dd"))
                    {
                        data.put("full", (mMinYear + mSelectedYear) + ":" + mMonths[mSelectedMonth] + ":" + mSelectedDay);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Storing the month as an index and the year as an absolute value keeps the same
                // forms used for the defaults when the picker is next opened.
                mDefaultDay = mSelectedDay;
                mDefaultMonth = mSelectedMonth;
                // the year wheel index is an offset from mMinYear
                mDefaultYear = mMinYear + mSelectedYear;
                if(mSelectCallback != null)
                    mSelectCallback.success(data);
            }
        });
        build.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        build.show();
    }
    
    /**
     * Updates day wheel. Sets max days according to selected month and year
     */
    private void updateDays(WheelView year, WheelView month, WheelView day) {
        // Today's day number is read before the calendar is moved, and it is used only to
        // highlight that day in the rebuilt wheel.
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        // Setting the day to 1 before changing the year and month keeps the calendar from rolling
        // into the next month; for example, on the 31st, moving to a 30-day month would otherwise
        // overflow.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, mMinYear + year.getCurrentItem());
        calendar.set(Calendar.MONTH, month.getCurrentItem());
        // Length of the chosen month: February 2024 gives 29, April gives 30.
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A fresh adapter replaces the old one, so the wheel shows days 1 to maxDays; the
        // highlighted index is today - 1.
        DateNumericAdapter dayAdapter = new DateNumericAdapter(mContext, 1, maxDays, today - 1);
        day.setViewAdapter(dayAdapter);
        // Keeps the selected day in range: if the 31st (index 30) was chosen and the new month has
        // 30 days, min(30, 31) = 30 selects index 29.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
    }
    
    /**
     * A numeric adapter that gives the item at index currentValue the highlight colour. getItem
     * records the index before delegating to the superclass, so a configureTextView call made
     * while that item is built can compare it.
     */
    private class DateNumericAdapter extends NumericWheelAdapter
    {
        // Index of current item
        int currentItem;
        // Index of item to be highlighted
        int currentValue;
        
        public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
            super(context, minValue, maxValue);
            this.currentValue = current;
        }
        
        /**
         * The colour is applied only when the index last stored by getItem equals the highlighted
         * index; other items keep the superclass styling.
         */
        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            if (currentItem == currentValue) {
                view.setTextColor(0xFF0000F0);
            }
        }
        
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    }
    
    /**
     * Works the same way as DateNumericAdapter but over string labels; it is used for the month
     * wheel.
     */
    private class DateArrayAdapter extends ArrayWheelAdapter<String>
    {
        // Index of current item
        int currentItem;
        // Index of item to be highlighted
        int currentValue;
        
        public DateArrayAdapter(Context context, String[] items, int current) {
            super(context, items);
            this.currentValue = current;
        }
        
        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            if (currentItem == currentValue) {
                view.setTextColor(0xFF0000F0);
            }
        }
        
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    }
    
    public OneSelectView.OnSelectCallback getSelectCallback()
    {
        return mSelectCallback;
    }
    
    /**
     * Each setter returns this, so a picker can be configured in one chained expression before
     * showDate.
     */
    public SelectTimeView setSelectCallback(OneSelectView.OnSelectCallback selectCallback)
    {
        this.mSelectCallback = selectCallback;
        return this;
    }
    
    public int getMinYear()
    {
        return mMinYear;
    }
    
    public SelectTimeView setMinYear(int minYear)
    {
        this.mMinYear = minYear;
        return this;
    }
    
    public int getMaxYear()
    {
        return mMaxYear;
    }
    
    public SelectTimeView setMaxYear(int maxYear)
    {
        this.mMaxYear = maxYear;
        return this;
    }
    
    public String getDateFormat()
    {
        return mDateFormat;
    }
    
    public SelectTimeView setDateFormat(String dateFormat)
    {
        this.mDateFormat = dateFormat;
        return this;
    }
    
    public String getTimeFormat()
    {
        return mTimeFormat;
    }
    
    public SelectTimeView setTimeFormat(String timeFormat)
    {
        this.mTimeFormat = timeFormat;
        return this;
    }
    
    public int getDefaultYear()
    {
        return mDefaultYear;
    }
    
    public SelectTimeView setDefaultYear(int defaultYear)
    {
        this.mDefaultYear = defaultYear;
        return this;
    }
    
    public int getDefaultMonth()
    {
        return mDefaultMonth;
    }
    
    public SelectTimeView setDefaultMonth(int defaultMonth)
    {
        this.mDefaultMonth = defaultMonth;
        return this;
    }
    
    public int getDefaultDay()
    {
        return mDefaultDay;
    }
    
    public SelectTimeView setDefaultDay(int defaultDay)
    {
        this.mDefaultDay = defaultDay;
        return this;
    }
    
    public int getDefaultHour()
    {
        return mDefaultHour;
    }
    
    public SelectTimeView setDefaultHour(int defaultHour)
    {
        this.mDefaultHour = defaultHour;
        return this;
    }
    
    public int getDefaultMin()
    {
        return mDefaultMin;
    }
    
    public SelectTimeView setDefaultMin(int defaultMin)
    {
        this.mDefaultMin = defaultMin;
        return this;
    }
    
    public String getTitle()
    {
        return mTitle;
    }
    
    public SelectTimeView setTitle(String title)
    {
        this.mTitle = title;
        return this;
    }
    
    public String getTimeType()
    {
        return mTimeType;
    }
    
    public SelectTimeView setTimeType(String timeType)
    {
        this.mTimeType = timeType;
        return this;
    }
    
    /**
     * The month is zero-based, like Calendar.MONTH, and a 0 in any argument is replaced by today's
     * value when the picker opens.
     */
    public SelectTimeView setDefaultDate(int year, int month, int day)
    {
        mDefaultYear = year;
        mDefaultMonth = month;
        mDefaultDay = day;
        return this;
    }
}
