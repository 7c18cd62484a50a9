/*
 * Downloads a remote file into a local disk directory and opens it, with save and open actions
 * offered through an action sheet. The URL, group id, name and size come from intent extras.
 * initData maps the URL through Md5FileNameGenerator, so the same URL always lands on the same
 * local file and onViewCreated can skip the download when that file is already present. Otherwise
 * download starts a thread that runs downloadCore. downloadCore streams the body into a ".tmp"
 * file and keeps the byte position and ETag in a DiskFileDownloadModel keyed by URL, so a later
 * run can resume with a Range request. downloadComplete then renames the temp file on the UI
 * thread and opens it.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskFileDownloadModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheet;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RemoteFileOpenFragment extends CMBaseFragment{

    /**
     * Resolved once, when the class loads, and shared by every instance.
     */
    public static final String DOWNLOAD_DIR = DirectoryUtil.getDiskDirectory();
    protected Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();

    protected View backView, optionView;
    protected TextView titleView;
    protected View bodyView;
    protected TextView nameView;
    protected ProgressBar progressBar;
    protected View tipsView;

    protected int resType;
    protected long size;
    protected String fileName;
    protected String rawFileName;
    protected String url;
    protected String groupId;
    protected String filePath;
    /**
     * Only tmpFile is written during a transfer, and it becomes file through the rename in
     * downloadComplete, so file.exists() is the test this class uses for "download finished".
     */
    protected File file, tmpFile;
    /**
     * Set by finish on the UI thread and read by the download thread after each chunk, which ends
     * the copy loop.
     */
    protected boolean isCancel;


    /**
     * Resume record for the current URL; it stays null until downloadCore looks it up or creates
     * it.
     */
    protected DiskFileDownloadModel model;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData runs before the layout is inflated, so the paths and rawFileName are set before
        // onViewCreated and the view setup read them.
        initData();
        return inflater.inflate(R.layout.remote_file_open_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A file already on disk means an earlier run finished, so the tips are shown instead of
        // starting a new download.
        if(!file.exists()){
            download();
            progressBar.setVisibility(View.VISIBLE);
            tipsView.setVisibility(View.GONE);
        }else{
            progressBar.setVisibility(View.GONE);
            tipsView.setVisibility(View.VISIBLE);
        }
    }

    protected void initData(){
        Intent intent = getIntent();
        resType = intent.getIntExtra("resType", -1);
        url = intent.getStringExtra("url");
        groupId = intent.getStringExtra("groupId");
        rawFileName = intent.getStringExtra("fileName");
        size = intent.getLongExtra("size", 0);
        // new File(rawFileName).getName() drops any directory part, so a raw name "a/b/report.pdf"
        // gives "<hash>_report.pdf"; with no raw name the hash alone is used.
        fileName = fileNameGenerator.generate(url);
        if(!TextUtils.isEmpty(rawFileName)){
            fileName += "_" + new File(rawFileName).getName();
        }
        filePath = new StringBuilder(DOWNLOAD_DIR).append(File.separator).append(fileName).toString();
        file = new File(filePath);
        // The temp file sits beside the target and has the same name plus ".tmp".
        tmpFile = new File(filePath + ".tmp");
    }

    @Override
    protected void initViews(){
        super.initViews();
        backView = findViewById(R.id.back_view);
        optionView = findViewById(R.id.option_view);
        titleView = (TextView) findViewById(R.id.head_bar_title_view);
        bodyView = findViewById(R.id.body_view);
        nameView = (TextView) findViewById(R.id.name_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        tipsView = findViewById(R.id.tips_view);
        // The bar works in percent, which matches the 0–100 value that downloadCore computes.
        progressBar.setMax(100);
        nameView.setText(rawFileName);
    }

    @Override
    protected void initListeners(){
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] texts;
                if (ATCompileUtil.DISK_ENABLED) {
                    texts = new String[]{"保存到" + getResources().getString(R.string._str_disk_name), "另存为", "打开"};
                }else{
                    texts = new String[]{"另存为", "打开"};
                }
                final ActionSheet actionSheet = new ActionSheet(getActivity());
                actionSheet.show(texts, new Method.Action1<Integer>() {
                    public void invoke(Integer which) {
                        // Choices are matched by label rather than index because the first entry
                        // exists only when DISK_ENABLED is set, so the same index means different
                        // actions in the two menus.
                        if (texts[which].equals("保存到" + getResources().getString(R.string._str_disk_name))) {
                            if(file.exists()){
                                // IS_NEW_DISK selects which disk module receives the finished
                                // file.
                                if(ATCompileUtil.IS_NEW_DISK){
                                    ModuleApiManager.getDisk2Api().saveFileToServer(rawFileName, file);
                                }else{
                                    ModuleApiManager.getDiskApi().goDiskSave(getActivity(), 2, 0, file.getAbsolutePath());
                                }
                            }else{
                                Toast.makeText(getActivity(), "下载中，请稍后...", Toast.LENGTH_SHORT).show();
                            }
                        }else if(texts[which].equals("另存为")){
                            if(file.exists()) {
                                ModuleApiManager.getDiskApi().goLocalSave(getActivity(), 2, file.getAbsolutePath());
                            }else{
                                Toast.makeText(getActivity(), "下载中，请稍后...", Toast.LENGTH_SHORT).show();
                            }
                        }else if(texts[which].equals("打开")) {
                            if(file.exists()) {
                                openFile();
                            }else{
                                Toast.makeText(getActivity(), "下载完毕后才能打开，请稍后...", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The sheet is hidden after any choice, including those that only show the
                        // "still downloading" toast.
                        actionSheet.hide();
                    }
                });
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the finished file, the temp file and the resume record, so the next
                // download of this URL starts from byte 0.
                clearDownload();
                Toast.makeText(getActivity(), "清除成功！", Toast.LENGTH_SHORT).show();
            }
        });
        bodyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile();
            }
        });
    }

    @Override
    public void finish() {
        // The flag is raised before the screen closes, so a running download stops after its
        // current chunk and leaves its temp file and record for resuming.
        isCancel = true;
        super.finish();
    }

    protected void download(){
        // The toast is shown on the calling UI thread, and the network work is moved to a new
        // thread.
        Toast.makeText(getActivity(), "开始下载...", Toast.LENGTH_LONG).show();
        new Thread(){
            @Override
            public void run() {
                downloadCore();
            }
        }.start();
    }

    protected void clearDownload(){
        file.delete();
        tmpFile.delete();
        DiskFileDownloadModel.remove(url);
    }

    protected void downloadCore(){
        try {
            // An existing record means an earlier attempt stopped partway; its temp file and
            // position are reused as they are.
            model = DiskFileDownloadModel.get(url);
            if(model == null){
                model = new DiskFileDownloadModel();
                model.setUrl(url);
                model.setFileName(rawFileName);
                model.setPosition(0);
                // On a fresh start, any leftover temp file is truncated, so appended bytes cannot
                // follow stale data.
                if(tmpFile.exists()){
                    tmpFile.delete();
                }
                tmpFile.createNewFile();
            }
            LogPrint.debug(HttpRequestClient.TAG, url);
            HttpRequest httpRequest = HttpRequestClient.createHttpClient();
            RequestContext requestContext = HttpRequestClient.createRequestContext();
            requestContext.setUrl(url);
            requestContext.setType(HttpRequest.HttpType.GET);
            if(!TextUtils.isEmpty(groupId)) {
                requestContext.addHeader("groupId", groupId);
            }
            // Resume headers are sent only when an ETag was stored. For a saved position of 300000
            // the header is "bytes=300000-", and If-Range asks the server to send the whole file
            // instead if the ETag no longer matches.
            if(!TextUtils.isEmpty(model.getServerId())) {
                requestContext.addHeader("Range", "bytes=" + model.getPosition() + "-");
                requestContext.addHeader("If-Range", model.getServerId());
            }
            ResponseContext responseContext = httpRequest.request(requestContext);
            if(responseContext.getStatusCode() >= 200 && responseContext.getStatusCode() < 300){
                // The size is recorded only once, from the first full response, so the percentages
                // on later resumed runs stay relative to the whole file.
                if(model.getSize() == 0){
                    model.setSize(responseContext.getHeaders().getLong("Content-Length"));
                }
                if(TextUtils.isEmpty(model.getServerId())) {
                    model.setServerId(responseContext.getHeaders().getString("ETag"));
                }
                InputStream is = responseContext.getHttpEntity().getContent();
                // A 206 means the range was honoured and the bytes are appended. Any other 2xx
                // carries the full body, so the position is reset and the temp file is
                // overwritten.
                boolean partial = responseContext.getStatusCode() == 206;
                if(!partial){
                    model.setPosition(0);
                }
                FileOutputStream fos = new FileOutputStream(tmpFile, partial);
                try {
                    byte[] bytes = new byte[100 * 1024];
                    int len = -1;
                    do {
                        len = is.read(bytes);
                        // When the stream ends, the download is complete and the method returns;
                        // the finally block still closes both streams.
                        if(len == -1) {
                            downloadComplete();
                            return;
                        }
                        fos.write(bytes, 0, len);
                        // The position is saved after every chunk, so an interrupted transfer
                        // resumes right after the last chunk written.
                        model.setPosition(model.getPosition() + len);
                        model.save();
                        LogPrint.debug(HttpRequestClient.TAG, "p:" + model.getPosition());
                        // The percentage is position over total, for example 51200 of 102400 bytes
                        // gives 50.
                        setProgressBar((int) (100d * model.getPosition() / model.getSize()));
                    } while (isCancel == false);
                }catch (Exception e){
                    e.printStackTrace();
                    // The exception is rethrown after closing, so the outer catch reports the
                    // failure to the user.
                    throw e;
                }finally {
                    is.close();
                    fos.close();
                }
            }else if(responseContext.getStatusCode() == 412 || responseContext.getStatusCode() == 416) {// 412/416：断点续传无法继续，清除记录后重新下载
                DiskFileDownloadModel.remove(url);
                // Clearing the model makes the recursive call create a new record and truncate the
                // temp file, so it requests the file from byte 0 with no resume headers.
                model = null;
                downloadCore();
            }else{
                // Any other status is turned into an exception so it reaches the same failure
                // toast.
                throw new Exception("diskfile download fail!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This runs on the download thread, so the toast is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "下载失败...", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    protected void downloadComplete(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the rename is done, file.exists() is true, and the menu's save and open
                // actions act on the file instead of showing the wait toast.
                tmpFile.renameTo(file);
                DiskFileDownloadModel.remove(url);

                progressBar.setVisibility(View.GONE);
                tipsView.setVisibility(View.VISIBLE);

                openFile();
            }
        });
    }

    protected void setProgressBar(final int progress){
        // Posting to the view moves the update from the download thread onto the UI thread.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }

    protected void openFile(){
        FileUtil.openFile(getActivity(), file.getAbsolutePath());
    }

    /**
     * Reads the whole stream line by line and ends every line, including the last, with "\r\n",
     * whatever the original line endings were. An empty enc uses the platform default charset.
     */
    public static String readToEnd(InputStream in, String enc) throws IOException {
        StringBuilder result = new StringBuilder();
        InputStreamReader isReader;
        if(TextUtils.isEmpty(enc)){
            isReader = new InputStreamReader(in);
        }else {
            isReader = new InputStreamReader(in, enc);
        }
        BufferedReader reader = new BufferedReader(isReader);
        String s = reader.readLine();
        while (s != null){
            result.append(s).append("\r\n");
            s = reader.readLine();
        }
        return result.toString();
    }
}
