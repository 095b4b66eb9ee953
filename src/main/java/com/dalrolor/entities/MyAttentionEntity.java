/*
 * Caches a followed doctor's display details in the MyAttentionEntity table. Whether the doctor is
 * followed is held in attended as text and not as a boolean.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "MyAttentionEntity")
public class MyAttentionEntity extends BaseEntity {
    @Column(column = "doctorid")
    public String doctorid;
    @Column(column = "doctorphoto")
    public String doctorphoto;
    @Column(column = "hospitalname")
    public String hospitalname;
    @Column(column = "departmentname")
    public String departmentname;
    @Column(column = "doctorrank")
    public String doctorrank;
    @Column(column = "doctorname")
    public String doctorname;
    /**
     * This is a string, so tests need equals against "true" or "false"; an instance from the
     * no-argument constructor reads "false".
     */
    @Column(column = "attended")
    public String attended = "false";

    /**
     * Overwrites the default attended with whatever is passed, null included, so a null argument
     * removes the "false" default.
     */
    public MyAttentionEntity(String doctorid, String doctorphoto, String hospitalname, String departmentname, String doctorrank, String doctorname, String attended) {
        super();
        this.doctorid = doctorid;
        this.doctorphoto = doctorphoto;
        this.hospitalname = hospitalname;
        this.departmentname = departmentname;
        this.doctorrank = doctorrank;
        this.doctorname = doctorname;
        this.attended = attended;
    }

    public MyAttentionEntity() {
        super();
    }

}
