/*
 * A manifest-style BroadcastReceiver version of the incoming-call card. On each broadcast, while
 * logged in, it reads the current call state. When ringing it drops any card, queries the device
 * contacts for the incoming number, and shows a UserCardView if no contact matches but the user
 * store has that mobile. When idle it hides the card. All work runs synchronously in onReceive,
 * and endCall relies on the telManager that onReceive sets.
 */
package com.quaviro.sled.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.UserCardView;

public class ListenTelephoneReceiver extends BroadcastReceiver
{
	public static final String TAG = "ListenTelephoneReceiver";
	protected TelephonyManager telManager;
	/**
	 * The card is held on this receiver object, so the idle branch can hide only a card that this
	 * same object showed.
	 */
	protected UserCardView userCardView;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try {
			if(!ModuleApiManager.getAuthApi().isLogin())
				return;
			telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			LogPrint.error(TAG, "callState:" + telManager.getCallState());
			switch (telManager.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				if(userCardView != null)
					userCardView.hide();
				userCardView = null;
				// The ringing broadcast carries the caller's number in the incoming_number extra;
				// it is used unchanged as the data1 query argument and the mobile lookup key.
				String number = intent.getStringExtra("incoming_number");
				LogPrint.error(TAG, "number:" + number);
				Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "data1=?", new String[] {number},  null);
				try {
				if(cursor.getCount() == 0)
				{
					final DUserModel userModel = DUserModel.getByMobile(number);
					if(userModel != null)
					{
						userCardView = new UserCardView(context.getApplicationContext());
						userCardView.setUserModel(userModel);
						userCardView.showWindow();
					}
				}
				} finally {
					cursor.close();
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if(userCardView != null)
					userCardView.hide();
				userCardView = null;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets ITelephony through Reflector by calling getITelephony() on telManager, which is set
	 * only inside onReceive, so this must follow a broadcast.
	 */
	protected void endCall()throws RemoteException
	{
		ITelephony iTelephony = (ITelephony) Reflector.get(telManager, "getITelephony()");
		iTelephony.endCall();
	}
}
