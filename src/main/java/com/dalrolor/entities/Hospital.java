/*
 * Describes a hospital both as Gson reads it from the server and as a row of the Hospital table.
 * Two constructors fill the fields of the two server lists it comes from, and any field a
 * constructor doesn't take keeps Java's default of 0 or null. Service flags are kept as text,
 * while ids and status are ints.
 */
package com.dalrolor.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A hospital. hid is the server's hospital id and code its hospital code. The is* flags are "1"
 * for a service the hospital offers; isOrder is 1 for rows cached from the bookable list of a
 * city.
 */
@Table(name = "Hospital")
public class Hospital extends BaseEntity {
    /**
     * hid has no SerializedName, so Gson expects the key hid itself. It is separate from the
     * inherited row id.
     */
    @Column(column = "hid")
    public int hid;
    @SerializedName("hospitalname")
    @Column(column = "name")
    public String name;
    @SerializedName("hospitalcode")
    @Column(column = "code")
    public String code;
    /**
     * Each is* flag is a String, so code reading it compares text such as "1" rather than a
     * number.
     */
    @Column(column = "ismedicalcard")
    public String ismedicalcard;
    @Column(column = "hospitallevel")
    public String hospitallevel;
    @Column(column = "hospitaltype")
    public String hospitaltype;
    @Column(column = "hospitalnotice")
    public String hospitalnotice;
    @Column(column = "treatmentnotice")
    public String treatmentnotice;
    /**
     * The province, city and district ids are ints set by the configuration constructor. The
     * bookable constructor fills the text fields city, district, cityname and districtname
     * instead.
     */
    @Column(column = "provinceid")
    public int provinceid;
    @SerializedName("cityid")
    @Column(column = "cityId")
    public int cityId;
    @Column(column = "districtid")
    public int districtid;
    @Column(column = "city")
    public String city;
    @Column(column = "district")
    public String district;
    @Column(column = "cityname")
    public String cityname;
    @Column(column = "districtname")
    public String districtname;
    @Column(column = "address")
    public String address;
    @Column(column = "createtime")
    public String createtime;
    @SerializedName("ismobile")
    @Column(column = "isMobile")
    public String isMobile;
    @Column(column = "isbarcode")
    public String isbarcode;
    @Column(column = "isprint")
    public String isprint;
    @Column(column = "ischeckup")
    public String ischeckup;
    @Column(column = "isprehospitalwcf")
    public String isprehospitalwcf;
    @Column(column = "isdel")
    public String isdel;
    @Column(column = "prehospitalurl")
    public String prehospitalurl;
    @Column(column = "status")
    public int status;
    @Column(column = "logo")
    public String logo;
    @Column(column = "isidcard")
    public String isidcard;
    /**
     * Neither constructor sets isOrder, so a bookable row has it at 0 until it is assigned.
     */
    @Column(column = "isorder")
    public int isOrder;

    /**
     * The other constructors remove Java's implicit no-argument one, so this one is kept for code
     * that builds an empty instance and fills it by reflection.
     */
    public Hospital() {
        super();
    }

    /**
     * A hospital of the configuration lists.
     */
    public Hospital(int hid, String name, String code, String ismedicalcard, String hospitallevel,
                    String hospitaltype, String hospitalnotice, int provinceid, int cityId, int districtid,
                    String address, String createtime, String isMobile, String isbarcode, String isprint,
                    String isprehospitalwcf, String isdel, String prehospitalurl, int status, String logo,
                    String isidcard) {
        super();
        this.hid = hid;
        this.name = name;
        this.code = code;
        this.ismedicalcard = ismedicalcard;
        this.hospitallevel = hospitallevel;
        this.hospitaltype = hospitaltype;
        this.hospitalnotice = hospitalnotice;
        this.provinceid = provinceid;
        this.cityId = cityId;
        this.districtid = districtid;
        this.address = address;
        this.createtime = createtime;
        this.isMobile = isMobile;
        this.isbarcode = isbarcode;
        this.isprint = isprint;
        this.isprehospitalwcf = isprehospitalwcf;
        this.isdel = isdel;
        this.prehospitalurl = prehospitalurl;
        this.status = status;
        this.logo = logo;
        this.isidcard = isidcard;
    }

    /**
     * A hospital of the bookable list.
     */
    public Hospital(int hid, String name, String code, String logo, String hospitalnotice,
                    String treatmentnotice, String city, String district, String hospitallevel,
                    String hospitaltype, String districtname, String cityname) {
        // The bookable list brings no province, city or district ids, so provinceid, cityId and
        // districtid stay 0 and the service flags stay null. For example, a row built here has
        // cityId 0 even when city holds a value.
        super();
        this.hid = hid;
        this.name = name;
        this.code = code;
        this.logo = logo;
        this.hospitalnotice = hospitalnotice;
        this.treatmentnotice = treatmentnotice;
        this.city = city;
        this.district = district;
        this.hospitallevel = hospitallevel;
        this.hospitaltype = hospitaltype;
        this.districtname = districtname;
        this.cityname = cityname;
    }
}
