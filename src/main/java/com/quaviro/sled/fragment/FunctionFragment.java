/*
 * A settings screen listing communication features. Back closes the hosting activity. The email,
 * voice, message, chat and offline rows all show the same notice dialog with a single confirm
 * button. Views are looked up in initViews and get their listeners in initListeners, which relies
 * on that lookup having run first. Row taps reach the single onClick, which dispatches on view id.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.DialogUtil;

public class FunctionFragment extends CMBaseFragment implements View.OnClickListener {


    private Button backBtn;

    private LinearLayout emailLlyt;
    private LinearLayout voiceLlyt;
    private LinearLayout messageLlyt;
    private LinearLayout chatLlyt;
    private LinearLayout offlineLlyt;
    private LinearLayout createLlyt;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters are not applied.
        return inflater.inflate(R.layout.activity_settings_function_layout,null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backBtn = (Button) findViewById(R.id.back_btn);

        emailLlyt = (LinearLayout) findViewById(R.id.email_llyt);
        voiceLlyt = (LinearLayout) findViewById(R.id.voice_llyt);
        messageLlyt = (LinearLayout) findViewById(R.id.message_llyt);
        chatLlyt = (LinearLayout) findViewById(R.id.chat_llyt);
        offlineLlyt = (LinearLayout) findViewById(R.id.offline_llyt);
        createLlyt = (LinearLayout) findViewById(R.id.create_llyt);

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Each row shares this fragment as its listener, which keeps the dispatch in onClick.
        backBtn.setOnClickListener(this);
        emailLlyt.setOnClickListener(this);
        voiceLlyt.setOnClickListener(this);
        messageLlyt.setOnClickListener(this);
        chatLlyt.setOnClickListener(this);
        offlineLlyt.setOnClickListener(this);
        createLlyt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id==R.id.back_btn){
            // Closes the whole hosting activity, not just this fragment.
            getActivity().finish();
        }else if (id==R.id.email_llyt){
            // The same title, message and button are repeated for each of the five feature rows.
            DialogUtil.showDialog(getActivity(), "温馨提示", "此功能正在努力研发中！", "确定");
        }else if (id==R.id.voice_llyt){
            DialogUtil.showDialog(getActivity(), "温馨提示", "此功能正在努力研发中！", "确定");
        }else if (id==R.id.message_llyt){
            DialogUtil.showDialog(getActivity(), "温馨提示", "此功能正在努力研发中！", "确定");
        }else if (id==R.id.chat_llyt){
            DialogUtil.showDialog(getActivity(), "温馨提示", "此功能正在努力研发中！", "确定");
        }else if (id==R.id.offline_llyt){
            DialogUtil.showDialog(getActivity(), "温馨提示", "此功能正在努力研发中！", "确定");
        }else if (id==R.id.create_llyt){
        }
    }
}
