/*
 * Stores one push message in the Message table as four int ids (mid, uid, mriid, riid) plus string
 * device number, content, state, send time, send state and creation time.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 推送消息实体
 */
@Table(name = "Message")
public class Message extends BaseEntity {
    @Column(column = "mid")
    public int mid;
    @Column(column = "uid")
    public int uid;
    @Column(column = "devicenum")
    public String devicenum;
    @Column(column = "msgcontent")
    public String msgcontent;
    @Column(column = "state")
    public String state;
    /**
     * Unlike the matching sendtime on InfoMessage, which is a long, this one is a string, so
     * copying between the two needs a conversion.
     */
    @Column(column = "sendtime")
    public String sendtime;
    @Column(column = "sendstate")
    public String sendstate;
    @Column(column = "createtime")
    public String createtime;
    @Column(column = "mriid")
    public int mriid;
    @Column(column = "riid")
    public int riid;

    /**
     * Assigns all ten columns. There is no explicit super() call, but Java still runs the
     * BaseEntity no-argument constructor first.
     */
    public Message(int mid, int uid, String devicenum, String msgcontent, String state, String sendtime, String sendstate, String createtime, int mriid, int riid) {
        this.mid = mid;
        this.uid = uid;
        this.devicenum = devicenum;
        this.msgcontent = msgcontent;
        this.state = state;
        this.sendtime = sendtime;
        this.sendstate = sendstate;
        this.createtime = createtime;
        this.mriid = mriid;
        this.riid = riid;
    }

    /**
     * Empty constructor for the ORM, leaving the ints at 0 and the strings null.
     */
    public Message() {
    }
}
