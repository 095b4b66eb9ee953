/*
 * Persists a file name, a JiaMi value and a userFlag in the PdfModel table. Unlike the other
 * entities, its fields are private behind getters and setters.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "PdfModel")
public class PdfModel extends BaseEntity {
	@Column(column = "fileName")
	private String fileName;
	@Column(column = "jiaMi")
	private String JiaMi;
	//记录是医生首页还是搜索的,区分用户,0为医生首页,1为搜索
	@Column(column = "userFlag")
	private String userFlag;

	public String getFileName() {
		return fileName;
	}

	public PdfModel() {
		super();
	}

	/**
	 * The parameter jiaMi is assigned to the field JiaMi; because their case differs, the field
	 * name is not shadowed and needs no this. prefix.
	 */
	public PdfModel(String fileName, String jiaMi,String userFlag) {
		super();
		this.fileName = fileName;
		JiaMi = jiaMi;
		this.userFlag = userFlag;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getJiaMi() {
		return JiaMi;
	}

	/**
	 * Same case-differing assignment as in the constructor.
	 */
	public void setJiaMi(String jiaMi) {
		JiaMi = jiaMi;
	}
	
	

	public String getUserFlag() {
		return userFlag;
	}

	public void setUserFlag(String userFlag) {
		this.userFlag = userFlag;
	}

	/**
	 * Prints fileName and JiaMi only; userFlag is left out of the output.
	 */
	@Override
	public String toString() {
		return "PdfModel [" +
				"fileName=" + fileName +
				", JiaMi=" + JiaMi +
				']';
	}

}
