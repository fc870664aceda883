package com.ixvito.base.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具. 除 getToday 外, 皆直接修改傳入的 Date.
 */
public class DateUtils {

	private DateUtils() {
	}

	/** @return 今天 00:00:00.000 */
	public static Date getToday() {
		Date today = new Date();
		removeTimePart(today);
		return today;
	}

	/** 將時間部分設為 00:00:00.000 */
	public static void removeTimePart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		date.setTime(c.getTimeInMillis());
	}

	public static void setHour(Date date, int hour) {
		set(date, Calendar.HOUR_OF_DAY, hour);
	}

	public static void setSecond(Date date, int second) {
		set(date, Calendar.SECOND, second);
	}

	public static void setMillisecond(Date date, int millisecond) {
		set(date, Calendar.MILLISECOND, millisecond);
	}

	public static void addDate(Date date, int days) {
		add(date, Calendar.DATE, days);
	}

	public static void addHour(Date date, int hours) {
		add(date, Calendar.HOUR_OF_DAY, hours);
	}

	public static void addMinute(Date date, int minutes) {
		add(date, Calendar.MINUTE, minutes);
	}

	public static void addSecond(Date date, int seconds) {
		add(date, Calendar.SECOND, seconds);
	}

	private static void set(Date date, int field, int value) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(field, value);
		date.setTime(c.getTimeInMillis());
	}

	private static void add(Date date, int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, amount);
		date.setTime(c.getTimeInMillis());
	}
}
