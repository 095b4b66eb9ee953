package com.dalrolor.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A family member of a user (userId), the user included. id is the member's server id (familyid,
 * the riid of the server) and hides BaseEntity.id; localId is the row id.
 */
@Table(name = "Family")
public class Family extends BaseEntity {
    @SerializedName("riid")
    @Column(column = "familyid")
    public int id;
    @Id(column = "id")
    public int localId;
    @Column(column = "userID")
    public int userId;
    @SerializedName("realname")
    @Column(column = "name")
    public String name;
    @Column(column = "nickName")
    public String nickName;
    @Column(column = "mobile")
    public String mobile;
    /** ID card number. */
    @Column(column = "cid")
    public String cid;
    /** 1 for the user's own entry. */
    @SerializedName("isregself")
    @Column(column = "isregbyself")
    public int isRegBySelf;
    @Column(column = "relation")
    public String relation;
    /** "0" for the user's own entry (relation 本人), "1" otherwise. */
    @Column(column = "relationflag")
    public String relationFlag;
    @SerializedName("insuranceid")
    @Column(column = "insuranceid")
    public String insuranceId;
    /** JSON text of the member's medical cards. */
    @Column(column = "medicalcardlist")
    public String medicalCardList;
    @Column(column = "gender")
    public String gender;
    @Column(column = "birthday")
    public String birthday;
    @SerializedName("headshoturl")
    @Column(column = "headshoturl")
    public String headshotUrl;
    /** How complete the profile is, such as "80%". */
    @Column(column = "infocompletion")
    public String infoCompletion;
    @SerializedName("createtime")
    @Column(column = "createtime")
    public String createTime;
    @Column(column = "age")
    public String age;
    @SerializedName("blood_type")
    @Column(column = "blood_type")
    public String bloodType;
    @Column(column = "height")
    public String height;
    @Column(column = "weight")
    public String weight;
    /** 1 once the member's real name is verified. */
    @SerializedName("isauth")
    @Column(column = "isrealname")
    public int isRealName;

    public Family() {
        super();
    }

    public Family(int userId, int id, String name, String nickName, String mobile, String cid,
                  int isRegBySelf, String relation, String relationFlag, String insuranceId,
                  String medicalCardList, String gender, String birthday, String headshotUrl,
                  String infoCompletion, String createTime, String age, String bloodType,
                  String height, String weight, int isRealName) {
        super();
        this.userId = userId;
        this.id = id;
        this.name = name;
        this.nickName = nickName;
        this.mobile = mobile;
        this.cid = cid;
        this.isRegBySelf = isRegBySelf;
        this.relation = relation;
        this.relationFlag = relationFlag;
        this.insuranceId = insuranceId;
        this.medicalCardList = medicalCardList;
        this.gender = gender;
        this.birthday = birthday;
        this.headshotUrl = headshotUrl;
        this.infoCompletion = infoCompletion;
        this.createTime = createTime;
        this.age = age;
        this.bloodType = bloodType;
        this.height = height;
        this.weight = weight;
        this.isRealName = isRealName;
    }
}
