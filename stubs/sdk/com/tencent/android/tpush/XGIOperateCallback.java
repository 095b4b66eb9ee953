// Stand-in for the XG push SDK (com.tencent.android.tpush); no push server can be reached here.
package com.tencent.android.tpush;

/**
 * Answer to a push operation such as registration.
 */
public interface XGIOperateCallback {

    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
