/*
 * Shows a user card during a call whose number is not in the device contacts but matches a mobile
 * in the app's user store. start registers a PhoneStateListener that hides the card when the line
 * goes idle, and a receiver for phone-state and outgoing-call broadcasts. The receiver records the
 * number and, while the call is ringing or off-hook, starts a lookup. The number field is shared
 * by the receiver, the lookup thread and the UI post, and a result is shown only if the number
 * still matches. start must be called after construction.
 */
package com.quaviro.sled.contact;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.UserCardView;

public class ContactPhoneStateListener
{
	public static final String TAG = "ContactPhoneStateListener";
	protected Context context;
	protected TelephonyManager telManager;
	protected UserCardView userCardView;
	/**
	 * Number of the tracked call with whitespace removed, or null when no call is tracked; the
	 * lookup thread compares against it before showing a card.
	 */
	protected String number;
	
	protected PhoneStateListener phoneStateListener = new PhoneStateListener()
	{

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			LogPrint.debug(TAG, "onCallStateChanged:state=>" + state + " incomingNumber->" + incomingNumber);
			if(state == TelephonyManager.CALL_STATE_IDLE)
				hide();
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	
	protected BroadcastReceiver phoneStateChangedReceiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Acts only in the process named after the package and only while logged in; other
			// processes return early.
			String curProcessName = getCurProcessName(context);  
			LogPrint.error(TAG, curProcessName);
			if(!curProcessName.equals(AppGlobal.packageName))
				return;
			if(!ModuleApiManager.getAuthApi().isLogin())
				return;
			// For an outgoing call the number is only stored; the card search waits for the next
			// phone-state broadcast.
			if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
				setNumber(intent.getStringExtra("android.intent.extra.PHONE_NUMBER"));
			else
			{
				LogPrint.error(TAG, "callState:" + telManager.getCallState());
				String tmpNumber = intent.getStringExtra("incoming_number");
				// Broadcasts without an incoming_number extra keep the previously stored number,
				// so an outgoing number survives into the off-hook state.
				if(!TextUtils.isEmpty(tmpNumber))
					setNumber(tmpNumber);
				if(!TextUtils.isEmpty(number))
				{
					switch (telManager.getCallState())
					{
						// Clearing the number on idle makes any lookup still running drop its
						// result.
						case TelephonyManager.CALL_STATE_IDLE:
							setNumber(null);
							hide();
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK:
						case TelephonyManager.CALL_STATE_RINGING:
							// The previous card is hidden before a new search, so a card for an
							// earlier number does not stay up.
							hide();
							searchAndShowCard(number);
							break;
					}
				}
			}
		}
	};
	
	/**
	 * Queries the device contacts off the caller's thread. A card is shown only when no contact
	 * row has the number in data1 and the user store has that mobile. The number is checked both
	 * before posting and again on the UI thread, because the call state can change in between.
	 * Exceptions are printed and dropped.
	 */
	protected void searchAndShowCard(final String phoneNumber)
	{
		if(TextUtils.isEmpty(phoneNumber))
			return;
		new Thread()
		{
			public void run() {
				try {
					Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "data1=?", new String[] {phoneNumber},  null);
					try {
					if(cursor.getCount() == 0)
					{
						final DUserModel userModel = DUserModel.getByMobile(phoneNumber);
						// only show the card if the number is still the current call
						if(userModel != null && phoneNumber.equals(number))
						{
							CMBaseApplication.uiHandler.post(new Runnable() 
							{
								public void run() 
								{
									if(!phoneNumber.equals(number))
										return;
									if(userCardView != null)
										userCardView.hide();
									userCardView = new UserCardView(context.getApplicationContext());
									userCardView.setUserModel(userModel);
									userCardView.showWindow();
								}
							});
						}
					}
					} finally {
						cursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * Works when no card is shown and always clears the reference, so a later card is created
	 * fresh.
	 */
	public void hide()
	{
		if(userCardView != null)
			userCardView.hide();
		userCardView = null;
	}
	
	/**
	 * Finds the running process whose pid equals this process's pid and returns its name, or null
	 * when none matches.
	 */
	String getCurProcessName(Context context) {  
		        int pid = android.os.Process.myPid();  
		        ActivityManager mActivityManager = (ActivityManager) context  
		                .getSystemService(Context.ACTIVITY_SERVICE);  
		        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager  
		                .getRunningAppProcesses()) {  
		            if (appProcess.pid == pid) {  
		                return appProcess.processName;  
		            }  
		        }  
		        return null;  
		    } 
	
	public String getNumber()
	{
		return number;
	}
	
	/**
	 * Whitespace is stripped so the stored form matches the lookup key: "123 456 789" is stored as
	 * "123456789". Null is kept as null.
	 */
	public void setNumber(String number)
	{
		this.number = number;
		if(this.number != null)
			this.number = this.number.replaceAll("\\s", "");
		LogPrint.error(TAG, "number:" + number);
	}

	public ContactPhoneStateListener(Context context)
	{
		this.context = context;
		telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Registers the call-state listener and the broadcast receiver, both tied to the context given
	 * to the constructor.
	 */
	public void start()
	{
		telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		context.registerReceiver(phoneStateChangedReceiver, filter);
	}
}
