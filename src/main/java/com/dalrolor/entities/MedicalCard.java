/*
 * Describes one card bound to a user, stored in the MedicalCard table and Serializable so the
 * whole object can go through standard Java serialization.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 绑定就诊卡的实体
 */
@Table(name = "MedicalCard")
public class MedicalCard extends BaseEntity implements Serializable {


	public MedicalCard() {
		super();
	}

	/**
	 * Sets every declared field, but takes userID before mid, which reverses their order as the
	 * class declares them, so callers must match arguments by position and not by the layout of
	 * the fields.
	 */
	public MedicalCard(int userID, int mid, String hospitalCode,
			String hospitalName, String cardNum, int subjectionId, String logo, int cardtype,String area, String areaname) {
		super();
		this.userID = userID;
		this.mid = mid;
		this.hospitalCode = hospitalCode;
		this.hospitalName = hospitalName;
		this.cardNum = cardNum;
		this.subjectionId = subjectionId;
		this.logo = logo;
		this.cardtype=cardtype;
		this.area=area;
		this.areaname=areaname;
	}

	/**
	 * 就诊卡id
	 */
	@Column(column = "mid")
	public int mid;

	/**
	 * 医院代码
	 */
	@Column(column = "hospitalCode")
	public String hospitalCode;

	/**
	 * 医院名
	 */
	@Column(column = "hospitalName")
	public String hospitalName;

	/**
	 * 就诊卡号
	 */
	@Column(column = "cardNum")
	public String cardNum;

	/**
	 * 所属id
	 */
	@Column(column = "subjection")
	public int subjectionId;

	@Column(column = "userID")
	public int userID;
	@Column(column = "logo")
	public String logo;

	@Column(column = "cardtype")
	public int cardtype;//1-普通就诊卡，2-医保卡
	/**
	 * area and areaname are set together by the full constructor; the no-argument path leaves both
	 * null.
	 */
	@Column(column = "area")
	public String area;
	@Column(column = "areaname")
	public String areaname;

	/**
	 * Prints mid through logo only. cardtype, area and areaname are not printed, so two cards that
	 * differ only in card type give the same output.
	 */
	@Override
	public String toString() {
		return "MedicalCard{" +
				"mid=" + mid +
				", hospitalCode='" + hospitalCode + '\'' +
				", hospitalName='" + hospitalName + '\'' +
				", cardNum='" + cardNum + '\'' +
				", subjectionId=" + subjectionId +
				", userID=" + userID +
				", logo='" + logo + '\'' +
				'}';
	}
}
