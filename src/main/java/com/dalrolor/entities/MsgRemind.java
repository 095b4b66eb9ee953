/*
 * Keeps one uid's ring preference for new messages as a single int column.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;

public class MsgRemind extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "isWarn")
    public int isWarn = 0;//0默认新消息响铃提醒，1新消息不响铃提醒


    /**
     * Stores the isOrNot argument into isWarn, replacing its default of 0.
     */
    public MsgRemind(String uid, int isOrNot) {
        super();
        this.uid = uid;
        this.isWarn = isOrNot;
    }

    public MsgRemind() {
        super();

    }

}
