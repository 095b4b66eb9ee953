package com.dalrolor.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A message category of the message tab. cid is the server's category id. The latest article and
 * reminder are kept as the JSON text the server sent; infoMessage and remindMessage hold them once
 * parsed and are not stored.
 */
@Table(name = "Category")
public class Category extends BaseEntity {
    @Column(column = "cid")
    public int cid;
    @SerializedName("bsLevel")
    @Column(column = "level")
    public int level;
    @SerializedName("bsNumber")
    @Column(column = "number")
    public int number;
    @SerializedName("bsCode")
    @Column(column = "code")
    public String code;
    @SerializedName("bsName")
    @Column(column = "name")
    public String name;
    @SerializedName("bsPicUrl")
    @Column(column = "iconUrl")
    public String iconUrl;
    @SerializedName("msgContent")
    @Column(column = "infoMessageJson")
    public String infoMessageJson;
    @SerializedName("remindContent")
    @Column(column = "remindMessageJson")
    public String remindMessageJson;

    public InfoMessage infoMessage;
    public InfoMessage remindMessage;
}
