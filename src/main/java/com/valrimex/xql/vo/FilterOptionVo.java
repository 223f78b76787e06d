/*
 * A serializable holder for two filter choices, a sex code and a time span, with constants that
 * offer values for each.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;

public class FilterOptionVo implements Serializable{
	
	public static final long SEX_MALE = 0L;
	
	public static final long SEX_FEMALE = 1L;
	
	/**
	 * Spans are in milliseconds, for example 15*60*1000 = 900000.
	 */
	public static final long TIME_15_MINUTE = 15*60*1000L;
	
	public static final long TIME_60_MINUTE = 60*60*1000L;
	
	public static final long TIME_1_DAY = 24*TIME_60_MINUTE;
	
	public static final long TIME_3_DAYS = 3*TIME_1_DAY;
	
	/**
	 * 30 * 86400000 = 2592000000 stays correct because TIME_1_DAY is already long.
	 */
	public static final long TIME_30_DAYS = 30*TIME_1_DAY;
	
	/**
	 * Boxed so null can stand for an unset choice.
	 */
	private Long sex;
	
	private Long time;

	public Long getSex() {
		return sex;
	}

	public void setSex(Long sex) {
		this.sex = sex;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}
	
}
