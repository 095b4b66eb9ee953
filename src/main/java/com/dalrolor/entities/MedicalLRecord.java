/*
 * Stores one list entry for a record in the MedicalLRecord table, and is Serializable so the entry
 * can be passed as a whole object. It declares its own @Id column, id, alongside nine string
 * columns. Times are strings too, so ordering by checkTime or createTime compares text and not
 * dates. A short constructor covers the five display fields, while the full constructor adds mid,
 * type, qrcodeUrl and uploadType.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 电子病历列表实体，用于数据库操作
 */
@Table(name = "MedicalLRecord")
public class MedicalLRecord extends BaseEntity implements Serializable {

    /**
     * Neither constructor sets this key, so a new object holds 0 until the field is assigned or
     * filled by a load.
     */
    @Id(column = "id")
    public int id;
    @Column(column = "mid")
    public String mid;

    @Column(column = "rid")
    public String rid;
    @Column(column = "checktime")
    public String checkTime;
    @Column(column = "checkhospitalname")
    public String checkhospitalname;
    @Column(column = "departmentname")
    public String departmentname;
    @Column(column = "createtime")
    public String createTime;
    @Column(column = "type")
    public String type;
    @Column(column = "qrcodeUrl")
    public String qrcodeUrl;
    @Column(column = "uploadType")
    public String uploadType;

    public MedicalLRecord() {
        super();
    }


    /**
     * Leaves mid, type, qrcodeUrl and uploadType null, so entries built this way cannot later be
     * matched by mid or by type.
     */
    public MedicalLRecord(String rid, String checkTime,
                          String checkhospitalname, String departmentname,
                          String createTime) {
        super();
        this.rid = rid;
        this.checkTime = checkTime;
        this.checkhospitalname = checkhospitalname;
        this.departmentname = departmentname;
        this.createTime = createTime;
    }

    /**
     * Sets every field except id, in declaration order.
     */
    public MedicalLRecord(String mid, String rid, String checkTime, String checkhospitalname, String departmentname, String createTime, String type, String qrcodeUrl, String uploadType) {
        super();
        this.mid = mid;
        this.rid = rid;
        this.checkTime = checkTime;
        this.checkhospitalname = checkhospitalname;
        this.departmentname = departmentname;
        this.createTime = createTime;
        this.type = type;
        this.qrcodeUrl = qrcodeUrl;
        this.uploadType = uploadType;
    }


    /**
     * Prints id first, so an object that was built but never saved shows id=0, while a row that
     * was loaded shows its key.
     */
    @Override
    public String toString() {
        return "MedicalLRecord{" +
                "id=" + id +
                ", mid='" + mid + '\'' +
                ", rid='" + rid + '\'' +
                ", checkTime='" + checkTime + '\'' +
                ", checkhospitalname='" + checkhospitalname + '\'' +
                ", departmentname='" + departmentname + '\'' +
                ", createTime='" + createTime + '\'' +
                ", type='" + type + '\'' +
                ", qrcodeUrl='" + qrcodeUrl + '\'' +
                ", uploadType='" + uploadType + '\'' +
                '}';
    }
}
