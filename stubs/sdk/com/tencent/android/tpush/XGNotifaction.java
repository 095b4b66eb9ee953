// Stand-in for the XG push SDK (com.tencent.android.tpush); no push server can be reached here.
package com.tencent.android.tpush;

import android.app.Notification;
import android.content.Context;

/**
 * An arrived push: its texts and the notification that doNotify posts.
 */
public class XGNotifaction {

    private final Context context;
    private final int id;
    private final Notification notifaction;
    private final String title;
    private final String content;
    private final String customContent;

    XGNotifaction(Context context, int id, Notification notifaction, String title, String content,
                  String customContent) {
        this.context = context;
        this.id = id;
        this.notifaction = notifaction;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * The push's custom JSON, as the sender gave it.
     */
    public String getCustomContent() {
        return customContent;
    }

    public Notification getNotifaction() {
        return notifaction;
    }

    /**
     * Posts the notification.
     */
    public void doNotify() {
        XGPushManager.notify(context, id, notifaction);
    }

    @Override
    public String toString() {
        return "XGNotifaction [id=" + id + ", title=" + title + ", content=" + content
                + ", customContent=" + customContent + "]";
    }
}
