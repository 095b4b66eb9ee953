package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * The patient last chosen when confirming a booking, per user (uid) and form (subjection).
 */
@Table(name = "CacheInfo2BookingRegister")
public class CacheInfo2BookingRegister extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "subjection")
    public String subjection;
    @Column(column = "personId")
    public String personId;
    @Column(column = "personName")
    public String personName;
}
