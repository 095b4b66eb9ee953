// Stand-in for the XG push SDK (com.tencent.android.tpush); no push server can be reached here.
package com.tencent.android.tpush;

/**
 * Set on XGPushManager to handle each arriving push instead of having it posted as is.
 */
public interface XGPushNotifactionCallback {

    void handleNotify(XGNotifaction notifaction);
}
