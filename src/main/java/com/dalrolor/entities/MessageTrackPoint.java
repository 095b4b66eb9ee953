/*
 * Stores per-uid, per-mid timing data in the MessageTrackPoint table: a time stamp, an accumulated
 * preview count, and a three-state isRead flag.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 预览时间实体
 */
@Table(name = "MessageTrackPoint")
public class MessageTrackPoint extends BaseEntity{

	@Column(column = "uid")
	public String uid;

	@Column(column = "mid")
	public long mid;

	@Column(column = "time")
	public long time;

	@Column(column = "count")
	//预览时间
	public long count;

	@Column(column = "isRead")
	//用于判断是否重复计算时间,0为已计算,1为未计算,-1为不明状态
	public int isRead;




}
