/*
 * Carries the same registration fields as MyRegisterHospitalEntity but in its own
 * QuickToRegisterEntity table, and is Serializable in the same way. It has a hospitalnotice column
 * where that class has treatmentnotice, and it has no mid column. Its eighteen-argument
 * constructor takes the same ordered list as that class. hospitalnotice, isexpert and password are
 * set only by direct assignment or a load.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "QuickToRegisterEntity")
public class QuickToRegisterEntity extends BaseEntity implements Serializable {
	@Column(column = "reghistoryid")
	public String reghistoryid;//	挂号订单号id
	@Column(column = "doctorid")
	public String doctorid;
	@Column(column = "reserveid")
	public String reserveid;//	预约id
	@Column(column = "hospitalid")
	public String hospitalid; // 医院id
	/**
	 * status, isreviewed and the three counts read 0 on a fresh instance; for isreviewed that
	 * matches the not-reviewed value.
	 */
	@Column(column = "status")
	public int status;//	预约的状态
	@Column(column = "hospitalname")
	public String hospitalname;//	医院名称
	@Column(column = "departmentname")
	public String departmentname;//	科室名称
	@Column(column = "doctorname")
	public String doctorname;//	医生姓名
	@Column(column = "doctorphoto")
	public String doctorphoto;//	医生图片
	@Column(column = "doctorrank")
	public String doctorrank;//	医生职称
	@Column(column = "realname")
	public String realname;//	真实姓名
	@Column(column = "regdate")
	public String regdate;//	就诊日期
	@Column(column = "regtime")
	public String regtime;//	就诊时间
	@Column(column = "doctorspecialty")
	public String doctorspecialty;//	医生专长
	@Column(column = "isreviewed")
	public int isreviewed;//0：未评价 1：已评价
	@Column(column = "countofcollection")
	public int countofcollection;//	收藏数量
	@Column(column = "countofreghistory")
	public int countofreghistory;//	挂号订单数
	@Column(column = "countofreview")
	public int countofreview;//	评价数量
	@Column(column = "hospitalnotice")
	public String hospitalnotice; //就诊注意事项
	@Column(column = "isexpert")
	public String isexpert; //	专家难约状态 true/false
	@Column(column = "password")
	public String password; //	就诊人密码
	/**
	 * Each argument maps to the field of the same name in declaration order, reghistoryid through
	 * countofreview, with hospitalid fourth.
	 */
	public QuickToRegisterEntity(String reghistoryid, String doctorid, String reserveid, String hospitalid, int status,
									String hospitalname, String departmentname, String doctorname, String doctorphoto,
									String doctorrank, String realname, String regdate, String regtime,
									String doctorspecialty, int isreviewed, int countofcollection, int countofreghistory, int countofreview) {
		super();
		this.reghistoryid = reghistoryid;
		this.doctorid = doctorid;
		this.reserveid = reserveid;
		this.hospitalid = hospitalid;
		this.status = status;
		this.hospitalname = hospitalname;
		this.departmentname = departmentname;
		this.doctorname = doctorname;
		this.doctorphoto = doctorphoto;
		this.doctorrank = doctorrank;
		this.realname = realname;
		this.regdate = regdate;
		this.regtime = regtime;
		this.doctorspecialty = doctorspecialty;
		this.isreviewed = isreviewed;
		this.countofcollection = countofcollection;
		this.countofreghistory = countofreghistory;
		this.countofreview = countofreview;
	}
	/**
	 * Leaves every field at its default so the ORM can fill it column by column.
	 */
	public QuickToRegisterEntity() {
		super();
	}
}
