/*
 * Shows the contents of network log files in a read-only text view, with a back control and a
 * button that copies the whole text to the clipboard. The files are read on a new background
 * thread started from onViewCreated, and the combined result is posted back to textView on the UI
 * thread.
 */
package com.quaviro.sled.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.common.R;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.view.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Pattern;

public class LogNetworkInfoFragment extends CMBaseFragment {

    protected View backView;
    protected View copyView;
    protected TextView textView;

    @Override
    protected View onCreateView2(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        return paramLayoutInflater.inflate(R.layout.log_network_info_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reading the files here keeps file I/O off the UI thread; only the final setText runs
        // there.
        new Thread(){
            @Override
            public void run() {
                super.run();
                String text;
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    File file = new File(AppGlobal.sdcardDir+ "NetworkLog/");
                    File[] sonFiles = file.listFiles();
                    // listFiles returns null when the folder is missing or unreadable, which
                    // leaves the text empty instead of failing.
                    if(sonFiles != null){
                        for (int i = 0; i <  sonFiles.length; i++){
                            // The match covers the whole name and needs at least one digit after
                            // "log", so log12.txt is read while log.txt and log3.txt.bak are
                            // skipped. Files are appended in the order listFiles returns them,
                            // each followed by a dashed separator.
                            Pattern pattern = Pattern.compile("^log(\\d+).txt$");
                            File sonFile = sonFiles[i];
                            String fileName = sonFile.getName();
                            if(Pattern.matches(pattern.pattern(), fileName)){
                                String logText = InputStreamUtil.readToEnd(new FileInputStream(sonFile));
                                stringBuilder.append(logText+ "\n\n--------------------------------------------\n\n");
                            }
                        }
                    }
                    text = stringBuilder.toString();
                } catch (Throwable e) {
                    e.printStackTrace();
                    text = "加载失败！";
                }

                // Copied into a final local so the anonymous Runnable can capture it.
                final String finalText = text;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(finalText);
                    }
                });
            }
        }.start();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        copyView = findViewById(R.id.copy_view);
        textView = (TextView) findViewById(R.id.text_view);
        // The text view is made read-only before any content arrives.
        ViewUtil.makeReadOnlyTextView(textView);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the view currently shows, so before loading finishes it copies
                // the view's existing content.
                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(textView.getText());
                Toast.makeText(getActivity(), "已复制到粘贴板", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
