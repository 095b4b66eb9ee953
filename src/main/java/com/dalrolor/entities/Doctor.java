/*
 * Maps one doctor from the server's lower-case JSON keys onto a row of the Doctor table. It has no
 * methods, so Gson and the database layer read and write its public fields directly.
 */
package com.dalrolor.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A doctor of a department list. isExpertSort tells which list the row was cached for: 0 by
 * department, 1 by date.
 */
@Table(name = "Doctor")
public class Doctor extends BaseEntity {
    /**
     * The server's doctor id is kept as a long, apart from the int row id inherited from
     * BaseEntity.
     */
    @SerializedName("doctorid")
    @Column(column = "doctorId")
    public long doctorId;
    @SerializedName("doctorname")
    @Column(column = "name")
    public String name;
    @SerializedName("doctorphoto")
    @Column(column = "photo")
    public String photo;
    @SerializedName("doctorrank")
    @Column(column = "grade")
    public String grade;
    @SerializedName("doctorspecialty")
    @Column(column = "specialty")
    public String specialty;
    @SerializedName("countofreghistory")
    @Column(column = "orderCount")
    public int orderCount;
    @SerializedName("countofcollection")
    @Column(column = "collectionCount")
    public int collectionCount;
    @SerializedName("countofreview")
    @Column(column = "commentCount")
    public int commentCount;
    /**
     * With no SerializedName, Gson fills this only from a key named isExpertSort. Otherwise it
     * stays 0 until the caller sets it.
     */
    @Column(column = "isExpertSort")
    public int isExpertSort;
}
