/*
 * Finds users to suggest from the phone's call log, the address book and stored recommendation
 * rows, then lets the user pick which of them to mark as favorites. run() starts the chain once.
 * When isAllowLocal is set, a call-log scan, an address-book scan and the recommendation-row scan
 * each run on a background thread behind a progress dialog. Each completion callback is posted to
 * the UI thread, where it dismisses that dialog and starts the next step. All scans add to the
 * shared dataList, the picker pages through its first 50 entries, and confirming saves the checked
 * users and posts them to the server.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ContactRecommendModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.DotIndicatorView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactRecommendDialog {
    /**
     * Host activity: the parent of every progress dialog, the source of the content resolver, and
     * the thread that the scan callbacks are posted to.
     */
    protected BaseActivity activity;
    /**
     * It is not set here; while it is false, runCore skips both local scans and goes straight to
     * the recommendation-row scan.
     */
    protected boolean isAllowLocal;

    /**
     * Ordered candidate list shared by every step: the scans add to it from their background
     * threads, the remote scan marks every entry as a friend, and the picker shows and saves the
     * first 50.
     */
    protected List<DUserModel> dataList = new ArrayList<DUserModel>();

    protected ContentResolver contentResolver;
    /**
     * Taken once at construction; its user is left out of every scan, by mobile in calcMobile and
     * by user id in the remote scan.
     */
    protected LoginInfo loginInfo;

    public ContactRecommendDialog(BaseActivity activity) {
        loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();

        this.activity = activity;
        contentResolver = activity.getContentResolver();
    }

    /**
     * Runs the recommendation the first time only: the "RecommendDialogShowed" flag in the contact
     * preferences records that it ran; commit() writes it synchronously.
     */
    public void run() {
        String key = "RecommendDialogShowed";
        SharedPreferences sp = ContactHelper.getContactFirstSharedPreferences(activity);
        if (!sp.getBoolean(key, false))
            runCore();
        // runCore returns as soon as the first dialog and its thread are started, so the flag is
        // stored before any scan finishes; leaving midway does not bring the dialogs back on a
        // later run.
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    /**
     * Chains the steps by nesting callbacks: the call-log dialog's completion dismisses it and
     * starts the address-book dialog, whose completion starts calcRemote. In each step show()
     * comes before calc(), so the progress bar is on screen before the thread updates it.
     */
    protected void runCore() {
        try {
            if(isAllowLocal) {
                final ContactRecommendCalcCallDialog calcCallDialog = new ContactRecommendCalcCallDialog(new Method.Action1<ContactRecommendCalcCallDialog>() {
                    @Override
                    public void invoke(ContactRecommendCalcCallDialog dialog) {
                        dialog.dismiss();
                        ContactRecommendCalcBookDialog calcBookDialog = new ContactRecommendCalcBookDialog(new Method.Action1<ContactRecommendCalcBookDialog>() {
                            @Override
                            public void invoke(ContactRecommendCalcBookDialog dialog) {
                                dialog.dismiss();

                                calcRemote();
                            }
                        });
                        calcBookDialog.show();
                        calcBookDialog.calc();
                    }
                });
                calcCallDialog.show();
                calcCallDialog.calc();
            }
            else {
                calcRemote();
            }
        } catch (Exception e) {
            // This only catches failures on this thread, such as a content query failing in a
            // dialog constructor; the local scans are then dropped and the remote step still runs.
            e.printStackTrace();
            calcRemote();
        }
    }

    /**
     * Runs the recommendation-row scan; on completion, back on the UI thread, it dismisses the
     * progress dialog and opens the picker over whatever dataList holds by then.
     */
    protected void calcRemote() {
        ContactRecommendRemoteDialog remoteDialog = new ContactRecommendRemoteDialog(new Method.Action1<ContactRecommendRemoteDialog>() {
            @Override
            public void invoke(ContactRecommendRemoteDialog dialog) {
                dialog.dismiss();

                ContactRecommendDialogFragment dialogFragment = new ContactRecommendDialogFragment(activity);
                // With no users the picker has already closed itself (and said so in a toast).
                if (dataList.size() > 0) {
                    dialogFragment.setCanceledOnTouchOutside(true);
                    dialogFragment.show();
                }
            }
        });
        remoteDialog.show();
        remoteDialog.calc();
    }

    /**
     * Adds the local user registered under a phone number unless it is the current user's number,
     * a number already in dataList, or unknown to DUserModel. Users that also have a
     * recommendation row go to priorityPosition and others go to the end. The call-log scan passes
     * 0, so recent calls to recommended X and then older Y leave the list starting Y, X. The
     * address-book scan passes dataList.size(), which appends either way.
     */
    protected void calcMobile(String mobile, int priorityPosition) {
        LogPrint.error("CONTACT_TAG", mobile);
        if (!mobile.equals(loginInfo.getUserModel().getMobile())) {
            boolean has = false;
            for (DUserModel u : dataList) {
                if (u.getMobile().equals(mobile)) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                DUserModel userModel = DUserModel.getByMobile(mobile);
                if (userModel != null) {
                    ContactRecommendModel model = findRecommendWithMobile(mobile);
                    if (model != null)
                        dataList.add(priorityPosition, userModel);
                    else
                        dataList.add(userModel);
                }
            }
        }
    }

    /**
     * Two lookups: first the user by mobile, then the recommendation row carrying that user's id;
     * the result is null when either one is missing.
     */
    protected ContactRecommendModel findRecommendWithMobile(String mobile) {
        ContactRecommendModel model = null;
        DUserModel userModel = DUserModel.getByMobile(mobile);
        if (userModel != null) {
            model = new Select().from(ContactRecommendModel.class)
                    .where("userId=?", userModel.getUserId())
                    .executeSingle();
        }
        return model;
    }

    /**
     * The picker: a ViewPager with up to ten users per page, a dot indicator that tracks the page,
     * and an OK button that saves and uploads the checked users.
     */
    public class ContactRecommendDialogFragment extends Dialog {
        protected ViewPager viewPager;
        protected DotIndicatorView dotIndicatorView;
        protected View okView;
        protected LayoutInflater inflater;

        public ContactRecommendDialogFragment(Context activity) {
            super(activity);

            inflater = ((Activity) activity).getLayoutInflater();

            View view = inflater.inflate(R.layout.contact_recommend, null);

            View pageView = inflater.inflate(R.layout.contact_recommend_page, null);
            // measure(0, 0) measures the page with an unspecified size, which gives its natural
            // height; the pager is then fixed to that height so a full page fits.
            pageView.measure(0, 0);

            viewPager = (ViewPager) view.findViewById(R.id.view_pager);
            viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pageView.getMeasuredHeight()));
            dotIndicatorView = (DotIndicatorView) view.findViewById(R.id.dot_indicator_view);
            okView = view.findViewById(R.id.ok_view);

            dotIndicatorView.setAnimEnabled(false);
            setCanceledOnTouchOutside(true);

            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first 50 entries are considered, the same cap bindViews shows.
                    // Among them, users whose friend flag is set (first by the remote scan, then
                    // toggled in the list) are saved in one database transaction.
                    ActiveAndroid.beginTransaction();
                    List<DUserModel> subList = dataList;
                    if(subList.size() > 50)
                        subList = subList.subList(0, 50);
                    for(DUserModel u : subList) {
                        if(u.isFriend())
                            u.save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();

                    try {
                        JSONObject params = new JSONObject();
                        // The server receives one object per checked user, holding its id and an
                        // instance type of 1; the array is sent as a JSON string, not as a nested
                        // array.
                        JSONArray xingbiaoUsers = new JSONArray();
                        for (DUserModel u : subList) {
                            if (u.isFriend()) {
                                JSONObject juser = new JSONObject();
                                juser.put("xingbiaoInstanceType", 1);
                                juser.put("xingbiaoInstanceId", u.getUserId());
                                xingbiaoUsers.put(juser);

                                u.save();
                            }
                        }
                        params.put("xingbiaoUsers", xingbiaoUsers.toString());
                        HttpRequestClient.HttpRequestClientAsyncTask requestClientAsyncTask = new HttpRequestClient.HttpRequestClientAsyncTask("odata/createXingbiaoUsers?$format=json", HttpRequest.HttpType.POST, params);
                        // The request is sent asynchronously, and the local broadcast tells
                        // listeners that contact data changed without waiting for the reply. Any
                        // exception here is only printed, and the dialog closes either way.
                        requestClientAsyncTask.execute();
                        BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_CONTACT_DATA_CHANGED));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dismiss();
                }
            });
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int pageIndex) {
                    dotIndicatorView.setIndex(pageIndex);
                }
            });
            setContentView(view);

            if(dataList.size() == 0) {
                Toast.makeText(activity, "没有搜索到任何推荐好友。", Toast.LENGTH_LONG).show();
                dismiss();
            }
            else {
                bindViews();
            }
        }

        protected void bindViews() {
            // Shows at most 50 users, ten per page: 23 users give ceil(2.3) = 3 pages, the last
            // holding entries 20 to 22; 73 users are capped at 50, which gives 5 pages.
            final int itemCount = Math.min(dataList.size(), 50);
            final int pageCount = (int) Math.ceil(itemCount / 10.0);
            List<DUserModel> subList = dataList;
            if(subList.size() > 50)
                subList = subList.subList(0, 50);
            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public boolean isViewFromObject(View view, Object o) {
                    // instantiateItem returns the page view itself as the key, so a match means
                    // the two are the same view.
                    return view.equals(o);
                }

                @Override
                public int getCount() {
                    return pageCount;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    View pageView = inflater.inflate(R.layout.contact_recommend_page, null);
                    // The page layout holds repeated item_layout slots; slots past the page's
                    // users are hidden, so the last page of 23 users fills three slots and hides
                    // the others.
                    ArrayList<View> itemViews = ViewUtil.findViewsById(pageView, R.id.item_layout);
                    int startIndex = position * 10;
                    int endIndex = startIndex + 10;
                    if (endIndex > itemCount)
                        endIndex = itemCount;

                    List<DUserModel> pageDataList = dataList.subList(startIndex, endIndex);

                    for (int i = 0, len = itemViews.size(); i < len; i++) {
                        View itemView = itemViews.get(i);
                        if (i < pageDataList.size()) {
                            final DUserModel userModel = pageDataList.get(i);
                            final ImageView photoView = (ImageView) itemView.findViewById(R.id.photo_view);
                            TextView nameView = (TextView) itemView.findViewById(R.id.name_view);
                            final CheckedTextView favoriteView = (CheckedTextView) itemView.findViewById(R.id.favorite_view);

                            ContactHelper.setUserPhoto(photoView, userModel);
                            nameView.setText(userModel.getName());
                            favoriteView.setChecked(userModel.isFriend());
                            // Tapping a row flips both the checkmark and the model's friend flag;
                            // the OK handler reads the flag, not the view.
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    boolean setTo = !favoriteView.isChecked();
                                    favoriteView.setChecked(setTo);
                                    userModel.setFriend(setTo);
                                }
                            });
                        } else {
                            itemView.setVisibility(View.GONE);
                        }
                    }
                    container.addView(pageView);
                    return pageView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Removes the page added in instantiateItem; a page is rebuilt from dataList
                    // when the user scrolls back to it.
                    container.removeView((View) object);
                }
            });
            dotIndicatorView.setSize(pageCount);
        }

    }

    /**
     * Address-book scan: counts contacts to set the progress maximum, then on a background thread
     * reads each contact's phone numbers and passes them to calcMobile.
     */
    public class ContactRecommendCalcBookDialog extends ProgressDialog {
        Cursor cursor;
        Method.Action1<ContactRecommendCalcBookDialog> calcCompleteAction;
        public ContactRecommendCalcBookDialog(Method.Action1<ContactRecommendCalcBookDialog> calcCompleteAction) {
            super(activity);
            // This query only sizes the bar and is closed at once; calc opens a fresh cursor on
            // its own thread.
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, null);
            this.calcCompleteAction = calcCompleteAction;
            setTitle("正在匹配手机通讯录...");
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setMax(cursor.getCount());
            cursor.close();
        }

        @Override
        public void show() {
            super.show();
        }

        public void calc() {
            new Thread() {
                @Override
                public void run() {
                    long t = System.currentTimeMillis();
                    LogPrint.error("CONTACT_TAG", "BEGIN_CALC_FAVORITE_FROM_BOOK:" + System.currentTimeMillis());
                    cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, null);
                    // Contacts without a phone number skip the second query; for each of the
                    // others, all of its numbers are fetched and passed with position
                    // dataList.size(), so matches are appended.
                    while (cursor.moveToNext()) {
                        int hasPhone = cursor.getInt(1);
                        if (hasPhone > 0) {
                            String contactId = cursor.getString(0);
                            Cursor crPhones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
                            while (crPhones.moveToNext()) {
                                String phone = crPhones.getString(0);
                                calcMobile(phone, dataList.size());
                            }
                            crPhones.close();
                        }
                        setProgress(cursor.getPosition());
                    }
                    cursor.close();
                    LogPrint.error("CONTACT_TAG", "END_CALC_FAVORITE_FROM_BOOK:" + System.currentTimeMillis());
                    LogPrint.error("CONTACT_TAG", "TIME:" + (System.currentTimeMillis() - t));

                    if (calcCompleteAction != null) {
                        // The callback dismisses and shows dialogs, so it is posted to the UI
                        // thread instead of being called from the scan thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calcCompleteAction.invoke(ContactRecommendCalcBookDialog.this);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Call-log scan: reads numbers newest first from a cursor that is opened in the constructor
     * and kept open for calc, with the progress capped at maxCount.
     */
    public class ContactRecommendCalcCallDialog extends ProgressDialog {
        /**
         * Upper bound on call-log rows; it is lowered to the log's size when there are fewer
         * calls.
         */
        int maxCount = 100;
        Cursor cursor;
        Method.Action1<ContactRecommendCalcCallDialog> calcCompleteAction;
        public ContactRecommendCalcCallDialog(Method.Action1<ContactRecommendCalcCallDialog> calcCompleteAction) {
            super(activity);
            cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER}, null, null, "date DESC");
            this.calcCompleteAction = calcCompleteAction;
            setTitle("正在匹配通话记录...");
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            maxCount = Math.min(cursor.getCount(), maxCount);
            setMax(maxCount);
        }
        @Override
        public void show() {
            super.show();
        }

        public void calc() {
            new Thread() {
                @Override
                public void run() {
                    long t = System.currentTimeMillis();
                    LogPrint.error("CONTACT_TAG", "BEGIN_CALC_FAVORITE_FROM_CALL:" + System.currentTimeMillis());
                    while (cursor.moveToNext()) {
                        int position = cursor.getPosition();
                        String phone = cursor.getString(0);
                        calcMobile(phone, 0);
                        setProgress(position);
                        // The loop stops at position maxCount or at the end of the log: with 250
                        // calls, rows 0 through 100 are read; with 40 calls, all 40 are read.
                        if(position == maxCount)
                            break;
                    }
                    cursor.close();
                    LogPrint.error("CONTACT_TAG", "END_CALC_FAVORITE_FROM_CALL:" + System.currentTimeMillis());
                    LogPrint.error("CONTACT_TAG", "TIME:" + (System.currentTimeMillis() - t));

                    if (calcCompleteAction != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calcCompleteAction.invoke(ContactRecommendCalcCallDialog.this);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Recommendation-row scan: reads every ContactRecommendModel row and adds each row's user to
     * dataList unless that user is already present or is the current user, then marks all of
     * dataList as friends before calling back.
     */
    public class ContactRecommendRemoteDialog extends ProgressDialog {
        Method.Action1<ContactRecommendRemoteDialog> calcCompleteAction;
        /**
         * One query builder serves both the count in the constructor, which sizes the bar, and the
         * full read in calc.
         */
        From from = new Select().from(ContactRecommendModel.class);

        public ContactRecommendRemoteDialog(Method.Action1<ContactRecommendRemoteDialog> calcCompleteAction) {
            super(activity);
            this.calcCompleteAction = calcCompleteAction;
            setTitle("正在匹配远程数据...");
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setMax(from.count());
        }

        @Override
        public void show() {
            super.show();
        }

        public void calc() {
            new Thread() {
                @Override
                public void run() {
                    long t = System.currentTimeMillis();
                    LogPrint.error("CONTACT_TAG", "BEGIN_CALC_FAVORITE_FROM_FROM:" + System.currentTimeMillis());

                    List<ContactRecommendModel> contactRecommendModels = from.execute();
                    for (ContactRecommendModel m : contactRecommendModels) {
                        // Rows with no user id or with the current user's id are skipped; a user
                        // already added by a local scan is matched by id and not added again.
                        if (m.getUserId() != null && !m.getUserId().equals(loginInfo.getUserModel().getUserId())) {
                            boolean has = false;
                            for (DUserModel u : dataList) {
                                if (u != null && u.getUserId() != null && u.getUserId().equals(m.getUserId())) {
                                    has = true;
                                    break;
                                }
                            }
                            if (!has) {
                                // Rows whose user is not stored locally add nothing.
                                DUserModel u = DUserModel.getUserById(m.getUserId());
                                if (u != null)
                                    dataList.add(u);
                            }
                        }
                    }

                    LogPrint.error("CONTACT_TAG", "END_CALC_FAVORITE_FROM_FROM:" + System.currentTimeMillis());
                    LogPrint.error("CONTACT_TAG", "TIME:" + (System.currentTimeMillis() - t));

                    // Every candidate, including those from the local scans, starts checked in the
                    // picker.
                    for(DUserModel userModel : dataList) {
                        userModel.setFriend(true);
                    }

                    if (calcCompleteAction != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calcCompleteAction.invoke(ContactRecommendRemoteDialog.this);
                            }
                        });
                    }
                }
            }.start();
        }
    }
}
