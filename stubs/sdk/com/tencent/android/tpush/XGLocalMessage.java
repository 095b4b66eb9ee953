// Stand-in for the XG push SDK (com.tencent.android.tpush); no push server can be reached here.
package com.tencent.android.tpush;

import java.util.HashMap;

/**
 * A notification the app posts itself through XGPushManager.addLocalNotification.
 */
public class XGLocalMessage {

    String title;
    String content;
    int type;
    HashMap<Object, Object> customContent;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCustomContent(HashMap<Object, Object> customContent) {
        this.customContent = customContent;
    }
}
