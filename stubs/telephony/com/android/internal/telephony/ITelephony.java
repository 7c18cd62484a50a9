// Stand-in for the platform's hidden com.android.internal.telephony.ITelephony (the SDK has no such
// class; android-all's copy lacks endCall()), written from the app's one call: ListenTelephoneReceiver
// gets the object by reflection from TelephonyManager and hangs up with endCall().
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

    /** Ends the current call; true when a call was ended. */
    boolean endCall() throws RemoteException;
}
