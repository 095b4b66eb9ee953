/*
 * Records, for one uid, four separate hospital choices, each as an id and name pair. The pairs are
 * stored through xUtils under the Java field names and read from JSON under short keys such as
 * rhospitalid, chospitalid, qhospitalid and remindhospitalid.
 */
package com.dalrolor.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "LastHosital")
public class LastHospital extends BaseEntity {

    @Column(column = "uid")
    public String uid;
    @Column(column = "orderHospitalId")
    @SerializedName("rhospitalid")
    public String orderHospitalId;
    @Column(column = "orderHospitalName")
    @SerializedName("rhospitalname")
    public String orderHospitalName;
    @Column(column = "physicalHospitalId")
    @SerializedName("chospitalid")
    public String physicalHospitalId;
    @Column(column = "physicalHospitalName")
    @SerializedName("chospitalname")
    public String physicalHospitalName;

    /**
     * As with the other pairs, the column name follows the Java field while the JSON key is the
     * short lower-case form, so a rename must touch both annotations.
     */
    @Column(column = "queryHospitalId")
    @SerializedName("qhospitalid")
    public String queryHospitalId;
    @Column(column = "queryHospitalName")
    @SerializedName("qhospitalname")
    public String queryHospitalName;
    @Column(column = "remindHospitalId")
    @SerializedName("remindhospitalid")
    public String remindHospitalId;
    @Column(column = "remindHospitalName")
    @SerializedName("remindhospitalname")
    public String remindHospitalName;
}
