package com.galmerio.dualscreen;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class DualScreen {

    /**
     * Screen mode value for dual screen mode.
     */
    public final static int NORMAL = 0;

    /**
     * Screen mode value for full screen mode.
     */
    public final static int FULL   = 1;

    private static final String TAG = "DualScreen";

    private static boolean DEBUG = false;

    private Context mContext;
    private IDualScreenManager mDualScreenManager;

    /**
     * Creates a new DualScreen instance.
     * @hide
     */
    public DualScreen(Context context) {
        mContext = context;
        // The binder is looked up once and reused by every later call on this instance.
        mDualScreenManager = IDualScreenManager.Stub.asInterface(ServiceManager.getService("dualscreen"));
    }

    /**
     * Gets Dual Screen Mode.
     * @return the current screen mode, or -1 if the service call fails
     * @hide
     */
    public int getScreenMode() {
        // -1 matches neither NORMAL nor FULL, so callers can tell a failed remote call from a real
        // mode. Only RemoteException is caught here.
        int result = -1;
        try {
            result = mDualScreenManager.getScreenMode();
        } catch (RemoteException e) {
            Log.e(TAG, "Exception thrown when get screen state", e);
        }
        return result;
    }


    /**
     * Restrict orientation change at full screen mode.
     * @param requestedOrientation SCREEN_ORIENTATION_*
     * @hide
     */
    public static void restrictOrientationAtFullScreen(Activity activity, int requestedOrientation) {
        // Static because it needs only the activity, not the dualscreen service.
        activity.restrictOrientationAtFullScreen(requestedOrientation);
    }
}
