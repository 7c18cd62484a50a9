/*
 * Lists the entries of one local directory as FileBean items, folders first and then files
 * filtered by the inherited mime value, and answers each item operation by reporting back to the
 * hosting activity. The base class calls the dealOperate hooks and initData, using the path, mime
 * and mContext state it holds. Browse opens OperateDiskFileFragment and expects a result. Send and
 * upload first ask for confirmation in a dialog, while choice returns at once; each then sets
 * RESULT_OK with an intent and finishes the activity.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalFileListFragment extends BaseListFragment {


    @Override
    protected void dealOperateBrowseType(FileBean model) {
        Intent intent = NormalFragmentActivity.makeIntent(mContext, OperateDiskFileFragment.class);
        intent.putExtra("file_bean",model);
        intent.putExtra("disk_path",path);
        // The activity, not this fragment, starts the screen, so its result comes to the
        // activity's onActivityResult under request code 11.
        getActivity().startActivityForResult(intent,11);
    }

    @Override
    protected void dealOperateSendMsgType(final FileBean model) {
        new CommonDialog(getActivity()).showCommonDialog("发送文件", "是否发送文件\n" + model.getFile_name() + "？", new Method.Action1<String>() {
            @Override
            public void invoke(String obj) {
                Intent intent = new Intent();
                // True here and false in dealOperateChoiceType, so the receiver can tell a sent
                // local file from a chosen one while reading the same path, name, size and
                // extension keys.
                intent.putExtra("is_local", true);
                intent.putExtra("path", model.getFile_path());
                intent.putExtra("name", model.getFile_name());
                intent.putExtra("size", model.getFile_size());
                intent.putExtra("extension", FileUtil.getFileExtentions(model.getFile_name()));
                getActivity().setResult(FragmentActivity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
    }

    @Override
    protected void dealOperateSaveType() {

    }

    @Override
    protected void dealOperateLookType() {

    }

    @Override
    protected void dealOperateChoiceType(FileBean model) {
        Intent intent = new Intent();
        intent.putExtra("is_local", false);
        intent.putExtra("path", model.getFile_path());
        intent.putExtra("name", model.getFile_name());
        intent.putExtra("size", model.getFile_size());
        intent.putExtra("extension", FileUtil.getFileExtentions(model.getFile_name()));
        getActivity().setResult(FragmentActivity.RESULT_OK, intent);
        getActivity().finish();
    }



    @Override
    protected void dealOperateUpLoadType(final FileBean model) {
        showMakeSureUpLoadDialog(model.getFile_path());
    }


    private void showMakeSureUpLoadDialog(final String localPath) {
        // The dialog shows only the file name, but the intent returns the full local path under
        // local_path.
        final String filename = FileUtil.fileName(localPath);
        new CommonDialog(getActivity()).showCommonDialog("上传文件", "是否上传该文件\n" + filename + "？", new Method.Action1<String>() {
            @Override
            public void invoke(String obj) {
                Intent intent = new Intent();
                intent.putExtra("local_path", localPath);
                getActivity().setResult(FragmentActivity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
    }




    @Override
    protected List<FileBean> initData(String path){
        List<FileBean> resultList = new ArrayList<>();
        List<FileBean> files = new ArrayList<>();
        if(path!= null && !path.equals("")){
            File currentFile = new File(path);
            if(currentFile != null){
                File[] fileArray = currentFile.listFiles();
                if(fileArray != null) {
                    if(fileArray.length > 0) {
                        for (File file : fileArray) {
                            FileBean fileBean = new FileBean();
                            // The modification time is formatted once and stored as both date and
                            // time.
                            String nowTime = DateUtil.dateToStr(new Date(file.lastModified()));
                            fileBean.setFile_name(file.getName());
                            fileBean.setFile_path(file.getPath());
                            fileBean.setFile_date(nowTime);
                            fileBean.setFile_time(nowTime);
                            // Folders go straight into resultList and files into a separate list
                            // appended at the end, so every folder comes before every file, each
                            // group in listFiles order.
                            if (file.isDirectory()) {
                                fileBean.setFile_type(0);
                                resultList.add(fileBean);
                            } else {
                                // Only files get a size, and type 1 against 0 for folders marks
                                // the kind for the list.
                                fileBean.setFile_size(file.length());
                                fileBean.setFile_type(1);
                                if (mime != null && !mime.equals("")) {
                                    if (file.getName().contains(".")) {
                                        // Takes the text after the last dot, so "a.tar.gz" gives
                                        // "gz" and "notes." gives an empty extension.
                                        // FileUtil.FileType maps it to the category compared with
                                        // mime.
                                        String type = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
                                        if (FileUtil.FileType(type).equals(mime)) {
                                            files.add(fileBean);
                                        }
                                    } else {
                                        //没有扩展名的文件也显示
                                        files.add(fileBean);
                                    }
                                } else {
                                    files.add(fileBean);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Files are added after all folders so the merged list keeps folders on top.
        resultList.addAll(files);
        return resultList;
    }









}
