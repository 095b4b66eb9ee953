/*
 * Holds one information item both as a Gson-parsed object and as a row of the xUtils table ZiXun,
 * with each public field bound to a column by its @Column annotation. Three fields (isDelete,
 * mraid, mtype) carry @SerializedName, so they can bind to a JSON key that differs from the Java
 * name. Gson matches every other field by its exact Java name. The content fields and their counts
 * are strings, while the ids, flags and times are int or long. The no-argument constructor is the
 * one a loader can use, and because it runs field initializers, mtype stays at -1 whenever no
 * value arrives for it.
 */
package com.dalrolor.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

//咨询信息实体

@Table(name = "ZiXun")
public class InfoMessage extends BaseEntity {
    @Column(column = "zid")
    public String zid;
    @Column(column = "pkCmsCatalog")
    public String pkCmsCatalog;
    @Column(column = "bsTitle")
    public String bsTitle;
    @Column(column = "bsSubTitle")
    public String bsSubTitle;
    @Column(column = "bsPicUrl")
    public String bsPicUrl;
    @Column(column = "bsAuthor")
    public String bsAuthor;
    @Column(column = "bsSource")
    public String bsSource;
    @Column(column = "bsDescription")
    public String bsDescription;
    @Column(column = "bsFileName")
    public String bsFileName;
    /**
     * The counts are kept as strings, so any sum or numeric sort must parse them first, and
     * parsing a null or non-numeric value throws a NumberFormatException.
     */
    @Column(column = "bsCountOfAgree")
    public String bsCountOfAgree;
    @Column(column = "bsCountOfCollection")
    public String bsCountOfCollection;
    @Column(column = "bsCountOfShare")
    public String bsCountOfShare;
    @Column(column = "bsCountOfRead")
    public String bsCountOfRead;
    @Column(column = "bsIsAgreed")
    public String bsIsAgreed;
    @Column(column = "bsIsCollected")
    public String bsIsCollected;
    @Column(column = "type")
    public String type;

    @Column(column = "cityinfo")
    public int cityinfo;
    /**
     * The JSON key is the lower-case isdelete while the column is isDelete, so changing one
     * annotation moves only that side of the mapping.
     */
    @SerializedName("isdelete")
    @Column(column = "isDelete")
    public int isDelete;
    @Column(column = "bsPublishTime")
    public long bsPublishTime;
    @Column(column = "state")
    public int state;
    @Column(column = "mid")
    public int mid;
    @Column(column = "uid")
    public int uid;
    @Column(column = "bsIsRead")
    public int bsIsRead;
    @Column(column = "bsIsRead")
    public long bsTime;
    @SerializedName("mraid")
    @Column(column = "mraid")
    public int mraid;
    @Column(column = "createtime")
    public String createtime;
    /**
     * Every other int here starts at 0, but this one starts at -1, so a row or JSON object that
     * never set it can be told apart from one that set 0.
     */
    @SerializedName("mtype")
    @Column(column = "mtype")
    public int mtype = -1;//默认为-1，2为信鸽，消息实体信息;3为信鸽，咨询实体信息

    @Column(column = "devicenum")
    public String devicenum;
    @Column(column = "msgcontent")
    public String msgcontent;
    @Column(column = "category")
    public String category;
    @Column(column = "sendstate")
    public String sendstate;
    @Column(column = "sendtime")
    public long sendtime;
    @Column(column = "mriid")
    public int mriid;
    @Column(column = "riid")
    public int riid;
    @Column(column = "suspend")
    public int suspend;

    /**
     * Lets the ORM and Gson create an empty instance before filling its fields; field initializers
     * still run, so mtype starts at -1 and not 0.
     */
    public InfoMessage() {
        super();
    }

    /**
     * Fills only the sixteen string content fields, zid through type. Every numeric field and the
     * message fields (devicenum, msgcontent, category, sendstate, and the rest) keep their
     * defaults, so an item built here has mtype -1 and uid 0.
     */
    public InfoMessage(String zid, String pkCmsCatalog, String bsTitle, String bsSubTitle,
                       String bsPicUrl, String bsAuthor, String bsSource, String bsDescription,
                       String bsFileName, String bsCountOfAgree, String bsCountOfCollection,
                       String bsCountOfShare, String bsCountOfRead, String bsIsAgreed,
                       String bsIsCollected, String type) {
        super();
        this.zid = zid;
        this.pkCmsCatalog = pkCmsCatalog;
        this.bsTitle = bsTitle;
        this.bsSubTitle = bsSubTitle;
        this.bsPicUrl = bsPicUrl;
        this.bsAuthor = bsAuthor;
        this.bsSource = bsSource;
        this.bsDescription = bsDescription;
        this.bsFileName = bsFileName;
        this.bsCountOfAgree = bsCountOfAgree;
        this.bsCountOfCollection = bsCountOfCollection;
        this.bsCountOfShare = bsCountOfShare;
        this.bsCountOfRead = bsCountOfRead;
        this.bsIsAgreed = bsIsAgreed;
        this.bsIsCollected = bsIsCollected;
        this.type = type;

    }

    /**
     * Prints the same sixteen string fields that the long constructor sets, each one quoted.
     * Numeric and message fields are left out, so two items that differ only in mtype or uid print
     * identically.
     */
    @Override
    public String toString() {
        return "InfoMessage{" +
                "zid='" + zid + '\'' +
                ", pkCmsCatalog='" + pkCmsCatalog + '\'' +
                ", bsTitle='" + bsTitle + '\'' +
                ", bsSubTitle='" + bsSubTitle + '\'' +
                ", bsPicUrl='" + bsPicUrl + '\'' +
                ", bsAuthor='" + bsAuthor + '\'' +
                ", bsSource='" + bsSource + '\'' +
                ", bsDescription='" + bsDescription + '\'' +
                ", bsFileName='" + bsFileName + '\'' +
                ", bsCountOfAgree='" + bsCountOfAgree + '\'' +
                ", bsCountOfCollection='" + bsCountOfCollection + '\'' +
                ", bsCountOfShare='" + bsCountOfShare + '\'' +
                ", bsCountOfRead='" + bsCountOfRead + '\'' +
                ", bsIsAgreed='" + bsIsAgreed + '\'' +
                ", bsIsCollected='" + bsIsCollected + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
