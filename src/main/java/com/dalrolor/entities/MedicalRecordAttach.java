/*
 * Holds one attachment as a row of the MedicalRecordAttach table. Beside its own raid, size,
 * thumbnail URL and attachtype, it repeats the checkTime, checkhospitalname and departmentname
 * columns also found on MedicalLRecord. It also carries reportId, reportType and uploadType. Every
 * field is a string, so attachsize must be parsed before any size arithmetic.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 电子病历-图片实体
 */
@Table(name = "MedicalRecordAttach")
public class MedicalRecordAttach extends BaseEntity {

	@Column(column = "mid")
	public String mid;
	@Column(column = "checktime")
	public String checkTime;
	@Column(column = "checkhospitalname")
	public String checkhospitalname;
	@Column(column = "departmentname")
	public String departmentname;
	@Column(column = "raid")
	public String raid;
	@Column(column = "attachsize")
	public String attachsize;
	@Column(column = "smallimgurl")
	public String smallimgurl;
	@Column(column = "createtime")
	public String createTime;
	@Column(column = "attachtype")
	public String attachtype;

	@Column(column = "reportId")
	public String reportId;
	@Column(column = "reportType")
	public String reportType;
	@Column(column = "uploadType")
	public String uploadType;

	/**
	 * Gives the ORM an empty instance to fill column by column.
	 */
	public MedicalRecordAttach() {
		super();
	}


	/**
	 * Sets all twelve fields in declaration order and is the only way to build a fully populated
	 * attachment in one call.
	 */
	public MedicalRecordAttach(String mid, String checkTime,
							   String checkhospitalname, String departmentname, String raid,
							   String attachsize, String smallimgurl, String createTime,
							   String attachtype, String reportId, String reportType, String uploadType) {
		super();
		this.mid = mid;
		this.checkTime = checkTime;
		this.checkhospitalname = checkhospitalname;
		this.departmentname = departmentname;
		this.raid = raid;
		this.attachsize = attachsize;
		this.smallimgurl = smallimgurl;
		this.createTime = createTime;
		this.attachtype = attachtype;
		this.reportId = reportId;
		this.reportType = reportType;
		this.uploadType = uploadType;
	}


	/**
	 * Quotes every value, so a null field prints as 'null' and cannot be told apart from the
	 * literal text null.
	 */
	@Override
	public String toString() {
		return "MedicalRecordAttach{" +
				"mid='" + mid + '\'' +
				", checkTime='" + checkTime + '\'' +
				", checkhospitalname='" + checkhospitalname + '\'' +
				", departmentname='" + departmentname + '\'' +
				", raid='" + raid + '\'' +
				", attachsize='" + attachsize + '\'' +
				", smallimgurl='" + smallimgurl + '\'' +
				", createTime='" + createTime + '\'' +
				", attachtype='" + attachtype + '\'' +
				", reportId='" + reportId + '\'' +
				", reportType='" + reportType + '\'' +
				", uploadType='" + uploadType + '\'' +
				'}';
	}
}
