/*
 * Shows and saves the message alert settings: sound, vibration and a do-not-disturb period with
 * start and end times. onCreateView2 creates the SettingApi and inflates the layout. initViews
 * loads the current values from UserSettingUtil and settingApi into the switches and time labels.
 * initListeners connects three things: the two plain switches to onChanged, the do-not-disturb
 * switch to a listener that saves the flag and slides the time rows in or out, and each time row
 * to setTime. setTime opens a picker dialog and, on confirm, writes the HH:mm text to the label
 * and passes it to a callback that stores it.
 */
package com.quaviro.sled.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.animate.SlideAnimationWrapper;
import com.quaviro.sled.module.SettingApi;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UserSettingUtil;
import com.quaviro.sled.view.DatetimePickerView;
import com.quaviro.sled.view.SwitchView1;
import com.quaviro.sled.view.ViewUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 信息提醒
 */

public class MessageAlertSettingFragment extends CMBaseFragment implements View.OnClickListener,
        SwitchView1.OnCheckedChangedListener {

    private ImageView backImg;
    private SwitchView1 soundSwitch;
    private SwitchView1 vibratSwitch;
    private LinearLayout soundLlyt;
    private LinearLayout vibratLlyt;
    /**
     * Created in onCreateView2, then used by initViews to read and by onChanged to write the sound
     * and vibration states.
     */
    private SettingApi settingApi;


    protected SwitchView1 noDisturbingSwitch;
    protected View noDisturbingTimeLayout;
    protected View noDisturbingStartTimeLayout;
    protected TextView noDisturbingStartTimeView;
    protected View noDisturbingEndTimeLayout;
    protected TextView noDisturbingEndTimeView;
    /**
     * Shows and hides noDisturbingTimeLayout; initViews gives it its starting state and the
     * do-not-disturb listener calls show or hide.
     */
    protected SlideAnimationWrapper slideAnimationWrapper = new SlideAnimationWrapper();


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned here because initViews reads the switch states through settingApi, so that read
        // depends on this line having run first.
        settingApi = new SettingApi();
        return inflater.inflate(R.layout.activity_settings_message_alert_settings_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backImg = (ImageView) findViewById(R.id.back_img);
        soundSwitch = (SwitchView1) findViewById(R.id.sound_switch);
        vibratSwitch = (SwitchView1) findViewById(R.id.vibrate_switch);
        soundLlyt = (LinearLayout)findViewById(R.id.sound_llyt);
        vibratLlyt = (LinearLayout)findViewById(R.id.vibrate_llyt);
        noDisturbingSwitch = (SwitchView1) findViewById(R.id.no_disturbing_switch);
        noDisturbingTimeLayout = findViewById(R.id.no_disturbing_time_layout);
        noDisturbingStartTimeLayout = findViewById(R.id.no_disturbing_start_time_layout);
        noDisturbingStartTimeView = (TextView) findViewById(R.id.no_disturbing_start_time_view);
        noDisturbingEndTimeLayout = findViewById(R.id.no_disturbing_end_time_layout);
        noDisturbingEndTimeView = (TextView) findViewById(R.id.no_disturbing_end_time_view);

        // The stored times go in as label text, and setTime later parses that same text with the
        // HH:mm pattern.
        noDisturbingSwitch.setChecked(UserSettingUtil.isNoDisturbing(), false);
        noDisturbingStartTimeView.setText(UserSettingUtil.getNoDisturbingStartTime());
        noDisturbingEndTimeView.setText(UserSettingUtil.getNoDisturbingEndTime());
        // The time layout takes its starting state from the switch value set just above, so the
        // flag, the switch and the layout agree on first display.
        slideAnimationWrapper.setViewBeforeLayout(noDisturbingTimeLayout, noDisturbingSwitch.isChecked());
        View[] views = new View[]{soundLlyt, vibratLlyt};
        ViewUtil.setItemStyle(views, ViewUtil.BG_RES2);

        // Sound and vibration switches start from the values settingApi holds for the hosting
        // activity.
        soundSwitch.setChecked(settingApi.getSoundState(getActivity()), false);
        vibratSwitch.setChecked(settingApi.getVibrateState(getActivity()), false);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backImg.setOnClickListener(this);
        soundSwitch.setOnCheckedChangedListener(this);
        vibratSwitch.setOnCheckedChangedListener(this);
        noDisturbingSwitch.setOnCheckedChangedListener(new SwitchView1.OnCheckedChangedListener() {
            @Override
            public void onChanged(View view, boolean isChecked) {
                // The flag is saved before the animation runs, so the stored value follows the
                // switch even while the rows are still sliding.
                UserSettingUtil.setNoDisturbing(isChecked);
                if(isChecked){
                    slideAnimationWrapper.show();
                }else{
                    slideAnimationWrapper.hide();
                }
            }
        });
        noDisturbingStartTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both time rows use the same picker dialog; only the callback differs, storing
                // the chosen HH:mm string as the start or the end time.
                setTime("开始时间", noDisturbingStartTimeView, new Method.Action1<String>() {
                    @Override
                    public void invoke(String value) {
                        UserSettingUtil.setNoDisturbingStartTime(value);
                    }
                });
            }
        });

        noDisturbingEndTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTime("结束时间", noDisturbingEndTimeView, new Method.Action1<String>() {
                    @Override
                    public void invoke(String value) {
                        UserSettingUtil.setNoDisturbingEndTime(value);
                    }
                });
            }
        });
    }

    /**
     * 修改时间
     */
    protected void setTime(String title, final TextView targetView, final Method.Action1<String> callback) {
        // One formatter both parses the current label and formats the picked date, so labels and
        // stored values keep the two-digit hour:minute shape, e.g. 7:05 is written back as 07:05.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Date date = null;
        try {
            date = simpleDateFormat.parse(targetView.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
            date.setMinutes(0);
            date.setSeconds(0);
        }
        final DatetimePickerView datetimePickerView = new DatetimePickerView(getActivity(), date, simpleDateFormat);

        AlertDialog.Builder aDialog = new AlertDialog.Builder(getActivity());

        aDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Only the confirm button changes anything: it updates the label first and then
                // hands the same string to the callback, which may be null.
                Date date = datetimePickerView.getSelectedDate();
                String value = simpleDateFormat.format(date);
                targetView.setText(value);
                if (callback != null)
                    callback.invoke(value);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            // Cancel closes the dialog and leaves both the label and the stored setting as they
            // were.
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        }).setView(datetimePickerView).setTitle(title).create().show();


    }

    /**
     * v must be a SwitchView1; onChanged only calls this for the sound and vibration switch ids,
     * which hold that type.
     */
    private void setting(View v, boolean state){
        SwitchView1 mSwitch = (SwitchView1) v;
        if(state) {
            mSwitch.setChecked(true, false);
        }else {
            mSwitch.setChecked(false, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back image is registered with this listener, and it closes the screen.
        int id = v.getId();
        if (id == R.id.back_img) {
            finish();
        }
    }

    @Override
    public void onChanged(View v, boolean state) {
        // Covers only the sound and vibration switches, because the do-not-disturb switch has its
        // own listener; each branch updates the switch and then saves the state through
        // settingApi.
        int id = v.getId();
        if (id == R.id.sound_switch) {
            setting(v, state);
            settingApi.setSoundState(getActivity(), state);
        } else if (id == R.id.vibrate_switch) {
            setting(v, state);
            settingApi.setVibrateState(getActivity(), state);
        }
    }
}
